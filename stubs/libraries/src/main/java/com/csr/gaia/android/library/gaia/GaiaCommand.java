/*
 * Stand-in for the CSR GAIA Android library (outside code that can't be had here): one GAIA
 * frame's vendor, command and payload. An acknowledgement's payload starts with its status byte;
 * the typed getters read the value after it.
 */
package com.csr.gaia.android.library.gaia;

public class GaiaCommand {
    private final int mVendor;
    private final int mCommand;
    private final byte[] mPayload;

    public GaiaCommand(int vendor, int command, byte[] payload) {
        mVendor = vendor;
        mCommand = command;
        mPayload = payload == null ? new byte[0] : payload;
    }

    public int getVendor() {
        return mVendor;
    }

    /** The command id without the acknowledgement bit. */
    public int getCommand() {
        return mCommand & ~Gaia.ACK_MASK;
    }

    public boolean isAcknowledgement() {
        return (mCommand & Gaia.ACK_MASK) != 0;
    }

    public Gaia.Status getStatus() {
        return mPayload.length == 0 ? Gaia.Status.NOT_SUPPORTED : Gaia.Status.valueOf(mPayload[0] & 0xFF);
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public byte getByte() {
        return mPayload[1];
    }

    public boolean getBoolean() {
        return mPayload[1] != 0;
    }

    public int getShort() {
        return ((mPayload[1] & 0xFF) << 8) | (mPayload[2] & 0xFF);
    }

    @Override
    public String toString() {
        return String.format("GaiaCommand[vendor=0x%04x command=0x%04x payload=%d bytes]", mVendor, mCommand, mPayload.length);
    }
}
