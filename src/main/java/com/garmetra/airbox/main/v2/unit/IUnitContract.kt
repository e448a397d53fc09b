/*
 * Presenter calls of the unit page: start, read the current setting, the left button and the PM2.5
 * and PM10 checkboxes.
 */
package com.garmetra.airbox.main.v2.unit

interface IUnitContract {
    interface IUnitFragmentPresenter {
        fun start()
        fun currentUnitSetting()
        fun onLeftButtonClicked()
        fun onPM25CheckBoxClicked()
        fun onPM10CheckBoxClicked()
    }
}
