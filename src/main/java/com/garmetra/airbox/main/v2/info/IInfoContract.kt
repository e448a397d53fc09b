/*
 * Declares the info page's presenter, which handles only the top bar's left button.
 */
package com.garmetra.airbox.main.v2.info

interface IInfoContract {
    interface IInfoFragmentPresenter {
        fun onLeftButtonClicked()
    }
}
