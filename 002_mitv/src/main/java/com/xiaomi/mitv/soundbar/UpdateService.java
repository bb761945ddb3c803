/*
 * Runs a soundbar firmware (DFU) update as an Android service and reports its progress to bound
 * client processes. A request arrives either as an ACTION_UPDATE start intent or through the
 * IDFUUpdate binder. Either way, the firmware file is copied into app storage, DfuUpdate is built,
 * and DFU_REQUEST is posted to dfuHandler. dfuHandler then drives connecting, uploading, upgrading
 * and finishing as DfuUpdate posts state messages back to it. Progress codes and log lines fan out
 * to every ISoundBarStateTracker in the static stateTrackMap, keyed by caller pid. tryTimes and
 * connectCallBack decide whether a failed connection gets one retry or is reported as a failure.
 */
package com.xiaomi.mitv.soundbar;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.DateFormat;

import com.xiaomi.mitv.idata.util.iDataAPI;
import com.xiaomi.mitv.idata.util.iDataCenterORM;
import com.xiaomi.mitv.soundbar.api.IDFUUpdate;
import com.xiaomi.mitv.soundbar.api.ISoundBarStateTracker;
import com.xiaomi.mitv.soundbar.callback.ConnectCallback;
import com.xiaomi.mitv.soundbar.callback.LogCallback;
import com.xiaomi.mitv.soundbar.callback.SoundBarStateTracker;
import com.xiaomi.mitv.soundbar.callback.UpdateProgress;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;
import com.xiaomi.mitv.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UpdateService extends Service implements UpdateProgress , LogCallback , SoundBarStateTracker{
    final String TAG = "UpdateService";

    public static final String EXTRA_XIAOMI_SOUNDBAR_NAME = "SOUNDBAR_IDENTITY";
    public static final String EXTRA_XIAOMI_SOUNDBAR_VERSION = "version";

    boolean showLog = true;
    //this thread is to monitory the status of dfu update.
    HandlerThread ht = new HandlerThread("thread_for_updateservice");
    /**
     * Attempt counter for the current request, compared against TRY_COUNT in connectCallBack. Each
     * new request resets it to 1, so exactly one retry is allowed before failure is reported.
     */
    private long tryTimes = 0;
    private final int TRY_COUNT = 2;

    /**
     * Starts the handler thread, records the run-loop setting as "0", applies a stored window
     * factor, and builds the LegacyBridge used later for DFU_APP_VERSION messages.
     */
    public void onCreate(){
        super.onCreate();
        ht.start();
        SoundBarORM.addSetting(this, "run_loop_soundbarservice", "0");

        String window_value = SoundBarORM.getSettingValue(this, "window_factor");
        // An empty setting leaves DfuUpdate's factor untouched. A non-numeric value such as "abc"
        // makes Integer.valueOf throw, and the catch falls back to a factor of 1.
        if(SoundBarORM.isEmpty(window_value) == false){
            try{
                DfuUpdate.setWindowFactor(Integer.valueOf(window_value));
            }catch(Exception ne){
                DfuUpdate.setWindowFactor(1);
            }
        }
        SoundBarServiceNative mibar = SoundBarServiceNative.getNative(this);
        mLegacyBridge = new LegacyBridge(this, mibar);
    }
    public boolean stopService(Intent name)
    {
        return super.stopService(name);
    }

    public static final String EXTRA_PATH = "ACTION_PATH";

    public static final String ACTION_UPDATE = "com.xiaomi.mitv.soundbar.ACTION_DFU_UPDATE";

    /**
     * Central exit for progress codes, where -1 means failure, 0 start, 100 finished, and 200/300
     * the upgrade and completion stages. Every code is forwarded to clients through onProcess.
     */
    private void reportProgressToUpdateService(int step){

        if(step == 200 || step == 300){
            Log.logD(TAG, "Got a 200/300 msg");
        }

        // These codes end a session, so the DFU flag is cleared and connectCallBack is detached
        // from the shared SoundBarManager. This stops later connection events from this session
        // driving the handler.
        if(step == -1 || step == 100 || step == 200 || step == 300){
            SoundBarServiceNative.getNative(this).setDFUUpdateFlag(false);
            SoundBarServiceNative.getNative(this).getSingletonSoundBarManager().unsetConnectCallback(connectCallBack);
        }

        onProcess(step);
    }
    /**
     * Set from the intent extra. It only changes behaviour when no stored soundbar address exists.
     */
    boolean from_reboot = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without ACTION_UPDATE are ignored. The service still returns the default start
        // mode.
        if(intent == null || intent.getAction() == null || intent.getAction().equals(ACTION_UPDATE) == false){
            return super.onStartCommand(intent, flags, startId);
        }
        SoundBarORM.addSetting(getApplicationContext(), ACTION_UPDATE, "new command");
        SoundBarORM.addSetting(getApplicationContext() , SoundBarORM.dfuBeginUpdate , DateFormat.format("MMM dd, yyyy h:mmaa", new Date()).toString());

        dfuFilePath = intent.getStringExtra(EXTRA_PATH);
        // A missing path or absent file ends the request at once with progress -1 sent to clients.
        // Nothing is copied or connected.
        if(dfuFilePath == null || new File(dfuFilePath).exists() == false){
            //the file is not exist, just return now
            Log.logD(TAG, "dfu file is not exist="+dfuFilePath);
            SoundBarORM.addSetting(getApplicationContext() , SoundBarORM.errorMessage , "dfu file is not exist="+dfuFilePath);
            failUpdateDFU();
            return super.onStartCommand(intent, flags, startId);
        }

        // A fresh request starts at attempt 1, which leaves one retry below TRY_COUNT (2).
        tryTimes = 1;
        from_reboot = intent.getBooleanExtra("from_reboot", false);
        // After a reboot with no saved address, the update proceeds only if reboot_need_scan is
        // exactly "1". Any other value, including null, reports -1 and stops.
        if(from_reboot && SoundBarORM.isEmpty( SoundBarORM.getSettingValue(getApplicationContext(), SoundBarORM.addressName))){
            log("no address found, you have one time to do scan, so just reboot, scan one time");
            String scan = SoundBarORM.getSettingValue(getApplicationContext(), "reboot_need_scan");
            if(scan == null || scan.equals("1") == false){
                log("reboot_need_scan=0 \n no address found, you have one time to do scan, so just reboot, scan one time");
                reportProgressToUpdateService(-1);
                return super.onStartCommand(intent, flags, startId);
            }else{
                // With tryTimes at 100 it is already past TRY_COUNT. onException will then never
                // schedule a retry, and any connection failure is reported as DFU_DISCONNECTED
                // straight away.
                tryTimes = 100;
            }
        }

        beforeDFUUpdateVersionFetch = true;
        String mibar_name = intent.getStringExtra(EXTRA_XIAOMI_SOUNDBAR_NAME);
        if(mibar_name != null && mibar_name.length() > 0){
            SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.Mibar_identify_name, mibar_name);
        }

        String versionName = intent.getStringExtra(EXTRA_XIAOMI_SOUNDBAR_VERSION);

        if(versionName != null && versionName.length() > 0){
            // Only a version name that GaiaHelper.verCode maps to a non-zero code is stored. A
            // name yielding 0 leaves the saved current version unchanged.
            int versionCode = GaiaHelper.verCode(versionName);
            if(versionCode != 0){
                SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuCurrentVersionCode,String.valueOf(versionCode));
                SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuCurrentVersion,String.valueOf(versionName));
            }
        }

        // Looks for the target version next to the firmware file: the first file in the same
        // directory whose name ends in ".ver" becomes the to-be version. Its code is later
        // compared with the saved current code.
        try{

            String version = "";
            File f = new File(dfuFilePath);
            File pathDir = f.getParentFile();
            File[] files = pathDir.listFiles();
            // If the directory can't be listed, the resulting exception is caught below. The
            // update then continues without a target version.
            for(File item:files){
                if(item.getName().endsWith(".ver")){
                    version = item.getName();
                    DfuUpdate.setCurrentUpdateToVersion(version);
                    SoundBarORM.addSetting(this, "to be version" , version);
                    break;
                }
            }

            //after you find the version, if only diff version can be continued to this steps
            int toBeVersionCode = GaiaHelper.verCode(version);
            boolean NeedUseCacheVersionCode = false;

            int currentVerCode = 0;

            if(NeedUseCacheVersionCode && toBeVersionCode != 0){
                SoundBarORM.Settings versionItem = SoundBarORM.getSettingItem(this, SoundBarORM.dfuCurrentVersionCode);
                String currentVersionCode = versionItem.value;
                long curTime = System.currentTimeMillis();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date date = df.parse(versionItem.date);

                if(((curTime -  date.getTime() )/1000 < 1440000) && currentVersionCode != null && currentVersionCode.length() > 0 ){
                    try{
                        currentVerCode = Integer.valueOf(currentVersionCode);
                    }catch(Exception ne){

                    }
                }

                if(toBeVersionCode <= currentVerCode ){
                    log("no need do update currentVerion="+currentVersionCode+" to be Version="+version);
                    boolean force_update = SoundBarORM.getBooleanValue(this, "force_update" , false);
                    if(force_update == false){
                        log("no need to do dfu update currentVersionCode="+currentVersionCode+" to Verion="+version);

                        reportProgressToUpdateService(0);
                        //if no need to update, we also trigger the upload/upgrade action to the client
                        reportProgressToUpdateService(200);
                        reportProgressToUpdateService(300);
                        return super.onStartCommand(intent, flags, startId);
                    }else{
                        log("though no need do update, but force do dfu update ----- currentVersionCode="+currentVersionCode+" to Verion="+version);
                    }
                }
            }

        }catch(Exception ne){
            Log.logD(TAG, "fail to find the version file");
        }


        ///copy the new file to the local path
        copyDFUToLocalPath(dfuFilePath);
        // By this point copyDFUToLocalPath has normally repointed dfuFilePath at the private copy,
        // so the stored path and the path sent to the device are that copy.
        SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuFilePath, dfuFilePath);
        SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfu_update_request_received, "1");

        // Read again here because the update below and the log fan-out depend on these fields.
        // showLog defaults to false for intent-started updates.
        soundbar_version = intent.getStringExtra(EXTRA_XIAOMI_SOUNDBAR_VERSION);
        showLog = intent.getBooleanExtra("showlog" , false);
        updateSoundBarDFU(dfuFilePath);

        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Copies the firmware into the app's files directory as toBeUpdated.dfu in 10 KB chunks,
     * overwriting any earlier copy. Only a fully successful copy repoints dfuFilePath at the copy.
     * On any exception, both streams are closed and dfuFilePath keeps its previous value.
     */
    private void copyDFUToLocalPath(String filePath){
        File sourceFile = new File(filePath);
        String dir = this.getFilesDir().getAbsolutePath() + "/toBeUpdated.dfu";
        File localFile = new File(dir);

        FileOutputStream fOut = null;
        FileInputStream fIn = null;
        try {
            localFile.createNewFile();
            fOut = new FileOutputStream(localFile);

            fIn = new FileInputStream(sourceFile);
            byte [] buffer = new byte[1024 * 10];
            int len = -1;
            // The loop ends when read returns -1 at end of file. A zero-length source produces an
            // empty copy.
            while((len = fIn.read(buffer)) > 0){
                fOut.write(buffer , 0 , len);
            }
            fOut.close();
            fIn.close();
            dfuFilePath = dir;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fOut != null) fOut.close();
                if (fIn != null) fIn.close();
            } catch (Exception ne) {
            }
        }
    }

    /**
     * Runs once the device reports DFU_UPGRADING, marking the local copy as already sent. If the
     * rename fails, the old name stays.
     */
    private void changeLocalDFUFileName(){
        String dir = this.getFilesDir().getAbsolutePath() + "/toBeUpdated.dfu";
        String tobedir = this.getFilesDir().getAbsolutePath() + "/AlreadyUpdated.dfu";
        File localFile = new File(dir);
        localFile.renameTo(new File(tobedir));
    }
    private void failUpdateDFU(){
        this.onProcess(-1);
    }
    private boolean connected = false;
    private String dfuFilePath = "";
    private String soundbar_version = "";

    /**
     * Starts a session: records the path, builds and starts DfuUpdate, then sends progress 0.
     * DfuUpdate is posted before 0 is reported, so clients see 0 after the request is queued.
     */
    private void updateSoundBarDFU(String filePath) {
        dfuFilePath = filePath;
        reportStatus(STATE_DFU_REQUEST_UPDATE);

        sendRequestCommandToGaia(dfuFilePath);
        reportProgressToUpdateService(0);
    }

    /**
     * Raises the DFU flag on the shared native service and wires the new DfuUpdate to report
     * progress to this service and states to dfuHandler. The connection status is sampled once, so
     * DFU_REQUEST either connects first or asks the host directly.
     */
    private void sendRequestCommandToGaia(String dfuFilePath){
        SoundBarServiceNative service = SoundBarServiceNative.getNative(this);
        SoundBarManager s = service.getSingletonSoundBarManager();
        service.setDFUUpdateFlag(true);

        dfuUpdate = new DfuUpdate(this, s , dfuFilePath);
        dfuUpdate.setProgressCallBack(this);
        dfuUpdate.setStateHandler(dfuHandler);
        connected = (s.getConnectStatus() == SoundBarManager.STATUS_CONNECTED);
        dfuHandler.obtainMessage(DfuUpdate.DFU_REQUEST).sendToTarget();
    }
    LegacyBridge mLegacyBridge;
    DfuUpdate dfuUpdate;
    // receives the dfu state messages reported by DfuUpdate
    Handler dfuHandler = new Handler(){
        // Runs on the looper of the thread that built the service. This serialises all state
        // transitions posted by DfuUpdate, connectCallBack and the service itself.
        public void dispatchMessage(Message msg) {
            switch(msg.what){
                case DfuUpdate.DFU_REQUEST:

                    // When not connected, a connection to the stored address is started. Its
                    // success callback posts DFU_REQUEST again after 1000 ms, and with connected
                    // now true that second pass takes the else branch.
                    if(connected == false) {
                        reportStatus(STATE_CONNECTING_TO_DEVICE);
                        SoundBarORM.addSetting(getApplicationContext(), "STATE_CONNECTING_TO_DEVICE", "begin to connect to soundbar");
                        dfuUpdate.connectGaiaDevice(SoundBarORM.getSettingValue(getApplicationContext(), SoundBarORM.addressName), connectCallBack);
                    }else {
                        reportStatus(STATE_DFU_REQUEST_UPDATE);
                        // The host update request is sent 200 ms after the state report rather
                        // than inline.
                        this.postDelayed(new Runnable(){
                            public void run(){
                                SoundBarORM.addSetting(getApplicationContext(), "STATE_DFU_REQUEST_UPDATE", "send command to soundbar");
                                dfuUpdate.requestHostDFUUpdate();
                            }
                        }, 200);


                    }
                    break;

                // Marks the session busy so requestDFUUpdate rejects new requests and a disconnect
                // is treated as a failed update rather than a failed connect.
                case DfuUpdate.DFU_BEGIN:
                    isInProgress = true;
                    reportProgressToUpdateService(0);
                    reportStatus(STATE_DFU_BEGIN_UPDATE);
                    SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuBeginUpdate, "begin to upload data");
                    break;
                case DfuUpdate.DFU_STREAM:
                    //begin to report progress for upload
                    isInProgress = true;
                    break;
                // Upload is complete and the device is installing. Clients get 200, the local copy
                // is renamed, the request-received flag goes back to "0", and a success event with
                // both versions is sent to the data center.
                case DfuUpdate.DFU_UPGRADING:
                {
                    reportStatus(STATE_DFU_UPGRADING);
                    reportProgressToUpdateService(200);
                    SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuEndUpdate, DateFormat.format("MMM dd, yyyy h:mmaa", new Date()).toString());
                    changeLocalDFUFileName();


                    SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfu_update_request_received, "0");
                    isInProgress = true;

                    String  currentVersion = SoundBarORM.getSettingValue(UpdateService.this, SoundBarORM.dfuCurrentVersion);
                    String  toVersion = SoundBarORM.getSettingValue(UpdateService.this, "to be version");
                    iDataCenterORM.getInstance(UpdateService.this).sendDataBack("soundbar_upgrade_suc" , "from: " + currentVersion + " to:"+toVersion);
                    break;
                }
                // The Boolean in msg.obj picks the result: false sends -1 plus a failure event,
                // true sends 100. A null obj sends neither but still logs the finished state and
                // clears isInProgress.
                case DfuUpdate.DFU_UPDATE_FINISHED:
                    if(msg.obj != null){
                        Boolean ret = (Boolean)msg.obj;
                        if(ret == false){
                            reportProgressToUpdateService(-1);

                            String  currentVersion = SoundBarORM.getSettingValue(UpdateService.this, SoundBarORM.dfuCurrentVersion);
                            String  toVersion = SoundBarORM.getSettingValue(UpdateService.this, "to be version");
                            iDataCenterORM.getInstance(UpdateService.this).sendDataBack("soundbar_upgrade_fail" , "from: " + currentVersion + " to:"+toVersion);

                        }else{
                            reportProgressToUpdateService(100);
                        }
                    }
                    reportStatus(STATE_DFU_FINISHED);
                    isInProgress = false;
                    break;
                // Ends the session as a failure. It is reached from connectCallBack once retries
                // are used up or an active transfer drops.
                case DfuUpdate.DFU_DISCONNECTED:
                    isInProgress = false;
                    reportProgressToUpdateService(-1);
                    break;
                // The version lookup is handed to LegacyBridge instead of being handled here.
                case DfuUpdate.DFU_APP_VERSION:
                    mLegacyBridge.requestVersion();
                    break;
                // The device already has this firmware, so clients still get 200 and 300 as if an
                // upgrade completed, and a no-need event goes to the data center.
                case DfuUpdate.DFU_APP_NO_NEED_UPDATE:
                {
                    isInProgress = false;
                    reportProgressToUpdateService(200);
                    reportProgressToUpdateService(300);
                    //if no need to update, we also trigger the upload/upgrade action to the client
                    log("已经是最新固件，无需升级");

                    String  currentVersion = SoundBarORM.getSettingValue(UpdateService.this, SoundBarORM.dfuCurrentVersion);
                    String  toVersion = SoundBarORM.getSettingValue(UpdateService.this, "to be version");
                    iDataCenterORM.getInstance(UpdateService.this).sendDataBack("soundbar_upgrade_noneed" , "from: " + currentVersion + " to:"+toVersion);
                    break;
                }
            }

            // Calling super keeps normal delivery, so Runnables posted through this handler still
            // run.
            super.dispatchMessage(msg);
        }
    };

    boolean beforeDFUUpdateVersionFetch = false;
    boolean isInProgress = false;
    /**
     * Read under the service's monitor, but writers assign isInProgress without it.
     */
    private synchronized boolean isInUpdateProgress(){
        return isInProgress;
    }
    /**
     * Receives link events for DfuUpdate's connection attempts. It is detached by
     * reportProgressToUpdateService when a session ends.
     */
    ConnectCallback connectCallBack = new ConnectCallback(){
        public void connected(){
            connected = true;
            log("connected");
            SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.connectedSoundBar, "connected to soundbar");
            // The 1000 ms delay lets the fresh link settle before DFU_REQUEST runs again, now on
            // the connected branch.
            dfuHandler.sendMessageDelayed(dfuHandler.obtainMessage(DfuUpdate.DFU_REQUEST), 1000);
        }
        // A drop during a transfer always fails the session. A drop before the transfer started
        // fails it only once tryTimes has reached TRY_COUNT; otherwise it just resets state and
        // waits.
        public void disConnected(){
            connected = false;

            if(isInUpdateProgress()){
                log("you have connected once, and fail, so just fail");
                //has connect once before , and but it is failed so you just fails.
                isInProgress = false;
                SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.disConnectedSoundBar, "disconnected to soundbar");
                dfuHandler.obtainMessage(DfuUpdate.DFU_DISCONNECTED).sendToTarget();
            }else{
                isInProgress = false;
                log("fail to connect Gaia, restart sound bar service");
                if(tryTimes >= TRY_COUNT) {
                    SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.disConnectedSoundBar, "disconnected to soundbar");
                    dfuHandler.obtainMessage(DfuUpdate.DFU_DISCONNECTED).sendToTarget();
                }
            }


        }

        public void connectException(Exception ne){
            super.connectException(ne);
            log("connectException ="+ne);

            // Example: on the first attempt tryTimes is 1, so the exception is only logged. On
            // attempt 2, or 100 after a reboot scan, it sends a connect-fail report and
            // DFU_DISCONNECTED.
            if(tryTimes >= TRY_COUNT) {
                iDataAPI.reportSend(UpdateService.this, "com.xiaomi.mitv.soundbarapp", "YOUR_IDATA_APP_KEY", "soundbar_upgrade_connect_fail",
                        DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()).toString());

                dfuHandler.obtainMessage(DfuUpdate.DFU_DISCONNECTED).sendToTarget();
            }
        }

        // Example: at tryTimes 1 it becomes 2 and updateSoundBarDFU reruns with the same path
        // after 1500 ms. A second exception finds 2 not below 2 and posts DFU_DISCONNECTED.
        public void onException(String method , String msg){
            log("onException="+method+" message="+msg);
            isInProgress = false;
            if(tryTimes < TRY_COUNT){
                tryTimes ++;
                log("another chance to do update");

                new Handler().postDelayed(new Runnable(){
                    public void run(){
                        updateSoundBarDFU(dfuFilePath);
                    }
                } , 1500);
            }else{
                dfuHandler.obtainMessage(DfuUpdate.DFU_DISCONNECTED).sendToTarget();
            }
        }
    };

    /**
     * Internal step values used only by reportStatus for logging. They are never sent to clients
     * as progress codes.
     */
    final int STATE_SEARCH_SOUNDBAR = 0;
    final int STATE_XIAOMI_SOUNDBAR_FOUNDED = 1;
    final int STATE_CONNECTING_TO_DEVICE = 10;
    final int STATE_CONNECTED_TO_DEVICE = 11;
    final int STATE_DFU_REQUEST_UPDATE = 12;
    final int STATE_DFU_BEGIN_UPDATE = 13;
    final int STATE_DFU_UPLOADING = 14;
    final int STATE_DFU_UPGRADING = 15;
    final int STATE_DFU_FINISHED = 16;

    /**
     * Turns a state into a log line, which log() also forwards to every tracker, except
     * STATE_DFU_UPLOADING, which is logged locally only. Unknown values are ignored.
     */
    private void reportStatus(int state) {
        switch(state) {
            case STATE_SEARCH_SOUNDBAR:
                log("STATE_SEARCH_SOUNDBAR");
                break;
            case STATE_XIAOMI_SOUNDBAR_FOUNDED:
                log("STATE_XIAOMI_SOUNDBAR_FOUNDED");
                break;
            case STATE_CONNECTING_TO_DEVICE:
                log("STATE_CONNECTING_TO_DEVICE");
                break;
            case STATE_CONNECTED_TO_DEVICE:
                log("STATE_CONNECTED_TO_DEVICE");
                break;
            case STATE_DFU_REQUEST_UPDATE:
                log("STATE_DFU_REQUEST_UPDATE");
                break;
            case STATE_DFU_BEGIN_UPDATE:
                log("STATE_DFU_BEGIN_UPDATE");
                break;
            case STATE_DFU_UPLOADING:
                log("STATE_DFU_UPLOADING" , false);
                break;
            case STATE_DFU_UPGRADING:
                log("STATE_DFU_UPGRADING");
                break;
            case STATE_DFU_FINISHED:
                log("STATE_DFU_FINISHED");
                break;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same IDFUUpdate stub.
        return mBind;
    }

    /**
     * Stops the handler thread and drops all registered trackers. The map is static, so clearing
     * it matters if the process outlives this instance.
     */
    @Override
    public void onDestroy(){
        log("onDestroy");
        try {
            ht.quit();
            synchronized (stateTrackMap){
                stateTrackMap.clear();
            }
        }catch(Exception ne){
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Shared by the binder thread pool and the handler thread, so every access goes through
     * synchronized (stateTrackMap). One tracker per pid: a second registration from the same
     * process replaces the first.
     */
    static HashMap<Integer , ISoundBarStateTracker>  stateTrackMap = new HashMap<Integer , ISoundBarStateTracker>();

    IBinder mBind = new IDFUUpdate.Stub(){
        @Override
        public void registerStateTracker(ISoundBarStateTracker stateTrack) throws RemoteException {
            // Binder.getCallingPid is read here on the incoming call and captured as final,
            // because it isn't valid later inside binderDied.
            IBinder caller = stateTrack.asBinder();
            final int pid = Binder.getCallingPid();

            // If the client process dies, its entry is removed by pid without it having to call
            // unRegisterStateTracker.
            caller.linkToDeath(new IBinder.DeathRecipient() {

                public void binderDied() {
                    synchronized (stateTrackMap){
                        stateTrackMap.remove(pid);
                    }
                }
            }, 0);
            synchronized (stateTrackMap){
                stateTrackMap.put(pid, stateTrack);
            }
        }

        @Override
        public void requestDFUUpdate(String filepath , String version,  boolean _showLog) throws RemoteException {
            // Only one session at a time: while a transfer is marked in progress, the call returns
            // silently with no error to the caller.
            if(isInUpdateProgress()){
                log("in updating DFU, please wait! this is from test");
                return;
            }
            beforeDFUUpdateVersionFetch = true;
            showLog = _showLog;
            soundbar_version = version;
            from_reboot = false;

            // An empty version argument falls back to the first ".ver" file beside the firmware.
            // Otherwise the argument itself becomes the to-be version.
            if(soundbar_version == null || soundbar_version.length() == 0){
                try{
                    String gitversion = "";
                    File pathDir = new File(new File(filepath).getParent());
                    File[] files = pathDir.listFiles();
                    for(File item:files){
                        if(item.getName().endsWith(".ver")){
                            gitversion = item.getName();
                            DfuUpdate.setCurrentUpdateToVersion(gitversion);
                            SoundBarORM.addSetting(UpdateService.this, "to be version" , gitversion);
                            break;
                        }
                    }
                }catch(Exception ne){
                    //the version file is not found, so just print the log
                    Log.logD(TAG, "fail to find the version file");
                }
            }else{
                DfuUpdate.setCurrentUpdateToVersion(soundbar_version);

                SoundBarORM.addSetting(UpdateService.this, "to be version" , soundbar_version);
            }
            // Same reset as the intent path, and from_reboot was cleared above, so binder requests
            // always get exactly one retry.
            tryTimes = 1;

            copyDFUToLocalPath(filepath);
            SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfuFilePath, dfuFilePath);
            SoundBarORM.addSetting(getApplicationContext(), SoundBarORM.dfu_update_request_received, "1");
            // Unlike the intent path, this passes the caller's original path, which replaces the
            // copied path in dfuFilePath before DfuUpdate is built.
            updateSoundBarDFU(filepath);
        }

        @Override
        public void unRegisterStateTracker() throws RemoteException {
            // Removes whatever tracker is registered for the calling process. Nothing happens if
            // there is none.
            int pid = Binder.getCallingPid();
            synchronized (stateTrackMap){
                stateTrackMap.remove(pid);
            }
        }
    };


    /**
     * Called by DfuUpdate as the progress callback and by reportProgressToUpdateService. It sends
     * the step to every tracker while holding the map lock; a RemoteException from one client is
     * printed and the rest still receive it.
     */
    public void onProcess(int step){
        if(showLog) {
            log("progress =" + step);
        }
        synchronized (stateTrackMap){
            Set<Integer> keys = stateTrackMap.keySet();
            Iterator<Integer> its = keys.iterator();
            // log() locks stateTrackMap again, which works because Java monitors are reentrant on
            // the same thread.
            log("stateTracker size: " + keys.size());
            while(its.hasNext()){
                Integer key = its.next();
                ISoundBarStateTracker st = stateTrackMap.get(key);
                try {
                    st.onProgress(step);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void log(String message){
        log(message, true);
    }

    public void logClient(String msg) {
        log(msg, false);
    }

    /**
     * Always writes to the local log. Only when showtoClient is true does it also send the text to
     * every tracker, so logClient stays local despite its name.
     */
    private void log(String message, boolean showtoClient) {
        Log.logD(TAG, message);
        if(showtoClient) {
            // delivery log to client
            synchronized (stateTrackMap){
                Set<Integer> keys = stateTrackMap.keySet();
                Iterator<Integer> its = keys.iterator();
                while(its.hasNext()) {
                    Integer key = its.next();
                    ISoundBarStateTracker st = stateTrackMap.get(key);
                    try {
                        st.log(message);
                    }catch(RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The pid string must be decimal: a non-numeric value makes Integer.valueOf throw
     * NumberFormatException, and an unknown pid returns null.
     */
    @Override
    public ISoundBarStateTracker getSoundBarStateTracker(String pid) {
        synchronized (stateTrackMap){
            return stateTrackMap.get(Integer.valueOf(pid));
        }
    }



    /**
     * the following methods tell the client whenever it connects/disconnects,
     * deviceFound is not needed for the MIBAR
     */
    public void deviceFound(boolean got){
    }
    /**
     * Forwards a connect event only to trackers whose binder is still alive, so dead clients are
     * skipped without a RemoteException.
     */
    public void connected(){
        synchronized (stateTrackMap){
            Set<Integer> keys = stateTrackMap.keySet();
            Iterator<Integer> its = keys.iterator();
            while(its.hasNext()){
                Integer key = its.next();
                ISoundBarStateTracker st = stateTrackMap.get(key);
                try {
                    if(st.asBinder() != null && st.asBinder().isBinderAlive()){
                        st.connected();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Same alive-binder filter as connected(). Entries for dead clients stay in the map until
     * their death recipient removes them.
     */
    public void disConnected(){
        synchronized (stateTrackMap){
            Set<Integer> keys = stateTrackMap.keySet();
            Iterator<Integer> its = keys.iterator();
            while(its.hasNext()){
                Integer key = its.next();
                ISoundBarStateTracker st = stateTrackMap.get(key);
                try {
                    if(st.asBinder() != null && st.asBinder().isBinderAlive()){
                        st.disConnected();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
