/*
 * Stand-in for the CSR GAIA Android library (outside code that can't be had here): the GAIA link
 * over an RFCOMM socket's streams. Commands go out as frames (0xFF, version 1, flags 0, payload
 * length, vendor, command, payload); DFU data goes out raw; a reader thread hands each frame that
 * comes in to the listener, and tells it once when the link is lost.
 */
package com.csr.gaia.android.library.gaia;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GaiaLink {
    public static final int SOF = 0xFF;
    public static final int VERSION = 0x01;
    public static final int HEADER_LENGTH = 8;

    public interface Listener {
        void onFrame(GaiaCommand command);

        void onLinkLost(IOException reason);
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final Listener mListener;
    private volatile boolean mClosed;

    public GaiaLink(InputStream in, OutputStream out, Listener listener) {
        mIn = in;
        mOut = out;
        mListener = listener;
    }

    public void start() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        mListener.onFrame(readFrame(mIn));
                    }
                } catch (IOException e) {
                    if (!mClosed) {
                        mClosed = true;
                        mListener.onLinkLost(e);
                    }
                }
            }
        }, "GaiaLinkReader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void sendCommand(int vendor, int command, byte... payload) throws IOException {
        mOut.write(frame(vendor, command, payload));
        mOut.flush();
    }

    public synchronized void sendRaw(byte[] data, int length) throws IOException {
        mOut.write(data, 0, length);
        mOut.flush();
    }

    /** Ends the link without telling the listener. */
    public void close() {
        mClosed = true;
        try {
            mIn.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            mOut.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static byte[] frame(int vendor, int command, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        if (length > 0xFF) throw new IllegalArgumentException("payload too long: " + length);
        byte[] f = new byte[HEADER_LENGTH + length];
        f[0] = (byte) SOF;
        f[1] = VERSION;
        f[2] = 0;
        f[3] = (byte) length;
        f[4] = (byte) (vendor >> 8);
        f[5] = (byte) vendor;
        f[6] = (byte) (command >> 8);
        f[7] = (byte) command;
        if (length > 0) System.arraycopy(payload, 0, f, HEADER_LENGTH, length);
        return f;
    }

    /** Reads one frame, skipping anything before a start-of-frame byte. */
    public static GaiaCommand readFrame(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != SOF) {
            if (b < 0) throw new EOFException("link closed");
        }
        byte[] header = new byte[HEADER_LENGTH - 1];
        readFully(in, header);
        int length = header[2] & 0xFF;
        int vendor = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        int command = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
        byte[] payload = new byte[length];
        readFully(in, payload);
        return new GaiaCommand(vendor, command, payload);
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) throw new EOFException("link closed");
            done += n;
        }
    }
}
