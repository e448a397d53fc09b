/*
 * The top bar's presenter contract has a single call, start.
 */
package com.garmetra.airbox.main.v2.topbar

interface ITopBarContract {
    interface ITopBarPresenter {
        fun start()
    }
}
