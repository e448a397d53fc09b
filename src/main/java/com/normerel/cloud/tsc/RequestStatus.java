package com.normerel.cloud.tsc;

/**
 * Status of every SDK reply: the reply's "status" ("ok", "fail"), or IO_EXCEPTION when no
 * usable reply came back. Java, so that both status.value and status.getValue() read it, and
 * fromValue's result may be passed on where a listener takes a RequestStatus.
 */
public enum RequestStatus {
    OK("ok"),
    FAIL("fail"),
    IO_EXCEPTION("io_exception");

    private final String value;

    RequestStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The status whose value is exactly the given text, or null for an unknown one. */
    public static RequestStatus fromValue(String value) {
        for (RequestStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /** The same lookup, as RequestStatus.Factory.fromValue(..). */
    public static final class Factory {
        public static RequestStatus fromValue(String value) {
            return RequestStatus.fromValue(value);
        }
    }
}
