/*
 * Presenter calls of the standard page: read the current standard, the left button, and the two
 * PM2.5 options.
 */
package com.garmetra.airbox.main.v2.standard

interface IStandardContract {
    interface IStandardFragmentPresenter {
        fun getCurrentStandard()
        fun onLeftButtonClicked()
        fun onPM25DefaultClicked()
        fun onPM25AqiClicked()
    }
}
