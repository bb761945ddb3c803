/*
 * Polls ServiceManager for the binder registered as "TvService", up to 20 tries 100 ms apart, and
 * returns it wrapped as ITvService. It returns null once the tries run out, and the calling thread
 * blocks while it waits.
 */
package com.xiaomi.mitv.middleware.util;

import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.mitv.middleware.ITvService;

/*
 * Uses the hidden ServiceManager API directly, please use this carefully. 
 */
public class TvUtils {
	public static final String TvService = "TvService";
	private static final String TAG = "TvUtils";

	public static ITvService checkService() {
		int tryMax = 20;
		int tryCnt = 0;
		IBinder b = null;

		while (tryCnt < tryMax){
			if (b != null)
				break;

			b = ServiceManager.getService(TvService);
			if (b != null)
				break;

			Log.v(TAG, "[" +tryCnt+ "/" +tryMax+ "]Wait "+TvService+" ready ...");
			tryCnt++;
			// Sleeps after every failed lookup, including the last one, so total failure takes
			// about 20 × 100 ms = 2 s.
			SystemClock.sleep(100);
		}

		if (b == null){
			Log.e(TAG, "NO " +TvService+ " avaiable!");
			return null;
		}

		return ITvService.Stub.asInterface(b);
	}
}
