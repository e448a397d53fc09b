/*
 * Declares the observation map's presenter: the left button and the marker it shows.
 */
package com.garmetra.airbox.main.v2.obs.google

import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem

interface IObsGoogleContract {

    interface IObsFragmentPresenter {
        fun onLeftButtonClicked()

        val currentMapItem: GoogleMapItem?
    }
}
