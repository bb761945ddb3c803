/*
 * Queues sound-bar commands and sends them one at a time over a Bluetooth link, connecting,
 * bonding or scanning first when there is no link. processCommand puts each request in TaskList
 * and then posts NEXT_COMMAND to the handler thread or starts connectGaia. The connect callback
 * posts NEXT_COMMAND two seconds after the link comes up, and each acknowledgement posts the next
 * one, so TaskList drains in FIFO order on the handler's looper. Replies reach stateTrack through
 * commandCallback. A disconnect answers every pending task with a null result and empties the
 * queue, and failed connect attempts past TryConnectCount may clear the queue and start a rescan.
 */
package com.xiaomi.mitv.soundbar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.csr.gaia.android.library.gaia.Gaia;
import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.xiaomi.mitv.idata.util.iDataCenterORM;
import com.xiaomi.mitv.soundbar.bluetooth.BTDeviceMonitor;
import com.xiaomi.mitv.soundbar.bluetooth.ClsUtils;
import com.xiaomi.mitv.soundbar.bluetooth.Util;
import com.xiaomi.mitv.soundbar.callback.CommandCallback;
import com.xiaomi.mitv.soundbar.callback.ConnectCallback;
import com.xiaomi.mitv.soundbar.callback.DeviceSearchCallback;
import com.xiaomi.mitv.soundbar.callback.LogCallback;
import com.xiaomi.mitv.soundbar.callback.SoundBarStateTracker2;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;
import com.xiaomi.mitv.utils.Log;

import java.util.ArrayList;

public class GaiaControl extends GaiaHelper implements LogCallback {

    /**
     * Result codes passed as the second argument of stateTrack.deviceFound. OK means a device
     * matched, BOUND_FAILED means bonding threw or ended in BOND_NONE, and NOT_FOUND covers a null
     * or non-matching scan result.
     */
    public final static int SCAN_BT_OK = 0;
    public static final int SCAN_BT_BOUND_FAILED = 1;
    public static final int SCAN_BT_NOT_FOUND = 2;

    private String TAG = "GaiaControl";

    private Context mContext;
    private final SoundBarManager sm;
    private LogCallback logCB;

    private SoundBarStateTracker2 stateTrack;

    public void setLogCallback(LogCallback _logCB) {
        logCB = _logCB;
    }

    public void setStateTracker(SoundBarStateTracker2 st) {
        stateTrack = st;
    }

    /**
     * Number of failed connects tolerated before reportConnectError resets its counter. It is
     * static, so the constructor's settings read (default 6) replaces the value for every
     * instance.
     */
    private static int TryConnectCount = 6;

    private static int CONNECTIVITY_TIMES = 3;
    /**
     * Counts failed connect attempts in a row; it is reset to 0 by each successful connect and
     * when it passes TryConnectCount.
     */
    private int errorConnectCount = 0;

    /**
     * Only the connect callbacks set this; the close handler reads it to decide whether leftover
     * tasks are dropped.
     */
    private boolean connected = false;
    /**
     * Holds the boolean from the last 2057 reply; isConnectedToSubWoofer returns it.
     */
    private boolean subWooferConnected = false;
    /**
     * Bound to the looper of the HandlerThread given to the constructor, so queued commands are
     * sent from that thread.
     */
    private final Handler mTaskHandler;

    /**
     * The last scanned device whose name matched.
     */
    BluetoothDevice remoteDevice;

    /**
     * Makes this object the manager's log sink and installs the connect, device-search and command
     * callbacks. A context that implements LogCallback also receives this object's log lines.
     */
    GaiaControl(Context con, final SoundBarManager manager, HandlerThread thread) {
        mContext = con.getApplicationContext();
        sm = manager;
        sm.setLogCallback(this);
        if (con instanceof LogCallback) {
            setLogCallback((LogCallback) con);
        }

        // Both limits come from stored settings, with defaults 6 and 3; as static fields they are
        // shared by every instance.
        TryConnectCount = SoundBarORM.getIntValue(mContext, "connect_try_count", 6);
        CONNECTIVITY_TIMES = SoundBarORM.getIntValue(mContext, "loop_connectivity_times", 3);

        mTaskHandler = new ControlHandler(thread);

        sm.setConnectCallback(new ConnectCallback() {

            @Override
            public void connected() {
                // connectedCount is static and guarded by mLock; it goes up on each connect and
                // down on each disconnect.
                synchronized (mLock) {
                    connectedCount++;
                }
                errorConnectCount = 0;
                connected = true;
                if (stateTrack != null)
                    stateTrack.connected();
                logClient("connected to soundbar, begin exec command after 2s delay");
                // Starts draining the queue 2000 ms after the link comes up; after that, each
                // acknowledgement sends the next command.
                mTaskHandler.sendMessageDelayed(mTaskHandler.obtainMessage(NEXT_COMMAND), 2000);

            }

            @Override
            public void disConnected() {
                synchronized (mLock) {
                    connectedCount--;
                }
                connected = false;
                if (stateTrack != null)
                    stateTrack.disConnected();
                // Broadcasts the change with a boolean extra "connected", which is false at this
                // point.
                Intent intent = new Intent("com.xiaomi.mitv.soundbar.ACTION_SOUNDBAR_SERVICE_CONNECTION_CHANGED");
                intent.putExtra("connected", connected);
                mContext.sendBroadcast(intent);
                logClient("disConnected to soundbar");
                // Pending commands can no longer be sent, so each one is answered with a null
                // result and dropped.
                clearUnFinishedTask();
            }

            @Override
            public void connectException(Exception ne) {
                // Counts toward the TryConnectCount limit; passing that limit may clear the queue
                // and rescan.
                reportConnectError();
                logClient("fail to connect sound bar, errorConnectCount=" + errorConnectCount);
            }

            @Override
            public void onException(int method_id, String msg) {
                logClient("Error on connection(cxt), errorConnectCount=" + errorConnectCount);
            }

        });

        sm.setDeviceSearchCallback(new DeviceSearchCallback() {

            // Both accepted names are read once, when the callback is created, so later setting
            // changes are not seen by it.
            final String soundbar_name = SoundBarORM.getSettingValue(mContext, SoundBarORM.Mibar_identify_name);
            final String soundbar_second_name = SoundBarORM.getSettingValue(mContext, SoundBarORM.Mibar_identify_second_name);

            @Override
            public void newDeviceFound(BluetoothDevice bd) {
                if (null == bd) {
                    if (stateTrack != null)
                        stateTrack.deviceFound(false, SCAN_BT_NOT_FOUND);
                } else {
                    // Matching is exact against either stored name; a device with no name is
                    // treated as not found.
                    if (bd.getName() != null
                            && (bd.getName().equals(soundbar_name) || bd.getName().equals(soundbar_second_name))) {
                        logClient("Found matched Mibar=" + bd);
                        // Scanning stops at the first match, so later matches are never reported.
                        sm.stopScanDevice();
                        log(String.format("GaiaControl.newDeviceFound, got %s-%s with matched name!", bd.getName(),
                                bd.getAddress()));
                        if (stateTrack != null)
                            stateTrack.deviceFound(true, SCAN_BT_OK);
                        remoteDevice = bd;
                        final String address = bd.getAddress();
                        // A bonded device's address is saved as the preferred address and
                        // connected at once. An unbonded device is connected only after the bond
                        // event arrives.
                        if (bd.getBondState() == BluetoothDevice.BOND_BONDED) {
                            SoundBarORM.addSetting(mContext, SoundBarORM.addressName, address);
                            SoundBarORM.addSetting(mContext, bd.getAddress(), "1");
                            sm.connectDevice(address);
                        } else {
                            // 找到设备后立即绑定
                            bindBtDevice(bd, null);
                        }
                    } else {
                        log(String.format("GaiaControl.newDeviceFound, skip %s-%s for unmatched name, require(%s)!",
                                bd.getName(), bd.getAddress(), soundbar_name));
                        if (stateTrack != null)
                            stateTrack.deviceFound(false, SCAN_BT_NOT_FOUND);
                    }
                }
            }

            @Override
            public void onException(String method, String msg) {
                log(msg);
            }

        });
        sm.setCommandCallback(commandCallback);

    }

    /**
     * Returns null when the lookup throws, for example on a malformed address or when there is no
     * default adapter.
     */
    private BluetoothDevice getBtDeviceByAddress(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter.getRemoteDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts bonding and registers both outcomes. The connection only happens on the BOND_BONDED
     * event. If bonding throws, failure is reported and failureTask is run.
     */
    private void bindBtDevice(final BluetoothDevice bd, final Runnable failureTask) {
        try {
            final String address = bd.getAddress();
            log("createBond: addr=" + address + ", " + bd);
            // Bonding and pairing confirmation go through ClsUtils, using the device's runtime
            // class.
            ClsUtils.createBond(bd.getClass(), bd);
            ClsUtils.setPairingConfirmation(bd.getClass(), bd, true);
            BTDeviceMonitor.runOnBondEvent(mContext, BluetoothDevice.BOND_BONDED, address, new Runnable() {
                @Override
                public void run() {
                    log("found device,  bond and confirmed: " + bd);
                    sm.connectDevice(address);
                }
            });
            BTDeviceMonitor.runOnBondEvent(mContext, BluetoothDevice.BOND_NONE, address, new Runnable() {
                @Override
                public void run() {
                    log("found device, but bond confirmed false");
                    if (stateTrack != null)
                        stateTrack.deviceFound(false, SCAN_BT_BOUND_FAILED);
                    if (failureTask != null) {
                        failureTask.run();
                    }
                }
            });
        } catch (Exception se) {
            se.printStackTrace();
            if (stateTrack != null)
                stateTrack.deviceFound(false, SCAN_BT_BOUND_FAILED);
            if (failureTask != null) {
                failureTask.run();
            }
        }
    }

    /**
     * Example: with TryConnectCount 6, the seventh failure in a row makes the count 7, which is
     * more than 6. The count resets to 0 and, unless the setting is false (default true), the
     * queue is cleared and a rescan starts.
     */
    private void reportConnectError() {
        errorConnectCount++;
        if (errorConnectCount > TryConnectCount) {
            errorConnectCount = 0;
            log("fail to connect sound bar, clear mac address");
            if (SoundBarORM.getBooleanValue(mContext, "clear_mac_when_reach_max_fail_connections", true))
                clearXiaomiMibarBond(mContext);

        }
    }

    /**
     * 连接音响失败次数过多时，清空未完成的任务并重新扫描音响
     */
    public void clearXiaomiMibarBond(final Context con) {
        String address = SoundBarORM.getSettingValue(mContext, SoundBarORM.addressName);
        // Acts only when a preferred address is stored; that address is sent as a data report
        // before the queue is answered and cleared.
        if (sm != null && !TextUtils.isEmpty(address)) {
            iDataCenterORM.getInstance(mContext).sendDataBack("max_connection_fail_rescan", address);
            clearUnFinishedTask();

            // The new scan lets the device-search callback find, store and connect the device
            // again.
            sm.startScanDevice();
        }
    }

    /*
     * Handler for events.
     */
    final int NEXT_COMMAND = 10;
    final int CLOSE_BT_CONNECTION = 1;

    /**
     * Does its work in dispatchMessage and then calls the base dispatch, which still runs any
     * posted callback or handleMessage.
     */
    class ControlHandler extends Handler {

        public ControlHandler(HandlerThread thread) {
            super(thread.getLooper());
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Disconnects only when the queue is empty; if the link is already down, leftover
                // tasks are answered with null and dropped.
                case CLOSE_BT_CONNECTION:
                    if (!hasUnFinishedTask()) { // only disconnect when all
                        // tasks finished
                        disConnectGaia();
                    }
                    if (!connected)
                        clearUnFinishedTask(); // 清除残留的数据

                    break;
                case NEXT_COMMAND:

                    // Sends at most one command per message; the next one waits for the
                    // acknowledgement that posts NEXT_COMMAND again.
                    Command cmd = fetchTask();
                    if (cmd != null) {
                        // A zero-length payload uses the overload without a payload; the
                        // three-argument Command constructor always creates one.
                        if (cmd.payload.length == 0)
                            sm.sendXMCommand(Gaia.VENDOR_CSR, cmd.command_id);
                        else
                            sm.sendXMCommand(Gaia.VENDOR_CSR, cmd.command_id, cmd.payload);
                    } else {
                        logClient("no more command waiting");
                    }
                    break;
                default:
                    break;
            }

            super.dispatchMessage(msg);
        }
    }

    public boolean isConnected() {
        // Asks the manager directly instead of reading the connected field that the callbacks
        // keep.
        return sm.getConnectStatus() == SoundBarManager.STATUS_CONNECTED;
    }

    //连接音响GAIA
    public void connectGaia(final Runnable failure) {
        if (isConnected())
            return;
        final String address = SoundBarORM.getSettingValue(mContext, SoundBarORM.addressName);
        // Order of preference: the stored address if its device is bonded, then bonding that
        // device, then a device from Util.getPreferredDevice, and last a scan.
        if (address != null && address.length() > 0) {
            BluetoothDevice bd = getBtDeviceByAddress(address);
            if (bd != null) {
                if (bd.getBondState() == BluetoothDevice.BOND_BONDED) {
                    SoundBarORM.addSetting(mContext, address, "1");
                    sm.connectDevice(address);
                }
                //未绑定时先绑定，绑定失败则重新搜寻
                else {
                    // If bonding fails, the caller's failure task runs first, then the fallback
                    // lookup or scan.
                    bindBtDevice(bd, new Runnable() {
                        @Override
                        public void run() {
                            if (failure != null)
                                failure.run();
                            scanBtIfNecessary();
                        }
                    });
                }
            } else {
                scanBtIfNecessary();
            }
        } else {
            scanBtIfNecessary();
        }
    }

    private void scanBtIfNecessary() {
        //优先使用系统中已连接的音响，否则重新扫描
        BluetoothDevice device = Util.getPreferredDevice(mContext);
        if (device != null) {
            String connected_address = device.getAddress();
            Log.logD(TAG, "use the connected bar: " + connected_address);
            SoundBarORM.addSetting(mContext, connected_address, "1");
            sm.connectDevice(connected_address);
        } else {
            sm.startScanDevice();
        }
    }

    //断开手机和GAIA连接
    public void disConnectGaia() {
        // Any exception from clearing or disconnecting is swallowed.
        try {
            clearUnFinishedTask();
            sm.disconnectDevice();
        } catch (Exception ne) {
        }
    }

    private boolean hasUnFinishedTask() {
        // Entries marked removed still count here until fetchTask drops them.
        synchronized (TaskList) {
            return TaskList.size() > 0;
        }
    }

    /*
     * Task List
     */
    class Command {
        /**
         * One queued request. _id is the caller sequence number that clearSNCommand searches for,
         * and pid travels with the request.
         */
        int pid;
        int command_id;
        byte[] payload;
        int _id;
        /**
         * Set by clearSNCommand; fetchTask discards such entries without sending them.
         */
        boolean removed;

        public Command(int _pid, int cmd, byte[] _data, int callid) {
            pid = _pid;
            command_id = cmd;
            payload = _data;
            _id = callid;
        }

        public Command(int _pid, int cmd, int callid) {
            pid = _pid;
            command_id = cmd;
            payload = new byte[0];
            _id = callid;
        }

    }

    /**
     * FIFO queue shared between processCommand callers and the handler thread; every access
     * synchronizes on the list itself.
     */
    ArrayList<Command> TaskList = new ArrayList<Command>();

    private void newTask(Command item) {
        synchronized (TaskList) {
            TaskList.add(item);
        }
        // Logs the id as four hex digits; for example, 2057 prints as 0X0809.
        logClient(String.format("new task=0X%04X", item.command_id));

    }

    private void clearUnFinishedTask() {
        // The tracker is called while the list lock is held. Each entry, including ones marked
        // removed, gets onCommand(id, null), and tracker exceptions are caught so the list is
        // still cleared.
        synchronized (TaskList) {
            for (Command item : TaskList) {
                logClient("unfinished task=" + item);
                try {
                    if (stateTrack != null)
                        stateTrack.onCommand(item.command_id, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            TaskList.clear();
        }
    }

    /**
     * Removes and returns the head, skipping entries marked removed by calling itself again inside
     * the same monitor, which Java allows. Example: [A removed, B] returns B and leaves the list
     * empty, and an empty list returns null.
     */
    private Command fetchTask() {
        synchronized (TaskList) {
            if (TaskList.size() > 0) {
                Command item = TaskList.get(0);
                if (item.removed) {
                    TaskList.remove(0);
                    return fetchTask();
                } else {
                    TaskList.remove(0);
                    logClient("fetch task=" + item.command_id);
                    return item;
                }
            }
            return null;
        }
    }

    /*
     * Returns unique identifier to be given to Gaia command.
     */
    static int _callid = 0;

    /**
     * Synchronized on the class, so concurrent callers get distinct ids; the first id handed out
     * is 1.
     */
    private static synchronized int nextCallerId() {
        if (_callid > (Integer.MAX_VALUE)) {
            _callid = 0;
        }
        return ++_callid;
    }

    /**
     * Links a caller sequence number to the pid and command id of one request.
     */
    class CommandSeqMap {
        int seqenceID;
        int pid;
        int commandId;

        public CommandSeqMap(int _sn, int _pid, int _cmdId) {
            seqenceID = _sn;
            pid = _pid;
            commandId = _cmdId;
        }
    }

    /**
     * Guarded by synchronizing on the list; processCommand adds one entry per request.
     */
    ArrayList<CommandSeqMap> cmdList = new ArrayList<CommandSeqMap>();
    private Object mLock = new Object();
    /**
     * Static count of connects minus disconnects, guarded by mLock.
     */
    private static int connectedCount = 0;

    private void newCommand(int _sn, int _pid, int _cmdId) {
        synchronized (cmdList) {
            CommandSeqMap item = new CommandSeqMap(_sn, _pid, _cmdId);
            cmdList.add(item);
        }
    }

    /***
     * 查询低音炮连接状态，可要求未连接时强制连接
     */
    public boolean isConnectedToSubWoofer(int pid, boolean ifNotConnectedForceConnect) {
        // This only queues the query. The value returned is the field as the last reply set it,
        // not the reply to this command.
        processCommand(pid, 2057,
                (byte) (ifNotConnectedForceConnect ? 0x01 : 0x00));

        return subWooferConnected;
    }

    /**
     * Queues the task first and then decides how it runs. While the manager is connecting, the
     * task waits for the connect callback's delayed NEXT_COMMAND; when connected, NEXT_COMMAND is
     * posted at once. Otherwise connectGaia starts, and its failure path marks this task removed
     * and reports null for its command. The method is synchronized on this object.
     */
    public synchronized void processCommand(int pid, final int command_id, byte... payload) {
        final int callerSN = nextCallerId();
        newCommand(callerSN, pid, command_id);
        newTask(new Command(pid, command_id, payload, callerSN));

        int btStatus = sm.getConnectStatus();
        if (btStatus == SoundBarManager.STATUS_CONNECTING) {
            Log.logD(TAG, "Another session require connection, push stack & return! cid=" + Integer.toHexString(command_id));
            return;
        }

        if (btStatus == SoundBarManager.STATUS_CONNECTED) {
            Log.logD(TAG, "connected already, execute task cid=" + Integer.toHexString(command_id));
            mTaskHandler.obtainMessage(NEXT_COMMAND).sendToTarget();
        } else {
            connectGaia(new Runnable() {
                @Override
                public void run() {
                    clearSNCommand(callerSN);
                    try {
                        if (stateTrack != null)
                            stateTrack.onCommand(command_id, null);
                    } catch (Exception ne) {
                    }
                }
            });
        }
    }

    private void clearSNCommand(int sn) {
        // Marks only the first task with this id. The entry stays in the list until fetchTask
        // skips it.
        synchronized (TaskList) {
            for (Command item : TaskList) {
                logClient("remove unfinished task=" + item);
                if (item._id == sn) {
                    item.removed = true;
                    break;
                }
            }
        }
    }

    /**
     * Replies go to the tracker, and acknowledgements drive the queue.
     */
    CommandCallback commandCallback = new CommandCallback() {

        @Override
        public void onCommandResult(GaiaCommand result) {
            try {
                if (stateTrack != null)
                    stateTrack.onCommand(result.getCommand(), result);
                // The tracker runs before this field is updated, so during onCommand the field
                // still holds the previous 2057 value.
                if (result.getCommand() == 2057)
                    subWooferConnected = result.getBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onException(String method, String msg) {
            logClient("method =" + method + " exec execption=" + msg);
        }

        @Override
        public void acknowledgeCommand(int commandId) {
            logClient("Acknowledge command=" + hexi(commandId));
            // Each acknowledgement posts one NEXT_COMMAND, which sends at most one more command,
            // so one command is in flight at a time.
            mTaskHandler.obtainMessage(NEXT_COMMAND).sendToTarget();
        }
    };

    @Override
    public void log(String message) {
        if (logCB != null)
            logCB.log(message);
        Log.logD(TAG, message);
    }

    @Override
    public void logClient(String msg) {
        if (logCB != null)
            logCB.logClient(msg);
        Log.logD(TAG, msg);
    }

}
