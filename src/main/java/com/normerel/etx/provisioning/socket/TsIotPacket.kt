/*
 * Holds packet header fields (data length, protocol type and control, session id) and prints them;
 * they start at zero or null.
 */
package com.normerel.etx.provisioning.socket

class TsIotPacket {
    private var dataLength = 0
    private var protocolType: Constants.ProtocolType? = null
    private var protocolControl: Constants.ProtocolControl? = null
    private var sessionId = 0

    override fun toString(): String =
        "dataLength: $dataLength," + " protocolType: $protocolType," + " protocolControl: $protocolControl," + " sessionId:$sessionId"

    class Builder {
        /**
         * Defaults to NA, whereas the packet's own control starts null.
         */
        private val protocolControl = Constants.ProtocolControl.NA
    }
}
