/*
 * Stand-in for the soundbar (a device, not rebuilt): a Robolectric shadow of BluetoothDevice,
 * registered in robolectric.properties. An RFCOMM socket to a device answers on the shadow
 * socket's pipes from the soundbar's own state (one soundbar per address): an acknowledgement with
 * status and payload for each GAIA command the app sends, and the firmware update sequence (the
 * request answered with its version at bytes 7-8, begin(size, crc), the raw image counted and its
 * CRC checked with the same algorithm, states 0, 2, then 4 or 3, and a reboot into the new
 * version that drops the link and accepts the next one).
 */
package com.xiaomi.mitv.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.csr.gaia.android.library.gaia.Gaia;
import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.csr.gaia.android.library.gaia.GaiaLink;
import com.xiaomi.mitv.soundbar.gaia.DfuCrc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSoundBarDevice extends ShadowBluetoothDevice {
    private static final Map<String, SoundBar> sSoundBars = new HashMap<String, SoundBar>();

    @RealObject
    private BluetoothDevice mDevice;

    /** The soundbar at this address, made on first use. */
    public static synchronized SoundBar soundBar(String address) {
        SoundBar bar = sSoundBars.get(address);
        if (bar == null) {
            bar = new SoundBar();
            sSoundBars.put(address, bar);
        }
        return bar;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        SoundBar bar = soundBar(mDevice.getAddress());
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        bar.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
        return socket;
    }

    /** One soundbar's state, and its side of the GAIA link. */
    public static class SoundBar {
        /** While false, commands are read but not answered. */
        public volatile boolean answering = true;
        public volatile int version = 0x0108;
        public volatile int volume = 10;
        public volatile int volumeSteps = 32;
        public volatile int wooferVolume = 5;
        public volatile boolean subWooferConnected;
        public volatile boolean safety;
        public volatile boolean muteTone = true;
        public volatile int eq = 0x02;
        public volatile int source = 0x05;
        public volatile int sourcePriority;
        /** Firmware update: what arrived, and how it ended (2 verified, 3 CRC failure). */
        public volatile int dfuBytesReceived;
        public volatile int dfuResult;

        private int mDfuSize = -1;
        private long mDfuCrc;
        private ByteArrayOutputStream mImage;
        private OutputStream mToApp;

        /** The soundbar drops the current link, as when it is switched off. */
        public void dropLink() throws IOException {
            mToApp.close();
        }

        void serve(final InputStream fromApp, final OutputStream toApp) {
            mToApp = toApp;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (mImage != null) {
                                if (!receiveImage(fromApp, toApp)) {
                                    return;
                                }
                                continue;
                            }
                            GaiaCommand cmd = GaiaLink.readFrame(fromApp);
                            if (answering) answer(cmd, toApp);
                        }
                    } catch (IOException e) {
                        // the app closed the link
                    }
                }
            }, "SoundBar");
            t.setDaemon(true);
            t.start();
        }

        private void send(OutputStream toApp, int vendor, int command, byte... payload) throws IOException {
            toApp.write(GaiaLink.frame(vendor, command, payload));
            toApp.flush();
        }

        private void ack(OutputStream toApp, GaiaCommand cmd, Gaia.Status status, byte... value) throws IOException {
            byte[] payload = new byte[value.length + 1];
            payload[0] = (byte) status.ordinal();
            System.arraycopy(value, 0, payload, 1, value.length);
            send(toApp, cmd.getVendor(), cmd.getCommand() | Gaia.ACK_MASK, payload);
        }

        private void dfuState(OutputStream toApp, int state) throws IOException {
            send(toApp, Gaia.VENDOR_CSR, Gaia.COMMAND_EVENT_NOTIFICATION, (byte) Gaia.EVENT_DFU_STATE, (byte) state);
        }

        private static byte b(boolean v) {
            return (byte) (v ? 1 : 0);
        }

        private synchronized void answer(GaiaCommand cmd, OutputStream toApp) throws IOException {
            byte[] p = cmd.getPayload();
            Gaia.Status ok = Gaia.Status.SUCCESS;
            switch (cmd.getCommand()) {
                case 0x0304:
                    ack(toApp, cmd, ok, (byte) 0, (byte) 1, (byte) 0, (byte) Gaia.VENDOR_CSR, (byte) 0, (byte) 1,
                            (byte) (version >> 8), (byte) version);
                    break;
                case 0x0806:
                    ack(toApp, cmd, ok, (byte) volume);
                    break;
                case 0x0808:
                    volume = Math.min(p[0] & 0xFF, volumeSteps);
                    ack(toApp, cmd, ok);
                    break;
                case 0x0201:
                    volume = Math.max(0, Math.min(volumeSteps, volume + (p[0] == 0 ? 1 : -1)));
                    ack(toApp, cmd, ok);
                    break;
                case 0x0804:
                    ack(toApp, cmd, ok, (byte) 0, (byte) source, (byte) sourcePriority);
                    break;
                case 0x0805:
                    source = p[0];
                    ack(toApp, cmd, ok);
                    break;
                case 0x0809:
                    if (p.length > 0 && p[0] == 1) subWooferConnected = true;
                    ack(toApp, cmd, ok, b(subWooferConnected));
                    break;
                case 0x0815:
                    subWooferConnected = true;
                    ack(toApp, cmd, ok);
                    break;
                case 0x080A:
                    ack(toApp, cmd, ok, b(safety));
                    break;
                case 0x080B:
                    safety = p[0] != 0;
                    ack(toApp, cmd, ok);
                    break;
                case 0x080C:
                    ack(toApp, cmd, ok, (byte) volumeSteps);
                    break;
                case 0x080D:
                    ack(toApp, cmd, ok, (byte) wooferVolume);
                    break;
                case 0x080E:
                    wooferVolume = p[0] == 2 ? 0 : Math.max(0, Math.min(10, wooferVolume + (p[0] == 1 ? 1 : -1)));
                    ack(toApp, cmd, ok);
                    break;
                case 0x080F:
                    volume = 10;
                    wooferVolume = 5;
                    safety = false;
                    muteTone = true;
                    eq = 0x02;
                    ack(toApp, cmd, ok);
                    break;
                case 0x0810:
                    muteTone = p[0] != 0;
                    ack(toApp, cmd, ok);
                    break;
                case 0x0811:
                    ack(toApp, cmd, ok, b(muteTone));
                    break;
                case 0x0812:
                    sourcePriority = p[0];
                    ack(toApp, cmd, ok);
                    break;
                case 0x0813:
                    ack(toApp, cmd, ok, (byte) sourcePriority);
                    break;
                case 0x0214:
                    if (p[0] < 1 || p[0] > 5) {
                        ack(toApp, cmd, Gaia.Status.INVALID_PARAMETER);
                    } else {
                        eq = p[0];
                        ack(toApp, cmd, ok);
                    }
                    break;
                case 0x0294:
                    ack(toApp, cmd, ok, (byte) eq);
                    break;
                case 0x0816:
                    ack(toApp, cmd, ok, trace());
                    break;
                case Gaia.COMMAND_DFU_REQUEST: {
                    byte[] info = new byte[12];
                    info[6] = (byte) (version >> 8);
                    info[7] = (byte) version;
                    ack(toApp, cmd, ok, info);
                    break;
                }
                case Gaia.COMMAND_DFU_BEGIN:
                    mDfuSize = ((p[0] & 0xFF) << 24) | ((p[1] & 0xFF) << 16) | ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
                    mDfuCrc = (((p[4] & 0xFFL) << 24) | ((p[5] & 0xFF) << 16) | ((p[6] & 0xFF) << 8) | (p[7] & 0xFF));
                    mImage = new ByteArrayOutputStream();
                    dfuBytesReceived = 0;
                    ack(toApp, cmd, ok);
                    dfuState(toApp, 0);
                    if (mDfuSize == 0) {
                        receiveImage(null, toApp);
                    }
                    break;
                default:
                    ack(toApp, cmd, Gaia.Status.NOT_SUPPORTED);
                    break;
            }
        }

        /** Three trace sections (audio routing, subwoofer, system) after the version byte. */
        private byte[] trace() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            int[][] sections = {{0, 10}, {1, 7}, {2, 14}};
            for (int[] s : sections) {
                out.write((s[1] << 4) | s[0]);
                out.write(0);
                out.write(1);
                byte[] body = new byte[s[1]];
                body[0] = (byte) (s[0] == 1 ? (subWooferConnected ? 1 : 0) : source);
                body[1] = (byte) (s[0] == 1 ? wooferVolume : volume);
                out.write(body, 0, body.length);
            }
            return out.toByteArray();
        }

        /** Reads raw image bytes; once all arrived, verifies them. False when the link ends. */
        private boolean receiveImage(InputStream fromApp, OutputStream toApp) throws IOException {
            if (dfuBytesReceived < mDfuSize) {
                byte[] buffer = new byte[Math.min(4096, mDfuSize - dfuBytesReceived)];
                int n = fromApp.read(buffer);
                if (n < 0) {
                    throw new IOException("link closed during the update");
                }
                mImage.write(buffer, 0, n);
                dfuBytesReceived += n;
                if (dfuBytesReceived < mDfuSize) {
                    return true;
                }
            }
            byte[] image = mImage.toByteArray();
            mImage = null;
            long crc = DfuCrc.fileCrc(image);
            crc = (crc & 0x0000FFFFL) << 16 | (crc & 0xFFFF0000L) >> 16;
            dfuState(toApp, 2);
            if (crc != mDfuCrc) {
                dfuResult = 3;
                dfuState(toApp, 3);
                return true;
            }
            dfuResult = 2;
            dfuState(toApp, 4);
            version += 1;
            toApp.close();
            return false;
        }
    }
}
