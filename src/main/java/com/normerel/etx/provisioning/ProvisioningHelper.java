package com.normerel.etx.provisioning;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.normerel.etx.provisioning.data.ProvisioningRawResponse;
import com.normerel.etx.provisioning.data.ProvisioningStringResponse;
import com.normerel.etx.provisioning.enums.ProvisioningDebugLevel;
import com.normerel.etx.provisioning.enums.ProvisioningStatus;

/**
 * Helper for device provisioning.
 *
 * <p>Wraps a native library accessed via JNI that handles the connection to a device,
 * peer signature verification, key derivation and plain or encrypted packet exchange.</p>
 */
public class ProvisioningHelper {

    private final String privateKeyPem;
    private Dumper dumper;

    /**
     * Callback interface for diagnostic dump messages.
     */
    public interface Dumper {

        /**
         * Called for each diagnostic dump message.
         *
         * @param tag    the operation identifier
         * @param status the native status code
         * @param data   the associated data string, or null
         */
        void onDump(String tag, int status, String data);
    }

    static {
        try {
            System.loadLibrary("ProvisioningHelper");
        } catch (UnsatisfiedLinkError e) {
            // A failed load is only printed, so the class still initializes and the first native
            // call, poviInit in the constructor, throws UnsatisfiedLinkError instead.
            e.printStackTrace();
        }
    }

    /**
     * Creates a new ProvisioningHelper instance and initializes the native library.
     *
     * @param certificatePem         not used
     * @param privateKeyPem          the PEM-encoded private key used to create signatures
     * @param provisioningDebugLevel the debug level for native logging
     */
    public ProvisioningHelper(String certificatePem, String privateKeyPem,
                              ProvisioningDebugLevel provisioningDebugLevel) {
        this.privateKeyPem = privateKeyPem;
        // Native initialization runs once per instance, with the debug level's integer value; a
        // null level throws before the native call is reached.
        poviInit(provisioningDebugLevel.getValue());
    }

    /**
     * Connects to the device at the specified address with a timeout of 10.
     *
     * @param host the device IP address
     * @param port the device port
     * @return the connection result
     */
    @WorkerThread
    public ProvisioningStatus connect(@NonNull String host, int port) {
        int ret = poviConnect(host, port, 10);
        // The timeout in this text must match the literal passed to poviConnect above.
        dump("CONNECT", ret, "{\"ip\": \"" + host + "\", \"port\": " + port + ", \"timeout\": 10}");
        return ProvisioningStatus.fromValue(ret);
    }

    /**
     * Disconnects from the device.
     *
     * @return the disconnection result
     */
    @WorkerThread
    public ProvisioningStatus disconnect() {
        int ret = poviDisconnect();
        dump("DISCONNECT", ret, null);
        return ProvisioningStatus.fromValue(ret);
    }

    /**
     * Sends data to the device, waits 500 ms and then reads the response.
     *
     * @param data      the data to send
     * @param encrypted true to send and receive through the native encryption
     * @return the response from the device
     */
    @WorkerThread
    public ProvisioningRawResponse send(@NonNull String data, boolean encrypted) {
        int dataSize = data.length();
        int ret;
        if (encrypted) {
            // Worked example: a 100-character string gives 100 + 32 = 132, then a buffer size of
            // 132 + 16 + 1 = 149.
            int encryptedSize = dataSize + 32;
            int bufferSize = encryptedSize + 16 + 1;
            ret = poviSendByEncrypted(data, bufferSize);
            dump("SEND ENCRYPTED", ret, data);
        } else {
            // The plain path passes one more than the string length as the buffer size, so a
            // 100-character string passes 101.
            ret = poviSend(data, dataSize + 1);
            dump("SEND", ret, data);
        }

        try {
            // This blocks the calling thread for half a second before reading. An interrupt skips
            // the read and returns UNKNOWN, and catching the exception clears the thread's
            // interrupt flag.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            dump("INTERRUPTED SEND", -1, null);
            return new ProvisioningRawResponse(ProvisioningStatus.UNKNOWN);
        }

        return processingReceived(ret, encrypted);
    }

    /**
     * Returns the signature of the given nonce, created with the configured private key.
     *
     * @param nonce the nonce to sign
     * @return a {@link ProvisioningStringResponse} with the status and the hex signature
     */
    public ProvisioningStringResponse getSignatureHex(@NonNull String nonce) {
        // The buffer and the size argument must stay equal. The returned array holds the status in
        // byte 0 and the text after it.
        byte[] raw = poviGetPeerSignatureHex(privateKeyPem, nonce, new byte[256], 256);
        int ret = getResult(raw);
        byte[] data = getPayload(raw);
        data = cleanByte(data);

        // This decodes with the platform default charset.
        String strData = new String(data);
        dump("GET SIGNATURE (HEX)", ret, strData);

        return new ProvisioningStringResponse(ProvisioningStatus.fromValue(ret), strData);
    }

    /**
     * Returns this side's nonce from the native library.
     *
     * @return a {@link ProvisioningStringResponse} with the status and the hex nonce
     *
     * @see #getSignatureHex(String)
     */
    public ProvisioningStringResponse getNonceHex() {
        // The nonce buffer is 65 bytes, and its size argument must stay equal to it.
        byte[] raw = poviGetMyNonceHex(new byte[65], 65);
        int ret = getResult(raw);
        byte[] data = getPayload(raw);
        data = cleanByte(data);

        String strData = new String(data);
        dump("GET NONCE (HEX)", ret, strData);

        return new ProvisioningStringResponse(ProvisioningStatus.fromValue(ret), strData);
    }

    /**
     * Verifies a peer signature against the built-in root certificate.
     *
     * @param nonce     the nonce (hex string)
     * @param signature the peer signature (hex string)
     * @return the verification result
     *
     * @see #getSignatureHex(String)
     */
    public ProvisioningStatus verifyPeerSignatureHex(@NonNull String nonce, @NonNull String signature) {
        // This certificate is passed to the native verifier on every call, so changing it changes
        // which peer signatures verify.
        String certificate =
                "-----BEGIN CERTIFICATE-----\n" +
                "MIIByTCCAXCgAwIBAgIUc0mq2ZwRVCyFur3kAkaor/M7VY8wCgYIKoZIzj0EAwIw\n" +
                "QzELMAkGA1UEBhMCVFcxDzANBgNVBAoTBkVkaW1heDEMMAoGA1UECxMDSW9UMRUw\n" +
                "EwYDVQQDEwxFZGltYXhSb290Q0EwHhcNMTgxMjE0MDc1NjAwWhcNMjgxMjExMDc1\n" +
                "NjAwWjBDMQswCQYDVQQGEwJUVzEPMA0GA1UEChMGRWRpbWF4MQwwCgYDVQQLEwNJ\n" +
                "b1QxFTATBgNVBAMTDEVkaW1heFJvb3RDQTBZMBMGByqGSM49AgEGCCqGSM49AwEH\n" +
                "A0IABFX2iG20iW9fxLjIrtAQWxuD58ywjPTkrAZfcdVbLwlQIE9ghbeDM16RK8ti\n" +
                "6GDkoTINUawS1GNsgQWW4ScGWdSjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMB\n" +
                "Af8EBTADAQH/MB0GA1UdDgQWBBT+pR2/kXIno8z89M7VJxLSwff/YDAKBggqhkjO\n" +
                "PQQDAgNHADBEAiBDFHUZ51J6AfQYsKvf9q4iZLoRu9axl/2D52gsGNQTkQIgewMt\n" +
                "yhWA7AcvGw6wFbZaauUbqiHCZ9nAZ/Y31s3+fco=\n" +
                "-----END CERTIFICATE-----";

        int ret = poviVerifyPeerHex(certificate, nonce, signature);
        dump("VERIFY PEER SIGNATURE (HEX)", ret, null);
        return ProvisioningStatus.fromValue(ret);
    }

    /**
     * Runs the key derivation (KDF) in the native library.
     *
     * @return the key derivation result
     */
    public ProvisioningStatus keyDerivation() {
        int ret = poviKdf();
        dump("KEY DERIVATION", ret, null);
        return ProvisioningStatus.fromValue(ret);
    }

    /**
     * Processes the device response after a send operation.
     *
     * <p>If the send result indicates success, calls {@link #poviReceive} or
     * {@link #poviReceivedByDecrypted} depending on {@code encrypted}, with a timeout
     * of 120000. Otherwise returns immediately with the send status.</p>
     *
     * @param sendStatus the result code from {@link #poviSend} or {@link #poviSendByEncrypted}
     * @param encrypted  true to use {@link #poviReceivedByDecrypted}
     * @return the data response, or a response containing only the status
     */
    @WorkerThread
    private ProvisioningRawResponse processingReceived(int sendStatus, boolean encrypted) {
        ProvisioningStatus status = ProvisioningStatus.fromValue(sendStatus);
        // The response is read only after a successful send. Any other send status is returned
        // without a read.
        if (status == ProvisioningStatus.SUCCESS) {
            // This array and the 10240 size argument must agree. The native call returns the array
            // that is used afterwards, and the timeout of 120000 ms is two minutes.
            byte[] raw = new byte[10240];
            byte[] data;
            String method;
            if (encrypted) {
                raw = poviReceivedByDecrypted(120000, raw, 10240);
                data = getPayload(raw);
                data = cleanByte(data);
                method = "RECEIVED DECRYPTED";
            } else {
                // Unlike the decrypted path, this payload is not cut at the first zero byte, so it
                // is passed on at its full returned length.
                raw = poviReceive(120000, raw, 10240);
                data = getPayload(raw);
                method = "RECEIVED";
            }

            int retCode = getResult(raw);
            status = ProvisioningStatus.fromValue(retCode);
            dump(method, retCode, new String(data));
            return new ProvisioningRawResponse(status, data);
        }
        return new ProvisioningRawResponse(status);
    }

    /**
     * Dispatches a diagnostic event to the registered {@link Dumper} callback.
     *
     * @param tag    the operation identifier
     * @param status the native status code
     * @param data   the associated data string, or null
     */
    private void dump(String tag, int status, String data) {
        // When no Dumper is set, every dump call does nothing.
        if (dumper != null) {
            dumper.onDump(tag, status, data);
        }
    }

    /**
     * Extracts the result code (first byte) from a JNI byte-array result.
     *
     * @param rawData the raw byte array from JNI
     * @return the result code, or -1 if the array is empty
     */
    private int getResult(byte[] rawData) {
        if (rawData.length < 1) {
            return -1;
        }
        // Java bytes are signed, so a first byte of 0xFF reads as -1, the same value returned for
        // an empty array.
        return rawData[0];
    }

    /**
     * Extracts the payload from a JNI byte-array result (all bytes after the first).
     *
     * @param rawData the raw byte array from JNI
     * @return the payload bytes
     */
    private byte[] getPayload(byte[] rawData) {
        int length = rawData.length;
        if (length < 1) {
            return new byte[0];
        }
        // A one-byte array yields an empty payload.
        byte[] payload = new byte[length - 1];
        System.arraycopy(rawData, 1, payload, 0, length - 1);
        return payload;
    }

    /**
     * Truncates a byte array at the first null byte.
     *
     * @param data the data to truncate
     * @return the truncated array
     */
    private byte[] cleanByte(byte[] data) {
        int length = data.length;
        // If no zero byte is found, the whole array is copied. An empty array yields an empty
        // array.
        for (int i = 0; i < length; ++i) {
            if (data[i] == '\0') {
                length = i;
                break;
            }
        }

        byte[] cleanData = new byte[length];
        System.arraycopy(data, 0, cleanData, 0, length);
        return cleanData;
    }

    // Native methods
    private native void poviInit(int debugLevel);
    private native int poviConnect(String host, int port, int timeout);
    private native int poviDisconnect();
    private native int poviSend(String data, int bufSize);
    private native byte[] poviReceive(int timeoutMs, byte[] raw, int bufSize);
    private native byte[] poviGetMyNonceHex(byte[] out, int bufSize);
    private native byte[] poviGetPeerSignatureHex(String key, String nonce, byte[] out, int bufSize);
    private native int poviVerifyPeerHex(String cert, String nonce, String sign);
    private native int poviKdf();
    private native int poviSendByEncrypted(String data, int bufSize);
    private native byte[] poviReceivedByDecrypted(int timeoutMs, byte[] result, int bufSize);
}
