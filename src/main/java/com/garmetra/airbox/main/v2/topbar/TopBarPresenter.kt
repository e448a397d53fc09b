/*
 * Implements the top bar presenter contract; init runs the empty start.
 */
package com.garmetra.airbox.main.v2.topbar

class TopBarPresenter(topBarFragment: TopBarFragment) :
        ITopBarContract.ITopBarPresenter {
    init {
        start()
    }

    override fun start() {

    }
}
