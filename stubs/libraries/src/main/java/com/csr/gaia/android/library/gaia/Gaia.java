/*
 * Stand-in for the CSR GAIA Android library (outside code that can't be had here), written from
 * its callers in 002_mitv: the protocol's constants and status codes.
 */
package com.csr.gaia.android.library.gaia;

public class Gaia {
    /** Vendor id of CSR's own commands. */
    public static final int VENDOR_CSR = 0x000A;
    /** Set in the command id of an acknowledgement. */
    public static final int ACK_MASK = 0x8000;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;
    public static final int COMMAND_DFU_BEGIN = 0x0630;
    public static final int COMMAND_DFU_REQUEST = 0x0650;
    /** First payload byte of an event notification that carries a DFU state. */
    public static final int EVENT_DFU_STATE = 0x10;

    public enum Status {
        SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING,
        INVALID_PARAMETER, INCORRECT_STATE, IN_PROGRESS;

        public static Status valueOf(int code) {
            Status[] all = values();
            return code >= 0 && code < all.length ? all[code] : NOT_SUPPORTED;
        }
    }
}
