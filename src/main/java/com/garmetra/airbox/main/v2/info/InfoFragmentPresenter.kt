/*
 * Presenter for InfoFragment: a top-bar left click moves the view pager held by InfoFragmentModel
 * back to its previous page through ChangePageHelper.
 */
package com.garmetra.airbox.main.v2.info

import com.garmetra.airbox.main.v2.utils.ChangePageHelper

class InfoFragmentPresenter(
    infoFragment: InfoFragment,
    private val infoFragmentModel: InfoFragmentModel,
) :
    IInfoContract.IInfoFragmentPresenter {
    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(infoFragmentModel.viewPager)
    }

    fun start() {

    }

    init {
        start()
    }
}
