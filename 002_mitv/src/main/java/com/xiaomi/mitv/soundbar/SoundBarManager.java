/*
 * Manages one GAIA connection to the soundbar. Bluetooth discovery reports devices to the search
 * callback, and connectDevice opens an RFCOMM socket and a GaiaLink. Incoming frames are routed to
 * the DFU and command callbacks, and outgoing commands and firmware chunks go out through the
 * link. Socket, link and address change under the object's lock; status is volatile, so
 * getConnectStatus reads it without locking. Link events are posted onto the handler so they run
 * one after another. A firmware update can ask for the link to be reopened after the soundbar
 * drops it, with delayed retries.
 */
package com.xiaomi.mitv.soundbar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.csr.gaia.android.library.gaia.Gaia;
import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.csr.gaia.android.library.gaia.GaiaLink;
import com.xiaomi.mitv.soundbar.callback.Callback;
import com.xiaomi.mitv.soundbar.callback.CommandCallback;
import com.xiaomi.mitv.soundbar.callback.ConnectCallback;
import com.xiaomi.mitv.soundbar.callback.DFUUpdateCallback;
import com.xiaomi.mitv.soundbar.callback.DeviceSearchCallback;
import com.xiaomi.mitv.soundbar.callback.LogCallback;
import com.xiaomi.mitv.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GAIA link to the soundbar over a Bluetooth RFCOMM socket. Connecting, every frame that comes
 * in and every callback run on the given handler thread.
 */
public class SoundBarManager implements GaiaLink.Listener {
    private static final String TAG = "SoundBarManager";
    /**
     * The three values getConnectStatus returns. connectDevice acts only from IDLE, which keeps a
     * second connect from starting while one is in progress or open.
     */
    static final int STATUS_IDLE = 0;
    static final int STATUS_CONNECTING = 1;
    static final int STATUS_CONNECTED = 2;
    /**
     * Reopening after a firmware update tries up to ten times, one second apart.
     */
    private static final int DFU_RECONNECT_TRIES = 10;
    private static final int DFU_RECONNECT_DELAY = 1000;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the handler thread
     * iterates over them.
     */
    private final List<ConnectCallback> mConnectCallbacks = new CopyOnWriteArrayList<ConnectCallback>();
    private LogCallback mLogCallback;
    private DeviceSearchCallback mSearchCallback;
    private CommandCallback mCommandCallback;
    private DFUUpdateCallback mDfuCallback;

    private volatile int mStatus = STATUS_IDLE;
    private BluetoothSocket mSocket;
    private GaiaLink mLink;
    private String mAddress;
    private volatile boolean mDfuEnabled;
    /**
     * Set by setDfuReconnect and cleared by the first successful connect after it; while it is
     * set, a lost link or a failed connect schedules another attempt.
     */
    private volatile boolean mDfuReconnect;
    /**
     * Counts failed attempts in the current reconnect round; onLinkLost resets it to 0.
     */
    private int mReconnectTries;
    /**
     * Guarded by the object's lock and true exactly while mScanReceiver is registered, so the
     * receiver is never registered or unregistered twice.
     */
    private boolean mScanning;

    SoundBarManager(Context context, HandlerThread thread) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(thread.getLooper());
    }

    private void log(String msg) {
        if (mLogCallback != null) {
            mLogCallback.logClient(msg);
        }
        Log.logD(TAG, msg);
    }

    public void setLogCallback(LogCallback callback) {
        mLogCallback = callback;
    }

    /** Adds a listener of the link; each one set stays until it is unset. */
    public void setConnectCallback(ConnectCallback callback) {
        if (callback != null && !mConnectCallbacks.contains(callback)) {
            mConnectCallbacks.add(callback);
        }
    }

    public void unsetConnectCallback(ConnectCallback callback) {
        mConnectCallbacks.remove(callback);
    }

    public void setDeviceSearchCallback(DeviceSearchCallback callback) {
        mSearchCallback = callback;
    }

    public void setCommandCallback(CommandCallback callback) {
        mCommandCallback = callback;
    }

    public void setDfuUpdateCallback(DFUUpdateCallback callback) {
        mDfuCallback = callback;
    }

    /* ---- discovery ---- */

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mSearchCallback != null && device != null) {
                    mSearchCallback.newDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                finishScan();
            }
        }
    };

    public synchronized void startScanDevice() {
        log("start scanning for the soundbar");
        if (!mScanning) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Passing mHandler makes onReceive run on the handler thread.
            mContext.registerReceiver(mScanReceiver, filter, null, mHandler);
            mScanning = true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, or discovery refusing to start, ends the scan at once, so the search
        // callback still gets its closing null.
        if (adapter == null || !adapter.startDiscovery()) {
            finishScan();
        }
    }

    /** Discovery is over: the search callback hears null. */
    private void finishScan() {
        synchronized (this) {
            if (!mScanning) {
                return;
            }
            mScanning = false;
            mContext.unregisterReceiver(mScanReceiver);
        }
        if (mSearchCallback != null) {
            mSearchCallback.newDeviceFound(null);
        }
    }

    public synchronized void stopScanDevice() {
        // Unlike finishScan, this tells the search callback nothing.
        if (mScanning) {
            mScanning = false;
            mContext.unregisterReceiver(mScanReceiver);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    /* ---- the link ---- */

    /** 0 idle, 1 connecting, 2 connected. */
    public int getConnectStatus() {
        return mStatus;
    }

    public synchronized void connectDevice(final String address) {
        if (mStatus != STATUS_IDLE) {
            log("connect skipped, status=" + mStatus);
            return;
        }
        // Status changes to CONNECTING under the lock before the work is queued, so a second call
        // made before doConnect runs is skipped.
        mStatus = STATUS_CONNECTING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doConnect(address);
            }
        });
    }

    private void doConnect(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Discovery is cancelled first because a running discovery slows down new Bluetooth
            // connections.
            adapter.cancelDiscovery();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SoundBarService.GAIA_UUID.getUuid());
            // connect blocks on the handler thread, so frames, scan results and other posted work
            // wait until it returns or fails.
            socket.connect();
            GaiaLink link = new GaiaLink(socket.getInputStream(), socket.getOutputStream(), this);
            // The fields and CONNECTED status are published under the lock before link.start, so
            // link() already finds the link when the first frames or sends arrive.
            synchronized (this) {
                mSocket = socket;
                mLink = link;
                mAddress = address;
                mStatus = STATUS_CONNECTED;
            }
            link.start();
        } catch (Exception e) {
            // Back to IDLE, so a later connectDevice, including a delayed reconnect, is accepted.
            // Each listener hears connectException, disConnected and onException with
            // METHOD_CONNECT in turn; a null message is passed as "null".
            mStatus = STATUS_IDLE;
            log("fail to connect " + address + ": " + e);
            for (ConnectCallback cb : mConnectCallbacks) {
                cb.connectException(e);
                cb.disConnected();
                cb.onException(Callback.METHOD_CONNECT, String.valueOf(e.getMessage()));
            }
            // The counter is bumped before the test, and the attempt that brings it to 10 is the
            // last, so a round started by onLinkLost makes at most ten attempts.
            if (mDfuReconnect && ++mReconnectTries < DFU_RECONNECT_TRIES) {
                reconnectLater(address);
            }
            return;
        }
        log("connected to " + address);
        for (ConnectCallback cb : mConnectCallbacks) {
            cb.connected();
        }
        // A successful reconnect during an update ends the round: both DFU flags are cleared and
        // the DFU callback is asked to read the new firmware version.
        if (mDfuReconnect) {
            mDfuReconnect = false;
            mDfuEnabled = false;
            if (mDfuCallback != null) {
                mDfuCallback.afterUpdateToFetchNewVersion();
            }
        }
    }

    private void reconnectLater(final String address) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectDevice(address);
            }
        }, DFU_RECONNECT_DELAY);
    }

    public void disconnectDevice() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners hear disConnected only when a link was actually open, so a second
                // disconnect, or a disconnect after a lost link, is silent.
                if (closeLink()) {
                    for (ConnectCallback cb : mConnectCallbacks) {
                        cb.disConnected();
                    }
                }
            }
        });
    }

    /** True when a link was open. */
    private synchronized boolean closeLink() {
        boolean wasOpen = mLink != null;
        if (mLink != null) {
            mLink.close();
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        mLink = null;
        mSocket = null;
        // A CONNECTING status is left alone, so closing does not reset a connect that has not
        // finished.
        if (mStatus == STATUS_CONNECTED) {
            mStatus = STATUS_IDLE;
        }
        return wasOpen;
    }

    @Override
    public void onLinkLost(IOException reason) {
        // Moved onto the handler so the teardown is ordered with frames and connects; closeLink
        // returning false means the link was already closed, and nothing more happens.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log("link lost");
                if (!closeLink()) {
                    return;
                }
                for (ConnectCallback cb : mConnectCallbacks) {
                    cb.disConnected();
                }
                if (mDfuReconnect && mAddress != null) {
                    mReconnectTries = 0;
                    reconnectLater(mAddress);
                }
            }
        });
    }

    @Override
    public void onFrame(final GaiaCommand command) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFrame(command);
            }
        });
    }

    private void handleFrame(GaiaCommand command) {
        if (!command.isAcknowledgement()) {
            byte[] payload = command.getPayload();
            // Unacknowledged frames are events. Only a DFU state notification with at least two
            // payload bytes is passed on, with payload[1] as the state along with the whole
            // payload.
            if (command.getCommand() == Gaia.COMMAND_EVENT_NOTIFICATION && payload.length >= 2
                    && (payload[0] & 0xFF) == Gaia.EVENT_DFU_STATE && mDfuCallback != null) {
                mDfuCallback.setDfuState(payload[1], payload);
            }
            return;
        }
        boolean ok = command.getStatus() == Gaia.Status.SUCCESS;
        // An acknowledged DFU request starts the transfer: dfuClientRequest gets the payload, then
        // startDfu runs. A failed DFU request or DFU begin fails the update with error_down_fail.
        // Every acknowledgement, DFU or not, then reaches the command callback.
        if (mDfuCallback != null && command.getCommand() == Gaia.COMMAND_DFU_REQUEST) {
            if (ok) {
                mDfuCallback.dfuClientRequest(command.getPayload());
                mDfuCallback.startDfu();
            } else {
                mDfuCallback.failUpdate(DFUUpdateCallback.error_down_fail);
            }
        } else if (mDfuCallback != null && command.getCommand() == Gaia.COMMAND_DFU_BEGIN && !ok) {
            mDfuCallback.failUpdate(DFUUpdateCallback.error_down_fail);
        }
        if (mCommandCallback != null) {
            mCommandCallback.onCommandResult(command);
            mCommandCallback.acknowledgeCommand(command.getCommand());
        }
    }

    /**
     * Read under the lock, so a sender sees either the open link or the exception, never a
     * half-set state.
     */
    private synchronized GaiaLink link() throws IOException {
        if (mLink == null) {
            throw new IOException("soundbar is not connected");
        }
        return mLink;
    }

    public void sendXMCommand(int vendor, int command, byte... payload) {
        try {
            link().sendCommand(vendor, command, payload);
        } catch (IOException e) {
            // Example: a failed command 0x0301 logs as "301", and the command callback's
            // onException gets the command number and the exception message.
            log("fail to send command " + Integer.toHexString(command) + ": " + e);
            if (mCommandCallback != null) {
                mCommandCallback.onException(command, String.valueOf(e.getMessage()));
            }
        }
    }

    public void sendCsrCommand(int command) {
        sendXMCommand(Gaia.VENDOR_CSR, command);
    }

    /* ---- firmware update ---- */

    public void enableDFU(boolean enable) {
        mDfuEnabled = enable;
    }

    public boolean isEnabledDFU() {
        return mDfuEnabled;
    }

    /** When set, the link is opened again after the soundbar reboots into the new firmware. */
    public void setDfuReconnect(boolean reconnect) {
        mDfuReconnect = reconnect;
    }

    public void dfuBegin(int size, int crc) throws IOException {
        // Size, then CRC, each as four big-endian bytes; for example, a size of 0x00012345 gives
        // 00 01 23 45.
        byte[] payload = {
                (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                (byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc};
        // Unlike sendXMCommand, a missing link or a send failure is thrown to the caller; the
        // outcome of the begin arrives later as an acknowledgement in handleFrame.
        link().sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_DFU_BEGIN, payload);
    }

    /** Writes one chunk of the image; the DFU callback hears anotherChunkDone afterwards. */
    public void sendRaw(byte[] data, int length) {
        try {
            link().sendRaw(data, length);
        } catch (IOException e) {
            log("fail to send dfu data: " + e);
            return;
        }
        // anotherChunkDone is posted rather than called, so it runs on the handler thread after
        // frames already queued; a failed write only logs and never calls it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDfuCallback != null) {
                    mDfuCallback.anotherChunkDone();
                }
            }
        });
    }
}
