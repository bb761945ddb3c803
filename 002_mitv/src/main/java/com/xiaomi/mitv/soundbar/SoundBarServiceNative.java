/*
 * Turns blocking method calls into GAIA command exchanges with a sound bar and waits for the
 * asynchronous replies. A call first makes sure the link is up (up to two connect attempts, each
 * waiting as long as 60 s). It then registers a GaiaRequest under its command ID, sends the
 * command through GaiaControl and blocks on that request for up to 30 s. Replies and link events
 * arrive through mStateTracker: onCommand releases every request waiting on the reply's ID, while
 * a disconnect or failed device search fails them all. A watchdog disconnects the device after 3
 * minutes without commands, except during a DFU update.
 */
package com.xiaomi.mitv.soundbar;

import android.content.Context;
import android.os.Binder;
import android.os.HandlerThread;

import com.csr.gaia.android.library.gaia.Gaia;
import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.xiaomi.mitv.soundbar.bluetooth.BTDeviceMonitor;
import com.xiaomi.mitv.soundbar.callback.SoundBarStateTracker2;
import com.xiaomi.mitv.soundbar.gaia.GaiaException;
import com.xiaomi.mitv.soundbar.protocol.UserEQ0x21A;
import com.xiaomi.mitv.utils.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SoundBarServiceNative implements IMiSoundDevice {

    private final SoundBarManager mSoundBarManager;
    /**
     * Maps a command ID to the requests currently waiting for its reply. Keys are added but never
     * removed; only the list entries come and go. The lists are copy-on-write, so onCommand can
     * iterate one while waitResult removes from it.
     */
    private final Map<Integer, List<GaiaRequest>> mGaiaRequestMap = new Hashtable<>();
    private static final String TAG = "SoundBarServiceNative";
    private LegacyBridge mBridge;
    private static SoundBarServiceNative sInstance;
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep a
     * Service or Activity alive.
     */
    private Context mContext;
    private final GaiaControl mGaiaControl;
    /**
     * Copy-on-write, so the callbacks in mStateTracker can loop over registered trackers without
     * locking while other threads register or unregister.
     */
    private final List<SoundBarStateTracker2> mCallers = new CopyOnWriteArrayList<>();
    private final HandlerThread mHandlerThread;
    /**
     * A zero-length array used only as the monitor for waiting on connection events.
     */
    private final byte[] mConnectionWaiting = new byte[0];

    /**
     * Creates the singleton lazily under the class lock; getNative below does the same. The
     * context passed in only matters on the very first call, and later calls ignore it.
     */
    public static synchronized IMiSoundDevice getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundBarServiceNative(context);
        }
        return sInstance;
    }

    static synchronized SoundBarServiceNative getNative(Context context) {
        if (sInstance == null) {
            sInstance = new SoundBarServiceNative(context);
        }
        return sInstance;
    }

    @Override
    public void register(SoundBarStateTracker2 caller) {
        // Registering the same tracker twice has no effect, so each tracker is notified once per
        // event.
        if (!mCallers.contains(caller)) {
            mCallers.add(caller);
        }
    }

    @Override
    public void unregister(SoundBarStateTracker2 caller) {
        mCallers.remove(caller);
    }

    private final AutoDisconnectWatchDog mWatchDog;

    /**
     * The handler thread is started before the manager and GaiaControl are created, because both
     * receive it. mStateTracker is a field initializer, so it already exists when it is passed in
     * here, before this constructor body runs.
     */
    private SoundBarServiceNative(Context context) {
        mContext = context.getApplicationContext();

        mHandlerThread = new HandlerThread("ServiceNative");
        mHandlerThread.start();

        mSoundBarManager = new SoundBarManager(mContext, mHandlerThread);
        mGaiaControl = new GaiaControl(mContext, mSoundBarManager, mHandlerThread);
        mGaiaControl.setStateTracker(mStateTracker);
        mWatchDog = new AutoDisconnectWatchDog(mContext);
        BTDeviceMonitor.listen(mContext);
    }

    @Override
    public void release() {
        mSoundBarManager.stopScanDevice();
    }

    public SoundBarManager getSingletonSoundBarManager() {
        return mSoundBarManager;
    }

    /**
     * Returns true at once when already connected. Otherwise it asks GaiaControl to connect and
     * blocks until a connected, disconnected or not-found event arrives, or until 60 s pass. It
     * then re-reads the real state. A successful connect adds a 2 s pause before returning.
     */
    @Override
    public boolean connect() {
        if (mGaiaControl.isConnected()) {
            return true;
        }
        mGaiaControl.connectGaia(null);
        waitForConnection();
        Log.logD(TAG, "connect action finished with "+mGaiaControl.isConnected());
        boolean ret = mGaiaControl.isConnected();
        if (ret) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {}
        }
        return ret;

    }

    public boolean setVolume(int steps) throws GaiaException {
        // Masking then casting keeps the low 8 bits, so steps=300 sends 44 and steps=200 sends the
        // byte -56.
        return doSetCommand(0x0808, (byte) (steps & 0xFF));
    }

    @Override
    public String requestModuleVersion() throws GaiaException {

        return doGetCommand(0x0304, null);
    }


    @Override
    public int getVolume() throws GaiaException {
        // The default -1 is returned only if the reply cannot be converted. A failed or timed-out
        // request throws GaiaException instead.
        return doGetCommand(0x0806, -1);
    }

    @Override
    public boolean changeVolume(int way) throws GaiaException {
        return doSetCommand(0x0201, (byte) (way));
    }


    public int getCurrentSource() throws GaiaException {
        return doGetCommand(0x0804, 0);
    }

    public boolean setSource(int typeSource) throws GaiaException {
        return doSetCommand(0x0805, (byte) typeSource);
    }

    @Override
    public boolean isSubWooferConnected(boolean ifNotConnectedForceConnect) throws GaiaException {
        // Bypasses connectWithRetry and the generic send path. The request is still registered
        // under 0x0809, so the reply that GaiaControl reports for that ID releases it.
        int pid = Binder.getCallingPid();
        GaiaRequest r = new GaiaGetRequest(pid, 0x0809);
        addPendingRequest(r);
        mGaiaControl.isConnectedToSubWoofer(pid, ifNotConnectedForceConnect);
        return waitResult(r, false);
    }

    @Override
    public boolean setSafetyMod(boolean safety) throws GaiaException {
        return doSetCommand(0x080B, (byte) (safety ? 1 : 0));
    }

    @Override
    public boolean getSafetyMode() throws GaiaException {
        return doGetCommand(0x080A, false);
    }

    @Override
    public int getVolumeNoOfStep() throws GaiaException {
        return doGetCommand(0x080C, 0);
    }

    @Override
    public int getWooferVolume() throws GaiaException {
        return doGetCommand(0x080D, -1);

    }

    @Override
    public boolean setWooferVolume(byte woofervolumeway) throws GaiaException {
        return doSetCommand(0x080E, woofervolumeway);
    }

    @Override
    public boolean masterReset() throws GaiaException {
        return doSetCommand(0x080F, (byte) 1);
    }

    @Override
    public boolean getMuteToneVolume() throws GaiaException {
        return doGetCommand(0x0811, false);
    }

    @Override
    public boolean setMuteToneVolume(boolean mutemode) throws GaiaException {

        return doSetCommand(0x0810, (byte) (mutemode ? 1 : 0));

    }

    public int getSourcePriority() throws GaiaException {
        return doGetCommand(0x0813, -1);
    }

    public boolean setSourcePriority(byte primode) throws GaiaException {
        return doSetCommand(0x0812, primode);
    }

    @Override
    public boolean connectWoofer() throws GaiaException {
        return doSetCommand(0x0815, (byte) 1);
    }

    @Override
    public int getEQControl() throws GaiaException {
        // The default is the byte 0xFF, which reads as -1 once widened to int.
        return doGetCommand(0x0294, (byte)0xFF);
    }

    @Override
    public boolean setEQControl(int style) throws GaiaException {
        return doSetCommand(0x0214, (byte) style);
    }

    @Override
    public boolean setUserEQControl(UserEQ0x21A eq) throws GaiaException {
        // The whole parameter payload comes from the UserEQ0x21A object.
        return doSetCommand(0x021A, eq.toPayload());
    }

    @Override
    public UserEQ0x21A getUserEQControl(UserEQ0x21A eq) throws GaiaException {
        // A get-style request that also sends the parameter ID of eq. The reply is cast to
        // UserEQ0x21A, and the default is null.
        return doQueryCommand(0x029A, null, eq.getParamId());
    }

    @Override
    public String querySystemTraceInfo() throws GaiaException {
        return doGetCommand(0x0816, "");
    }


    /**
     * The shared set path: connect (with one retry), register the request, send cmd with its
     * parameter bytes, then block for the reply. It returns true on a success status. A failed
     * status or a timeout surfaces as GaiaException thrown from waitResult.
     */
    private boolean doSetCommand(int cmd, byte... param) throws GaiaException {
        if (!connectWithRetry()) {
            Log.logD(TAG, "failed after double connect!");
            throw new GaiaException();
        }
        // Binder.getCallingPid gives the client process during a binder call. It is stored on the
        // request and passed to GaiaControl with the command.
        int pid = Binder.getCallingPid();
        GaiaRequest r = new GaiaSetRequest(pid, cmd);
        addPendingRequest(r);
        mGaiaControl.processCommand(pid, cmd, param);
        return waitResult(r, false);
    }

    /**
     * Same as doSetCommand but sends no parameters. The reply value is converted by
     * GaiaGetRequest.value, with def used when the conversion fails.
     */
    private <T> T doGetCommand(int cmd, T def) throws GaiaException {
        if (!connectWithRetry()) {
            Log.logD(TAG, "failed after double connect!");
            throw new GaiaException();
        }
        int pid = Binder.getCallingPid();
        GaiaRequest r = new GaiaGetRequest(pid, cmd);
        addPendingRequest(r);
        mGaiaControl.processCommand(pid, cmd);
        return waitResult(r, def);

    }

    private <T> T doQueryCommand(int cmd, T def, byte... param) throws GaiaException {
        if (!connectWithRetry()) {
            Log.logD(TAG, "failed after double connect!");
            throw new GaiaException();
        }
        int pid = Binder.getCallingPid();
        GaiaRequest r = new GaiaGetRequest(pid, cmd);
        addPendingRequest(r);
        mGaiaControl.processCommand(pid, cmd, param);
        return waitResult(r, def);

    }

    /**
     * Must run before processCommand sends the command. onCommand drops replies whose ID has no
     * entry, so a fast reply could otherwise be lost.
     */
    private void addPendingRequest(GaiaRequest result) {
        int commandID = result.mCommandId;
        synchronized (mGaiaRequestMap) {
            if (!mGaiaRequestMap.containsKey(commandID)) {
                mGaiaRequestMap.put(commandID, new CopyOnWriteArrayList<GaiaRequest>());
            }
            mGaiaRequestMap.get(commandID).add(result);
        }
    }

    /**
     * Every request resets the inactivity watchdog. The finally block unregisters the request even
     * when waitResult throws, so a later reply for the same ID cannot release a request that has
     * already finished.
     */
    private <T> T waitResult(GaiaRequest result, T def) throws GaiaException {
        mWatchDog.wakeUp();
        int commandID = result.mCommandId;
        try {
            if (!result.waitResult()) {
                Log.logD(TAG, "timeout of request: " + Integer.toHexString(commandID));
            }
        } finally {
            mGaiaRequestMap.get(commandID).remove(result);
        }
        return result.value(def);
    }

    /**
     * Marks every pending request as failed with a null result. Their waiters wake at once and
     * throw GaiaException instead of sitting out the 30 s timeout.
     */
    private void notifyAllFailure() {
        synchronized (mGaiaRequestMap) {
            Set<Integer> keySet = mGaiaRequestMap.keySet();
            for (Integer command : keySet) {
                for (GaiaRequest r: mGaiaRequestMap.get(command)) {
                    r.setResult(null, false);
                }
            }
        }
    }

    private void waitForConnection() {
        synchronized (mConnectionWaiting) {
            try {
                // A connected event that came before this wait has already set the state.
                if (!mGaiaControl.isConnected())
                    mConnectionWaiting.wait(60 * 1000);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Holds the same monitor as waitForConnection, so it cannot run between that method's state
     * check and its wait.
     */
    private void notifyConnectDone() {
        synchronized (mConnectionWaiting) {
            mConnectionWaiting.notifyAll();
        }
    }

    /**
     * At most two connect attempts, 2 s apart. Without events, the worst case blocks for about 60
     * + 2 + 60 s.
     */
    public boolean connectWithRetry() {
        if(!connect()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {}
            return connect();
        }
        return true;
    }

    void setLegacyBridge(LegacyBridge bridge) {
        mBridge = bridge;
    }

    /**
     * Receives all link events and command replies from GaiaControl and fans them out to the
     * bridge, the registered trackers and the waiting requests.
     */
    private SoundBarStateTracker2 mStateTracker = new SoundBarStateTracker2() {

        @Override
        public void connected() {
            Log.logD(TAG, "SoundBarStateTracker2.connected event from GaiaControl.");
            try {
                mWatchDog.wakeUp();
                if (mBridge != null) {
                    mBridge.connected();
                }
                for (SoundBarStateTracker2 t : mCallers) {
                    t.connected();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Sits outside the try, so connection waiters are woken even if a bridge or tracker
            // callback throws.
            notifyConnectDone();
        }

        @Override
        public void disConnected() {
            Log.logD(TAG, "disConnected event from GaiaControl.");
            try {
                if (mBridge != null) {
                    mBridge.disConnected();
                }
                for (SoundBarStateTracker2 t : mCallers) {
                    t.disConnected();
                }
                notifyAllFailure();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            notifyConnectDone();
        }

        @Override
        public void deviceFound(boolean found, int code) {
            Log.logD(TAG, "deviceFound event from GaiaControl, found:" + found);
            try {
                if (mBridge != null) {
                    mBridge.deviceFound(found);
                }
                for (SoundBarStateTracker2 t : mCallers) {
                    t.deviceFound(found, code);
                }
                // Only a failed search fails pending requests and wakes connection waiters. A
                // successful search leaves them waiting for the connected event.
                if (!found) notifyAllFailure();
                if (!found) notifyConnectDone();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onCommand(int command_id, GaiaCommand response) {
            Object ret = null;
            boolean op_OK = false;
            if (response != null) {
                Log.logD(TAG, "get command=0x" + Integer.toHexString(command_id) + ", result=" + response);
                if (!mGaiaRequestMap.containsKey(command_id)) {
                    Log.logD(TAG, "Un expected command appear, id=0x" + Integer.toHexString(command_id) + ", result=" + response);
                    return;
                }
                op_OK = response.getStatus() == Gaia.Status.SUCCESS;
                if (op_OK) {
                    try {
                        GaiaResultPayloadParser parser = GaiaResultPayloadParser.findParse(command_id);
                        if (parser != null) {
                            ret = parser.parse(response);
                        }
                    } catch (ClassCastException e) {
                        Log.logE(TAG, "parse failed. ", e);
                        op_OK = false;
                        e.printStackTrace();
                    }
                } else {
                    ret = response.getStatus();
                }
            } else {
                Log.logE(TAG, "Got a null command result for " + command_id);
            }
            // Releases every request registered under this ID, so concurrent callers of the same
            // command all receive this one reply.
            for (GaiaRequest r: mGaiaRequestMap.get(command_id)) {
                r.setResult(ret, op_OK);
            }
        }
    };


    /**
     * Pairs one command with one waiting thread. The semaphore starts with no permits; setResult
     * adds one and waitResult takes it.
     */
    private static abstract class GaiaRequest {
        final Semaphore mAvailable;
        Object mResult = null;
        final int mCommandId;
        final int mCallerPid;
        boolean mOK = false;

        GaiaRequest(int pid, int commandId) {
            mCallerPid = pid;
            mCommandId = commandId;
            mAvailable = new Semaphore(0);
        }

        /**
         * Blocks for up to 30 s. If the time runs out, mOK is still false, so the method throws
         * GaiaException; it therefore returns only true.
         */
        public boolean waitResult() throws GaiaException {
            try {
                mAvailable.tryAcquire(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.logD(TAG, "mOK is " + mOK);
            if (!mOK) {
                throw new GaiaException();
            }
            return true;
        }

        /**
         * May run before waitResult starts. The released permit is kept, so the later waitResult
         * returns at once with this result.
         */
        public void setResult(Object obj, boolean ok) {
            mOK = ok;
            mResult = obj;
            mAvailable.release();
        }

        /**
         * if failed, the result will be default value.
         */
        public abstract <T> T value(T def);
    }

    /**
     * While an update runs, any pending auto-disconnect is cancelled. When it ends, the 3 minute
     * timer restarts.
     */
    public void setDFUUpdateFlag(boolean ongoing) {
        if (ongoing) {
            mWatchDog.cancel();
        } else {
            mWatchDog.wakeUp();
        }
    }

    private static class GaiaGetRequest extends GaiaRequest {

        GaiaGetRequest(int pid, int commandId) {
            super(pid, commandId);
        }

        /**
         * Different type of value can be returned by GAIA protocol, but caller side do not care about the differences,
         * we use the return value defined in the interface for all get() API's, and we try our best to conver result to this type.
         * If failed, the result will be default value.
         */
        @Override
        public <T> T value(T def) {
            // A Byte or Short reply is widened to Integer when the default is an Integer. This
            // keeps the sign, so a Byte -3 becomes -3, not 253.
            if (!mOK) {
                return def;
            }
            if (mResult == null) {
                return null;
            }
            try {
                if (def instanceof Integer && mResult instanceof Byte) {
                    return (T) Integer.valueOf(((Byte) mResult).byteValue());
                } else if (def instanceof Integer && mResult instanceof Short) {
                    return (T) Integer.valueOf(((Short) mResult).shortValue());
                }
                return (T) mResult;
            } catch (ClassCastException e) {
                e.printStackTrace();
                Log.logD(TAG, "cast error, return default!");
                return def;
            }
        }
    }

    private static class GaiaSetRequest extends GaiaRequest {

        GaiaSetRequest(int pid, int commandId) {
            super(pid, commandId);

        }

        @Override
        public <T> T value(T def) {
            if (!mOK) {
                return def;
            }
            // A set request carries no payload, so success is reported as Boolean true.
            return (T) Boolean.valueOf(true);
        }
    }

    /**
     * Posts a delayed disconnect on the main looper. Each wakeUp pushes the deadline 3 minutes
     * past the latest command or connect.
     */
    private class AutoDisconnectWatchDog {

        public static final int INACTIVITY_TIMEOUT_CMD = 180000;//3 min

        private android.os.Handler mTimeoutHandler;

        public AutoDisconnectWatchDog(Context context) {
            mTimeoutHandler = new android.os.Handler(context.getMainLooper());
        }

        public void wakeUp() {
            // While DFU is enabled the timer is not reset, and any timer already posted stays in
            // place.
            if (mSoundBarManager.isEnabledDFU()) {
                Log.logD(TAG, "skip AutoDisconnectWatchDog() for DFU update!");
                return;
            }
            mTimeoutHandler.removeCallbacks(mDisconnectAction);
            Log.logD(TAG, "Watch log reset for command!");
            mTimeoutHandler.postDelayed(mDisconnectAction, INACTIVITY_TIMEOUT_CMD);
        }

        public void cancel() {
            Log.logD(TAG, "Watch log is canceled for DFU update!");
            mTimeoutHandler.removeCallbacks(mDisconnectAction);
        }

        /**
         * Disconnects only when the manager reports STATUS_CONNECTED at the moment the timer
         * fires.
         */
        private Runnable mDisconnectAction = new Runnable() {

            @Override
            public void run() {
                // Disconnects only when connected. Any other state is left alone.
                if (mSoundBarManager.getConnectStatus() == SoundBarManager.STATUS_CONNECTED) {
                    Log.logD(TAG, "Watch log to disconnect Gaia!");
                    mSoundBarManager.disconnectDevice();
                }
            }
        };
    }

}
