/*
 * Drives a firmware update of a soundbar over a shared SoundBarManager by implementing its DFU
 * callbacks. The constructor enables DFU and registers this object. requestHostDFUUpdate sends the
 * DFU request command, and dfuClientRequest reads the device version from a 13-byte payload,
 * compares it with updateToVersion and picks the chunk size. startDfu opens the image, computes
 * its CRC and chunk count and calls dfuBegin. The device then reports stages through setDfuState:
 * state 0 sends the first chunk, and each anotherChunkDone sends the next until the stream ends.
 * Progress goes to the UpdateProgress callback, and stage changes are posted to the handler from
 * setStateHandler, which must be set first since most posts do not check it for null.
 */
package com.xiaomi.mitv.soundbar;

import android.content.Context;
import android.os.Handler;

import com.csr.gaia.android.library.gaia.Gaia;
import com.xiaomi.mitv.idata.util.iDataCenterORM;
import com.xiaomi.mitv.soundbar.callback.ConnectCallback;
import com.xiaomi.mitv.soundbar.callback.DFUUpdateCallback;
import com.xiaomi.mitv.soundbar.callback.LogCallback;
import com.xiaomi.mitv.soundbar.callback.UpdateProgress;
import com.xiaomi.mitv.soundbar.gaia.DfuCrc;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.protocol.ByteUtil;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;
import com.xiaomi.mitv.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuUpdate implements DFUUpdateCallback {
    
    /**
     * Base chunk size in bytes. The real chunk is this times window_factor, doubled for versions
     * 1.0.9 and 3.0.0, and the chunk count follows the real chunk.
     */
    private static final int CHUNK_SIZE = 120;
    private String TAG = "DfuUpdate";
    private Context mContext;
    private LogCallback logCallback;
    /**
     * Writes to the optional LogCallback and always to the debug log.
     */
    private void log(String message) {
        if (logCallback != null) {
            logCallback.log(message);
        }
        Log.logD(TAG, message);
    }
    /**
     * Shared by all instances. chunk is sized from it when an instance is created, and startDfu
     * counts chunks by that size, so set it before constructing.
     */
    private static int window_factor = 1;
    public static void setWindowFactor(int winFactor){
        window_factor = winFactor;
    }

    private String dfuFilePath;
    /**
     * If the passed context implements LogCallback, it receives both this object's log lines and
     * the manager's; mContext keeps the application context rather than the passed one.
     */
    public DfuUpdate(Context con, SoundBarManager singletonSm, String filepath){
        dfuFilePath = filepath;
        mContext = con.getApplicationContext();
        sm = singletonSm;
        if(con instanceof LogCallback) { 
            sm.setLogCallback((LogCallback)con);
            logCallback = (LogCallback)con;
        }
        sm.enableDFU(true);
        sm.setDfuUpdateCallback(this);
    }
    /**
     * Static, so the target set here applies to every instance until changed; a null or empty
     * value skips the version comparison in dfuClientRequest.
     */
    static String updateToVersion ;
    public static void setCurrentUpdateToVersion(String ver){
        updateToVersion = ver;
    }
    @Override
    public void dfuClientRequest(byte[] payload) {
        // Only a 13-byte payload is parsed; other lengths are just logged.
        if ( payload.length == 13) {
            try {
                // Bytes 7 and 8 form a big-endian 16-bit code, so 0x01 and 0x02 give 0x0102, which
                // is 258.
                int dfuVer = ((payload[7] & 0xFF) << 8) | ((payload[8] & 0xFF) << 0);
                String verStr = GaiaHelper.verStr(dfuVer).toString();
                if("1.0.9".equalsIgnoreCase(verStr) || "3.0.0".equalsIgnoreCase(verStr)){
                    // This replaces chunk, so it must happen before startDfu derives chunks_total
                    // from chunk.length; with window_factor 1 the chunk becomes 240 bytes.
                    chunk = new byte[ 2*CHUNK_SIZE*window_factor];
                    log("use 240 chunk size for 1.0.9 or 3.0.0!");
                } else {
                    log("use 120 chunk size!");
                }

                log("current versionCode="+dfuVer+" version string="+verStr );
                if(updateToVersion != null && updateToVersion.length()>0){
                    int currentVersion = GaiaHelper.verCode(verStr);
                    int toVersion = GaiaHelper.verCode(updateToVersion);
                    // Stores the current version so that the failure and upgrade stages in
                    // setDfuState can read it back later.
                    SoundBarORM.addSetting(mContext, SoundBarORM.dfuCurrentVersionCode, String.valueOf(currentVersion));
                    SoundBarORM.addSetting(mContext, SoundBarORM.dfuCurrentVersion, String.valueOf(verStr));
                    boolean force_update = SoundBarORM.getBooleanValue(mContext, "force_update", false);
                    // Only a newer target or the force_update setting takes this branch; otherwise
                    // a no_need_do_dfu_update flag is stored and the handler is told.
                    if(force_update || toVersion > currentVersion){
                        log("though no need do update, but force do dfu update \n current version="+verStr+" toversion="+updateToVersion );
                    }else{
                        log("no need to do dfu update current version="+verStr+" toversion="+updateToVersion );
                        SoundBarORM.addSetting(mContext, "no_need_do_dfu_update", "1");
                        mStateHandler.obtainMessage(DFU_APP_NO_NEED_UPDATE).sendToTarget();
                    }
                }
            }catch(Exception ne) {
                // Parsing and settings errors end here and are only logged.
                log("why coming here, please check"+ne.getMessage());
            }
        }else{
            log("client dfu request returned from HOST feedback = "+payload.length);
        }
    }

    
    private SoundBarManager sm;
    /**
     * Routes the manager's connect results to the given callback, replacing any earlier one.
     */
    public void connectGaiaDevice(String address, ConnectCallback connectCallBack) {
        sm.setConnectCallback(connectCallBack);
        sm.connectDevice(address);
    }
    
    public void requestHostDFUUpdate(){
        sm.sendCsrCommand(Gaia.COMMAND_DFU_REQUEST);
    }
    
    private File mDfuFile = null;
    private long mCrc;
    private InputStream dfu_stream;
    /**
     * Streams the image from disk; if opening fails, mDfuFile is reset to null so startDfu stops
     * with a log message.
     */
    public void chooseDfuFile(String _dfuFilePth) {
        mDfuFile = new File(_dfuFilePth);
        try{
            dfu_stream = new FileInputStream(mDfuFile);
        }catch(Exception e ){
            e.printStackTrace();
            mDfuFile = null;
            return;
        }
        handleDfuFileSelected(mDfuFile);
    }
    /**
     * Loads the whole file into memory and streams from that array; the CRC is computed over the
     * same bytes.
     */
    public void chooseDfuInMemory(String _dfuFilePth) {
        mDfuFile = new File(_dfuFilePth);
        try{
            int len = (int)mDfuFile.length();
            byte [] data = new byte[len];
            FileInputStream tmpIS = new FileInputStream(mDfuFile);
            tmpIS.read(data, 0, len);
            tmpIS.close();
            dfu_stream = new ByteArrayInputStream(data);
            handleDfuInMemorySelected(data);
        }catch(Exception e ){
            e.printStackTrace();
            mDfuFile = null;
        }
    }
    byte[] chunk = new byte[CHUNK_SIZE*window_factor];
    /**
     * Sends up to chunk.length bytes per call; when read reports end of stream it calls finishData
     * and closes the stream, and errors are printed without sending anything.
     */
    protected void hurl() {
        try {
            int length = dfu_stream.read(chunk);
            if (length > 0) {
                sm.sendRaw(chunk, length);
            }else{
                //data stream finished.
                finishData();
                dfu_stream.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    void handleDfuInMemorySelected(byte[] dfuFile) {
        try {
            mCrc = DfuCrc.fileCrc(dfuFile);
        } catch (IOException e) {
            mCrc = 0x0000;
        }
        // A CRC of zero doubles as the failure marker and is left unswapped; otherwise 0x12345678
        // becomes 0x56781234.
        if (mCrc == 0x0000) {
            Log.logE(TAG, "Failed to calculate CRC on file.");
        } else {
            // swap the two 16-bit halves of the CRC
            mCrc = (mCrc & 0x0000FFFFL) << 16 | (mCrc & 0xFFFF0000L) >> 16;
        }
    }
    
    
    void handleDfuFileSelected(File dfuFile) {
        //Upgrade file
        try {
            mCrc = DfuCrc.fileCrc(dfuFile);
        } catch (IOException e) {
            mCrc = 0x0000;
        }
        // Same CRC handling as the in-memory path, here reading the file from disk.
        if (mCrc == 0x0000) {
            Log.logE(TAG, "Failed to calculate CRC on file.");
        } else {
            // swap the two 16-bit halves of the CRC
            mCrc = (mCrc & 0x0000FFFFL) << 16 | (mCrc & 0xFFFF0000L) >> 16;
        }
    }
    /**
     * Static and starting at -1, so the first percentage, even 0, is reported; it is shared by all
     * instances and startDfu does not reset it.
     */
    static int pre_progress = -1;
    long dataTransferTime = 0;
    @Override
    public void anotherChunkDone() {
        // After failUpdate, later chunk acknowledgements are ignored, so nothing is read from the
        // closed stream.
        if(dfu_end ) return;
        if(chunks_done == 0) {
            dataTransferTime = 0;
        }
            
        long pre_time = System.currentTimeMillis();
        // The counter advances before the next chunk goes out, so it counts acknowledged chunks;
        // the first chunk was sent from setDfuState state 0.
        chunks_done++;
        hurl();
        long post_time = System.currentTimeMillis();
        dataTransferTime += (post_time - pre_time);
        // Truncated percentage: with 9 chunks in total, 3 done gives 33, and the last
        // acknowledgement gives 100.
        int step = (int)(100.0 * (1.0*chunks_done)/(chunks_total));
        Log.logD(TAG, "240 time ="+(post_time - pre_time)+" total = "+dataTransferTime);
        mStateHandler.obtainMessage(DFU_STREAM).sendToTarget();
        long progressStart = System.currentTimeMillis();
        // With 1000 chunks about ten acknowledgements share each percent, and only the first of
        // them reaches the callback.
        if(pre_progress != step){
            pre_progress = step;
            //limit progress update
            progress(pre_progress);
            Log.logD(TAG, "time 2="+(System.currentTimeMillis()-progressStart));
        }
    }
    
    /**
     * Message codes posted to mStateHandler; DFU_UPDATE_FINISHED carries Boolean false as its obj
     * when the update fails.
     */
    public static final int DFU_REQUEST = 100;
    public static final int DFU_BEGIN = 1;
    public static final int DFU_STREAM = 2;
    public static final int DFU_STREAM_FINISHED = 3;
    public static final int DFU_VERIFYING = 33;
    public static final int DFU_UPGRADING = 4;
    public static final int DFU_UPDATE_FINISHED = 5;
    public static final int DFU_DISCONNECTED = 6;
    public static final int DFU_MODULE_ID = 7;
    public static final int DFU_APP_VERSION = 8;
    public static final int DFU_APP_NO_NEED_UPDATE = 9;
    
    @Override
    public void setDfuState(byte dfu_state, byte[] payload) {
        // Device stages: 0 download starts, 1 download failure, 2 verifying, 3 verification
        // failure, 4 upgrading; any other value is only logged.
        switch (dfu_state) {
            case 0:
                log("DFU download starting");
                mStateHandler.obtainMessage(DFU_BEGIN).sendToTarget();
                progress(0);
                // Sends the first chunk; each later one is sent from anotherChunkDone.
                hurl();
                break;
            case 1: {
                log("DFU: download failure");
                String currentVersion = SoundBarORM.getSettingValue(mContext, SoundBarORM.dfuCurrentVersion);
                String toVersion = SoundBarORM.getSettingValue(mContext, "to be version");
                // The failure report holds the current and target versions read from settings,
                // plus the payload as converted by ByteUtil.bytes2String.
                String info= "from: " + currentVersion + " to:" + toVersion  + ", detail: " + ByteUtil.bytes2String(payload, 0);
                iDataCenterORM.getInstance(mContext).sendDataBack("soundbar_upgrade_fail_download", info);
                failUpdate(error_down_fail);
            }
                break;
            case 2:
                log("DFU: verifying image");
                mStateHandler.obtainMessage(DFU_VERIFYING).sendToTarget();
                break;
            case 3: {
                log("DFU: image verification failure");
                String currentVersion = SoundBarORM.getSettingValue(mContext, SoundBarORM.dfuCurrentVersion);
                String toVersion = SoundBarORM.getSettingValue(mContext, "to be version");
                iDataCenterORM.getInstance(mContext).sendDataBack("soundbar_upgrade_fail_verify", "from: " + currentVersion + " to:" + toVersion);
                failUpdate(error_verification_fail);
            }
                break;
            case 4: {
                log("DFU: upgrade in progress");
                String currentVersion = SoundBarORM.getSettingValue(mContext, SoundBarORM.dfuCurrentVersion);
                // The version before upgrading is saved as the previous version, and the manager's
                // DFU reconnect flag is set.
                SoundBarORM.addSetting(mContext, SoundBarORM.dfuPreVersion,currentVersion);
                mStateHandler.obtainMessage(DFU_UPGRADING).sendToTarget();
                sm.setDfuReconnect(true);
            }
                break;
            default:
                log("DFU state "+dfu_state);
                break;
        }
    }

    @Override
    public void event(String s) {
    }
    
    @Override
    public void startDfu() {
        // The image is chosen only while mDfuFile is null, so a failed choice is retried on the
        // next call; any non-empty memory_mode setting selects the in-memory path.
        if (mDfuFile  == null) {//first try
            log("choose right dfu file="+dfuFilePath);
            String memory_mode = SoundBarORM.getSettingValue(mContext, "memory_mode");
            if( !SoundBarORM.isEmpty(memory_mode)){// in memory dfu
                log("memory_mode == true");
                chooseDfuInMemory(dfuFilePath);
            } else {
                log("memory_mode == false");
                chooseDfuFile(dfuFilePath);
            }
        }
        if (mDfuFile  == null) {
            log("please choose right dfu file");
            return;
        }
        // The file length is cast to int and passed to dfuBegin together with the CRC, also as an
        // int.
        int size = (int)mDfuFile.length();
        // Ceiling division by the chunk in use: a 1000-byte file in 120-byte chunks gives
        // (1000+119)/120 = 9 chunks.
        chunks_total = (size + chunk.length -1 ) / chunk.length;
        chunks_done = 0;
        log("call startDfu chunks_total="+chunks_total+" size="+size);
        try {
            // DFU_BEGIN is posted here and again when the device reports state 0.
            mStateHandler.obtainMessage(DFU_BEGIN).sendToTarget();
            sm.dfuBegin(size, (int)mCrc);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int chunks_done = 0;
    private int chunks_total = 0;
    private boolean dfu_end = false;
    @Override
    public void finishData() {
        mStateHandler.obtainMessage(DFU_STREAM_FINISHED).sendToTarget();
    }

    private UpdateProgress _updateProcessCB;
    @Override
    public void progress(int process) {
        // Progress is dropped when no callback has been set.
        if(_updateProcessCB != null) {
            _updateProcessCB.onProcess(process);
        }
    }
    
    @Override
    public void failUpdate(int errorType){
        // Marks the update as ended before closing the stream, so anotherChunkDone stops sending;
        // close errors, including a stream that was never opened, are swallowed.
        dfu_end = true;
        try {
            dfu_stream.close();
        } catch (Exception e) {
        }
        mStateHandler.obtainMessage(DFU_UPDATE_FINISHED, false).sendToTarget();
    }

    public void setProgressCallBack(UpdateProgress up ) {
        _updateProcessCB = up;
    }

    Handler mStateHandler;
    public void setStateHandler(Handler dfuHandler){
        mStateHandler = dfuHandler;
    }

    @Override
    public void afterUpdateToFetchNewVersion() {
        // The only post in this class that checks for a missing handler.
        if(mStateHandler != null){
            mStateHandler.obtainMessage(DFU_APP_VERSION).sendToTarget();
        }
    }

    @Override
    public void versionFetchCallBack(String version) {
        log("Version = "+version);
    }
}
