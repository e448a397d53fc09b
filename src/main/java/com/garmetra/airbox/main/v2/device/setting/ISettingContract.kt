/*
 * Declares the device settings presenter. The fragment forwards row taps, the firmware-version
 * request and device results to it. Its other methods show removal and deletion outcomes, failure
 * dialogs and refreshes, and return to favourites.
 */
package com.garmetra.airbox.main.v2.device.setting

interface ISettingContract {

    interface ISettingFragmentPresenter {
        fun nameSettingClicked()

        fun fwVersionClicked()

        fun onLeftButtonClicked()

        fun locationSettingClicked()

        fun removeFavoriteClicked()

        fun removeDeviceClicked()

        /**
         * Asked by the fragment each time the page takes the top bar.
         */
        fun getFWVersion()

        fun getDeviceName(): String?

        fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)

        fun change2FavoritePage()

        fun showRemoveFavFail(msg: String?)

        fun showDeleteSuccess()

        fun showDeleteFail(msg: String?)

        fun showFailDialog(titleId: Int)

        fun updatePnvNewPasswordSuccess()

        fun queryDeviceImmediately()

        fun refleshDB()
    }
}
