/*
 * Runs a background hub that finds client content providers, asks each one to produce data by
 * querying its URIs, and uploads the locally stored data, feedback, diagnosis, counter and
 * configuration rows as JSON over HTTP. A one-shot AlarmManager alarm starts iDataCenterService
 * with DATA_COLLECTION_ACTION, and alarmDataCollectComing queues staggered messages on mHandler
 * that dispatch to the trigger and upload methods. Database reads and HTTP setup run as Runnables
 * posted to the iDataCenterORM instance, so they stay off mHandler's thread. Content observers on
 * the data, feedback and diagnosis URIs start an upload as soon as rows change. onStart must run
 * first because it sets orm, mContext and the server URLs that every other path reads.
 */
package com.xiaomi.mitv.idata.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mitv.idata.util.DeviceHelper;
import com.xiaomi.mitv.idata.util.Utils;
import com.xiaomi.mitv.idata.util.iDataAPI;
import com.xiaomi.mitv.idata.util.iDataCenterORM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URL fields and the two mode flags are static, so calling onStart on any instance changes
 * them for every instance.
 */
public class iDataCenterManager {
	/**
	 * Action set on the service Intent built in getDataCollectionSyncPendingIntent, so alarm
	 * starts carry this action.
	 */
	public final static String DATA_COLLECTION_ACTION ="com.xiaomi.mitv.idata.server.INTENT_DATA_COLLECTION"; 
	private static String TAG = "iDataCenterManager";
	/**
	 * Key is "package:authority" and value is the authority, so two matching providers in one
	 * package stay separate; scanProvider rebuilds it and both trigger methods iterate it.
	 */
	HashMap<String, String> clients = new HashMap<String, String>(); 
	iDataCenterORM orm;
	/**
	 * Read from stored settings in onStart; when true, rescheduleDataCollection always uses a
	 * two-minute delay.
	 */
	static boolean TEST_LOOP = false;
	/**
	 * When false, onStart schedules no alarm, so collection then starts only through the observers
	 * or the public entry points.
	 */
	static boolean USER_ACTION_MODE = true;
	
	/**
	 * Rebuilds clients from the installed providers; it clears first so providers that have since
	 * disappeared drop out.
	 */
	public void scanProvider(Context context)
	{
		clients.clear();
		
		PackageManager pm = context.getPackageManager();	
		// A null process name returns providers of every process. The uid argument only applies
		// when a process name is given. GET_META_DATA fills in the metaData that the match below
		// reads.
		List<ProviderInfo> pp  = pm.queryContentProviders(null, 0, PackageManager.GET_META_DATA);
		for (ProviderInfo item:pp)
		{		
			// A provider matches if its class is one of the two known client classes
			// (case-insensitive) or if its meta-data has the key "idata_meta", whatever its class.
			if ("com.xiaomi.mitv.idata.client.app.iDataProvider".equalsIgnoreCase(item.name) 
					|| (item.metaData != null && item.metaData.containsKey("idata_meta"))
					|| "com.xiaomi.mitv.idata.client.am.iDataProvider".equalsIgnoreCase(item.name)
					)
			{
				Log.d(TAG,"find one app="+item);
				// For example package "p.q" with authority "p.q.data" is stored as "p.q:p.q.data"
				// mapped to "p.q.data".
				clients.put(item.packageName+":"+item.authority, item.authority);
			}
		}			
	}
	
	/**
	 * Order matters: orm and mContext are set before the scan, the URLs and the alarm, and the
	 * observers are registered last so an early change already uploads to the configured URLs.
	 */
	public void onStart(Context context)
	{
		orm = iDataCenterORM.getInstance(context); 
		TEST_LOOP = iDataCenterORM.getBooleanValue(context,"TEST_LOOP",false);
		mContext = context.getApplicationContext();
		// The return value is dropped; setHttpHeader reads the static DeviceHelper.UserAgent
		// instead of calling this again.
		DeviceHelper.getUserAgent(context);
		
		scanProvider(mContext);
		
		// Each stored setting overrides the URL; the fallbacks match the static initial values
		// further down.
		iDataCenterManager.serverURL = iDataCenterORM.getStringValue(mContext, "server_url", "https://data.example/api/egg/1");
		iDataCenterManager.serverFeedBackURL = iDataCenterORM.getStringValue(mContext, "server_feedback_url", "https://data.example/api/feedback/1");
		iDataCenterManager.serverDiagnosisURL = iDataCenterORM.getStringValue(mContext, "server_diagnosis_url", "https://data.example/api/egg/1");
		iDataCenterManager.serverConfigurationURL = iDataCenterORM.getStringValue(mContext, "server_configuration_url", "https://data.example/api/config/1");
		iDataCenterManager.serverCounterURL = iDataCenterORM.getStringValue(mContext, "server_count_url", "https://data.example/api/status/counter/1");
		USER_ACTION_MODE = iDataCenterORM.getBooleanValue(context,"USER_ACTION_MODE",true);
		if (USER_ACTION_MODE)
		{
			// Not forced, so the delay comes from the time since the last collection.
			rescheduleDataCollection(false);
		}
		// notifyForDescendants is true, so a change to any URI under each base URI also fires the
		// observer.
		context.getContentResolver().registerContentObserver(iDataAPI.DATA_CONTENT_URI, true, mObserver);	
		context.getContentResolver().registerContentObserver(iDataAPI.FEEDBACK_CONTENT_URI, true, mFeedBackObserver);	
		context.getContentResolver().registerContentObserver(iDataAPI.DIAGNOSIS_CONTENT_URI, true, mDiagnosisObserver);		
	}
	
	/**
	 * The Handler is built during field initialisation and binds to the constructing thread's
	 * Looper, so onChange runs on that thread.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "new data collection is coming");
			UploadDataToServer();
		}
	};
	
	private ContentObserver mFeedBackObserver = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "new feedback collection is coming");
			UploadFeedBackToServer();
		}
	};	
	
	private ContentObserver mDiagnosisObserver = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "new diagnosis is coming");
			UploadDiagnosisToServer();
		}
	};
	
	/**
	 * Each unregister sits in its own try so an exception from one does not skip the others.
	 */
	public void onStop()
	{		
		cancelDataCollectionSyncAlarm();
		try
		{
			mContext.getContentResolver().unregisterContentObserver(mObserver);
		}
		catch(Exception ne)
		{
		}
		
		try
		{
			mContext.getContentResolver().unregisterContentObserver(mFeedBackObserver);
		}
		catch(Exception ne)
		{
		}
		
		try
		{
			mContext.getContentResolver().unregisterContentObserver(mDiagnosisObserver);
		}
		catch(Exception ne)
		{
		}
	}	
	
	/**
	 * Milliseconds; the delay arithmetic below works in milliseconds.
	 */
	final int A_MINUTE = 1000 * 60;
	final int A_SECOND = 1000;
	/**
	 * Exponent of the retry back-off in rescheduleDataCollection, capped there at 10 doublings.
	 */
	int nErrorCount= 0; 
	/**
	 * Picks the next alarm time from the stored last collection time and interval, then sets the
	 * alarm on mHandler's thread.
	 */
	private void rescheduleDataCollection(boolean force)
	{
		Log.d(TAG,"rescheduleDataCollection="+force);
		long current_time = System.currentTimeMillis();   
		long last_sync_time = orm.getLastDataCollectionTime();
		long donespan= current_time - last_sync_time;
				
		// Time left until the interval ends; for example a 5-minute interval with the last run 2
		// minutes ago gives 3 minutes.
		long left_time = orm.getDataCollectionInterval(5) * A_MINUTE + last_sync_time - current_time;
		 
		long nexttime;

		// donespan < 0 means the stored time is in the future (clock moved back); left_time <= 0
		// means the interval is already over.
		if (donespan < 0 || left_time <= 0) //error 
		{
			long waitRatio=1;
			//error waiting at begin
			for(int i=0; i <  nErrorCount && i < 10; ++i)
			{
				waitRatio *= 2;
			}
			// Waits 20 s times 2^min(nErrorCount, 10): 20 s at zero errors, 160 s at three, at
			// most 20480 s.
			nexttime = current_time  + A_SECOND * 20 * waitRatio;
		}
		else
		{
			nexttime = current_time + left_time;
		}
		// force and then TEST_LOOP override the result in turn, so TEST_LOOP wins when both are
		// set.
		if (force)
		{
			nexttime = current_time + A_SECOND * 20;
		}
		if (TEST_LOOP)
		{
			nexttime = current_time + A_MINUTE * 2;
		}
		
		final long finaltime = nexttime;
		Log.d(TAG,"will launch data collection sync after seconds="+(finaltime-current_time)/1000);
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "rescheduleDataCollection, finaltime: " +finaltime);
				resetDataCollectionSyncAlarm(finaltime);
			}
		});
	}
	
	/**
	 * Queues one round of work and reschedules the alarm; the alarm is one-shot, so without the
	 * reset at the end no further alarm would fire.
	 */
	public void alarmDataCollectComing( boolean immediately)
	{
		Log.d(TAG, "alarmDataCollectComing immediately =" + immediately);
		
		//trigger iData sync server 
		long nexttimecall= 10000;		
		// With a 10 s base the delays are data 10 s, feedback 20 s, diagnosis 40 s, configuration
		// 80 s and counters 100 s; with immediately all are 0 and run in queue order.
		if (immediately)
			nexttimecall = 0;
		
		Message msg = mHandler.obtainMessage(DATA_COLLECTION_TRIGGER);		
		mHandler.sendMessageDelayed(msg,nexttimecall);
		
		Message feedMsg = mHandler.obtainMessage(FEEDBACK_COLLECTION_TRIGGER);		
		mHandler.sendMessageDelayed(feedMsg,nexttimecall*2);
		
		Message diagnosisMsg = mHandler.obtainMessage(DIAGNOSIS_COLLECTION_TRIGGER);		
		mHandler.sendMessageDelayed(diagnosisMsg,nexttimecall*4);
		
		Message cloudSettingsMsg = mHandler.obtainMessage(CONFIGURATION_COLLECTION_TRIGGER);		
		mHandler.sendMessageDelayed(cloudSettingsMsg,nexttimecall*8);
		
		Message counterMsg = mHandler.obtainMessage(COUNTER_UPLOAD);		
		mHandler.sendMessageDelayed(counterMsg,nexttimecall*10);
		
		// Next alarm is one full interval from now, independent of how the work just queued turns
		// out.
		long nexttime = System.currentTimeMillis() + orm.getDataCollectionInterval(5) *  A_MINUTE;
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "alarmDataCollectComing, Runable run");
				resetDataCollectionSyncAlarm(nexttime);
			}
		});
	}
	
	/**
	 * Message codes only need to be distinct within mHandler; codes 2 and 22 are sent by the
	 * trigger methods a minute after they ask clients to collect.
	 */
	final int DATA_COLLECTION_TRIGGER = 1;
	final int DATA_COLLECTION_UPLOAD = 2;
	final int DIAGNOSIS_COLLECTION_UPLOAD = 22;
	final int FEEDBACK_COLLECTION_TRIGGER = 3;
	final int DIAGNOSIS_COLLECTION_TRIGGER = 4;
	final int CONFIGURATION_COLLECTION_TRIGGER = 5;
	final int CONFIG_LOCAL_UPLOAD = 6;
	final int COUNTER_UPLOAD = 7;
	/**
	 * Built with no explicit Looper, so it uses the Looper of the thread that constructs this
	 * object; every case below runs there.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DATA_COLLECTION_TRIGGER:	
					triggerDataCollection();
					break;
				case DATA_COLLECTION_UPLOAD:
					UploadDataToServer();
					break;
				case FEEDBACK_COLLECTION_TRIGGER:
					UploadFeedBackToServer();
					break;
				case DIAGNOSIS_COLLECTION_TRIGGER:
					triggerDiagnosisCollection();
					break;	
				case DIAGNOSIS_COLLECTION_UPLOAD:
					UploadDiagnosisToServer();
					break;
				case CONFIGURATION_COLLECTION_TRIGGER:
					triggerCloudConfiguration();
					break;
					
				case COUNTER_UPLOAD:
					uploadCounterToServer();
					break;
				case CONFIG_LOCAL_UPLOAD:
					uploadLocalSettingsToServer();
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Sends one counter group as {"id":…, "bucket":"counter", "counters":{key:count,…}}; for
	 * example items a=3 and b=1 give {"a":3,"b":1}, and a repeated key keeps the last count.
	 */
	private void sentCounterData(final iDataCenterORM.CounterItemGroup group, String url, AsyncHttpResponseHandler callback)
	{
		try
		{
			// Arguments are the library's no-fix-for-missing-response flag and the HTTP and HTTPS
			// ports.
			AsyncHttpClient httpClient = new AsyncHttpClient(false,80,443);
			httpClient.addHeader("X-Starfish-Namespace", group.appId); 
			httpClient.addHeader("X-Starfish-Namespace-Key", group.appKey);
			httpClient.addHeader("X-Starfish-Device-Type", Build.MODEL +" / " +Build.DEVICE +" / " + Build.VERSION.INCREMENTAL);
			httpClient.addHeader("X-Starfish-UA", DeviceHelper.getUserAgent(mContext));
			httpClient.addHeader("X-Starfish-Mid", DeviceHelper.getAccountID(mContext));
			
		    JSONObject js = new JSONObject();
			try {	
						        
				js.put("id", DeviceHelper.getDeviceID(mContext));	
				js.put("bucket", "counter");	
				JSONObject counters= new JSONObject();
				for (iDataCenterORM.CounterItem item : group.items)
				{
					counters.put(item.key, item.count);
				}					    
			    js.put("counters", counters);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			StringEntity se = new StringEntity(js.toString(), "UTF-8");
			httpClient.post(mContext, url, se,"text/plain", callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the ORM's thread and posts each counter group; counters for an app are reset only
	 * after the main server accepts them, so failed groups are sent again next round.
	 */
	private void uploadCounterToServer() {
		iDataCenterORM.getInstance(mContext).post(new Runnable() {
			public void run() {
				// Returning here also skips the debug upload below, so debug_mode has effect only
				// while release_mode is true.
				if (!iDataCenterORM.getBooleanValue(mContext, "release_mode", true)) 
				{
					return;
				}
				
				try 
				{
					Collection<iDataCenterORM.CounterItemGroup> items = iDataCenterORM.getInstance(mContext).queryCounterData();
					for (final iDataCenterORM.CounterItemGroup group : items)
					{
						// Copied into a final local because the callback runs later, after the
						// loop has moved on.
						final String thisAppId = group.appId;
						
						//Call server first
						sentCounterData(group, iDataCenterManager.serverCounterURL, new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(int i, Header[] headers, byte[] bytes) {
								try {
									//clear iDatabase
									iDataCenterORM.getInstance(mContext).resetCounterData(thisAppId);
									String response = new String(bytes, "utf-8");
									Log.d(TAG, "suc upload uploadCounterToServer onSuccess configuration for  \n " + response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}					
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								try {
									Log.d(TAG, "fail uploadCounterToServer onFailure configuration for  " + new String(responseBody, "utf-8"));
								} catch (Exception ne) {
	
								}				
							}
	
						});
						
						// The debug copy goes to a fixed staging URL and its success does not
						// reset counters.
						if (iDataCenterORM.getBooleanValue(mContext, "debug_mode", false)) 
						{
						sentCounterData(group, "http://staging.example:9971/api/status/counter/1", new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(int i, Header[] headers, byte[] bytes) {
								try {
									String response = new String(bytes, "utf-8");
									Log.d(TAG, "suc debug upload uploadCounterToServer onSuccess for  \n " + response);
	
								} catch (Exception e) {
									e.printStackTrace();
								}
							}					
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								try {
									Log.d(TAG, "fail debug uploadCounterToServer onFailure for  " + new String(responseBody, "utf-8"));
								} catch (Exception ne) {
	
								}	
							}
						});							
						
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	
	
	/**
	 * Posts each locally stored configuration item as its own request; the callbacks only log, so
	 * no row changes state here.
	 */
	private void uploadLocalSettingsToServer() {
		iDataCenterORM.getInstance(mContext).post(new Runnable(){
			public void run()
			{
				if (!iDataCenterORM.getBooleanValue(mContext, "release_mode", true))
				{
					return;
				}
				
				try {
					ArrayList<iDataCenterORM.ConfigurationItem> items = iDataCenterORM.getInstance(mContext).queryAllConfigurationData(true);
					
					for (iDataCenterORM.ConfigurationItem item:items)
					{
						AsyncHttpClient httpClient = new AsyncHttpClient(false,80,443);
						httpClient.addHeader("X-Starfish-Namespace", item.AppID); 
						httpClient.addHeader("X-Starfish-Namespace-Key", item.AppKey);
						httpClient.addHeader("X-Starfish-Device-Type", Build.MODEL +" / " +Build.DEVICE +" / " + Build.VERSION.INCREMENTAL);
						httpClient.addHeader("X-Starfish-UA", DeviceHelper.getUserAgent(mContext));
						httpClient.addHeader("X-Starfish-Mid", DeviceHelper.getAccountID(mContext));
						
						// Body is a one-element array such as
						// [{"app":SubApp,"data":{Name:Value}}].
						JSONArray jsonArray = new JSONArray();	
						JSONObject js1 = new JSONObject();
						try 
						{
						    js1.put("app", item.SubApp);     
						    JSONObject dataJS1 = new JSONObject();
						    dataJS1.put(item.Name, item.Value);		
						    js1.put("data", dataJS1);
						    jsonArray.put(js1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
						StringEntity se = new StringEntity(jsonArray.toString(), "UTF-8");								
						httpClient.post(mContext, serverConfigurationURL, se,"text/plain", new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(int i, Header[] headers, byte[] bytes) {
								try {
									String response = new String(bytes, "utf-8");
									Log.d(TAG, "suc upload uploadLocalSettingsToServer onSuccess configuration for  \n " + response);
	
								} catch (Exception e) {
									e.printStackTrace();
								}
							}					
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								try {
									Log.d(TAG, "fail uploadLocalSettingsToServer onFailure configuration for  " + new String(responseBody, "utf-8"));
								} catch (Exception ne) {
	
								}					
							}
	
						});																						
					}
	
					
				} 
				catch(Exception ne)
				{
					ne.printStackTrace();
				}
			}
		});
		
	}
	
	
	/**
	 * Fetches configuration for the framework namespace and replaces the matching local rows; a
	 * local settings upload is always queued a minute later, even when release_mode is false or
	 * the fetch fails.
	 */
	private void triggerCloudConfiguration()
	{
		iDataCenterORM.getInstance(mContext).post(new Runnable(){
			public void run()
			{
				if (iDataCenterORM.getBooleanValue(mContext, "release_mode", true))
				{
					try 
					{
						AsyncHttpClient httpClient = new AsyncHttpClient(false,80,443);
						httpClient.addHeader("X-Starfish-Namespace", "com.starfish.mitv.system.framework"); 
						httpClient.addHeader("X-Starfish-Namespace-Key", iDataAPI.AppKey);
						httpClient.addHeader("X-Starfish-Device-Type", Build.MODEL +" / " +Build.DEVICE +" / " + Build.VERSION.INCREMENTAL);
						httpClient.addHeader("X-Starfish-UA", DeviceHelper.getUserAgent(mContext));
						httpClient.addHeader("X-Starfish-Mid", DeviceHelper.getAccountID(mContext));
						final String app ="com.starfish.mitv.system.framework";
						JSONArray jsonArray = new JSONArray();	
						JSONObject jo = new JSONObject();
						jo.put("app", app);
						jsonArray.put(jo);
						// GET query parameters carry the device id, the app, the two hardware
						// addresses and the account id; "q" repeats the app inside a JSON array.
						RequestParams params = new RequestParams();
						params.add("id",DeviceHelper.getDeviceID(mContext));
						params.add("q", jsonArray.toString());
						params.add("app", app);
						params.add("bt_macaddr", DeviceHelper.getBluetoothAddress(mContext));
						params.add("eth_macaddr", DeviceHelper.getEthernetAddress(mContext));
						params.add("xiaomi_account_id",DeviceHelper.getAccountID(mContext));			
						httpClient.get(mContext, serverConfigurationURL, params, new AsyncHttpResponseHandler(){
							@Override
						    public void onSuccess(int i, Header[] headers, byte[] bytes) {
						        try {
						        	
						        	String response = new String(bytes, "utf-8");	
						        	
						        	Log.d(TAG, "suc release configuration for app="+app+" bytes="+response);
						            ContentValues cv = new ContentValues();
						            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						            						             
									// Expects {"data":[{"app":name,"data":{key:value,…}},…]}; a
									// missing "data" array ends processing at the outer catch.
									JSONObject jo = new JSONObject(response);	
									JSONArray jsonArray = jo.getJSONArray("data");
									
									for (int step=0; step <jsonArray.length(); ++step)
									{
										// Each entry has its own try, so one malformed entry skips
										// only itself.
										try
										{
											// Each entry's batch holds only its own rows.
											ops.clear();
											JSONObject appItem = jsonArray.getJSONObject(step);
											String appName = appItem.getString("app");						
											JSONObject data = appItem.getJSONObject("data");
											Iterator<String> it = data.keys();
											while(it.hasNext()){
												String name=it.next();
												// For example {"app":"x","data":{"k":"v"}} yields
												// one row name=k, value=v, sub_app=x, application
												// and app_id set to the framework namespace, marked
												// uploaded so local uploads can tell it apart.
												cv.put("name", name);
												cv.put("value", data.getString(name));
												cv.put("application", app);
												cv.put("sub_app", appName);
												cv.put("app_id", app);
												cv.put("app_key", iDataAPI.AppKey);
									            cv.put("uploaded","1");
									            cv.put("date_time", Utils.dateToString(new Date()));
												ContentProviderOperation cpo = ContentProviderOperation.newInsert(iDataAPI.CONFIGURATION_CONTENT_URI).withValues(cv).build();
									            ops.add(cpo);			 
											}
											Log.d(TAG, "before update configuration data to = " + appName);								
											String deleteWhere = "application = ? and sub_app = ?";
								            // The old rows for this application and sub-app are
								            // deleted before the batch; if applyBatch then throws,
								            // that sub-app has no rows until a later fetch.
								            mContext.getContentResolver().delete(iDataAPI.CONFIGURATION_CONTENT_URI, deleteWhere, new String[]{app, appName});
								            // applyBatch routes the inserts by this authority
								            // name, which has to be the one serving
								            // CONFIGURATION_CONTENT_URI.
								            mContext.getContentResolver().applyBatch("com.xiaomi.mitv.idata.center", ops);
								            Log.d(TAG, "After update configuration data to = " + appName);
										}
										catch(Exception ne)
										{
											ne.printStackTrace();
										}
									}
						            
						        } catch (Exception e) {
						            e.printStackTrace();
						        }
						    }
						
						    @Override
						    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

						    	try {
									Log.d(TAG, "fail release configuration for app="+app+" return "+	(bytes==null?"" :new String(bytes, "utf-8")));
								} catch (Exception ne) {
				
								}	
					
						    }
						 });		
					} 
					catch(Exception ne)
					{
						ne.printStackTrace();
					}
				}
				
				
				// Posted from the ORM thread but handled on mHandler's thread.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mHandler.obtainMessage(CONFIG_LOCAL_UPLOAD).sendToTarget();
					}
					
				}, A_MINUTE);
			}
		});
	}
	
	/**
	 * Asks every known client to collect by querying its "/data" URI. The result is closed unread;
	 * only the call matters.
	 */
	private void triggerDataCollection()
	{		
		// Each client's query is posted separately to the ORM thread, so a slow provider delays
		// later queries there but never blocks mHandler.
		Set<String> packages = clients.keySet();
		
		Iterator<String> it = packages.iterator();
		while(it.hasNext())
		{
			final String packageName=it.next();
			final String Authority = clients.get(packageName);
			iDataCenterORM.getInstance(mContext).post(new Runnable(){
				public void run()
				{
					String uri_data = "content://"+Authority + "/data";
					Log.d(TAG, "before query data to = " + Authority);
					
					try
					{						
						Cursor c = mContext.getContentResolver().query(Uri.parse(uri_data), new String[]{"_id"}, null, null, null);
						if (c != null) c.close();
					}
					catch(Throwable t)
					{						
					}
					Log.d(TAG, "After query data to = " + Authority);		    	
				}
			});		
		}		
		// Recorded as soon as the queries are posted, before they run; rescheduleDataCollection
		// measures its interval from this time.
		orm.setLastDataCollectionTime();
		
		// The upload waits a minute to give clients time to write; the data observer can upload
		// sooner when rows arrive.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mHandler.obtainMessage(DATA_COLLECTION_UPLOAD).sendToTarget();
			}
		}, A_MINUTE);
	}
	
	/**
	 * Same pattern as triggerDataCollection but queries "/diagnosis"; it also updates the last
	 * collection time, which pushes the next data collection alarm later.
	 */
	private void triggerDiagnosisCollection()
	{		
		Set<String> packages = clients.keySet();
		
		Iterator<String> it = packages.iterator();
		while(it.hasNext())
		{
			try{
				final String packageName=it.next();
				final String Authority = clients.get(packageName);
				iDataCenterORM.getInstance(mContext).post(new Runnable(){
					public void run()
					{
						String uri_diagnosis = "content://"+Authority + "/diagnosis";
						Log.d(TAG, "before query diagnosis to = " + Authority);
						try
						{						
							Cursor c = mContext.getContentResolver().query(Uri.parse(uri_diagnosis), new String[]{"_id"}, null, null, null);
							if (c != null) c.close();
						}
						catch(Exception ne)
						{
							ne.printStackTrace();
						}
						Log.d(TAG, "After query diagnosis to = " + Authority);		    	
					}
				});
			}
			catch(Exception ne)
			{
				ne.printStackTrace();
			}
		}			
		orm.setLastDataCollectionTime();
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mHandler.obtainMessage(DIAGNOSIS_COLLECTION_UPLOAD).sendToTarget();
			}
		}, A_MINUTE);
	}
	
	
	/**
	 * Static defaults; onStart replaces them with stored settings.
	 */
	public static String serverURL = 					"https://data.example/api/egg/1";
	
	public static String serverFeedBackURL = 			"https://data.example/api/feedback/1";
	public static String serverDiagnosisURL = 			"https://data.example/api/egg/1";
	public static String serverConfigurationURL = 		"https://data.example/api/config/1";
	public static String serverCounterURL = 			"https://data.example/api/status/counter/1";
	/**
	 * Application context set in onStart; used for every resolver, alarm and HTTP call.
	 */
	private Context mContext;
	/**
	 * Adds hardware addresses, account id, registered contact and upload time to the given object;
	 * uploads call it on both the envelope and the inner data object so both carry them.
	 */
	private void setAddress(JSONObject js,Context con){
		try
		{
			js.put("bt_macaddr",DeviceHelper.getBluetoothAddress(con));
			js.put("eth_macaddr",DeviceHelper.getEthernetAddress(con));
			js.put("xiaomi_account_id",DeviceHelper.getAccountID(con));
		    js.put("reg_email_phone",DeviceHelper.getAccountEmailAndPhone(con));
		    js.put("uploaded_time",Utils.dateToString(new Date()));
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Namespace headers come from the item; the account and user-agent headers use getMiID and the
	 * static UserAgent, while the counter and configuration paths call getAccountID and
	 * getUserAgent(mContext).
	 */
	private void setHttpHeader(AsyncHttpClient httpClient,iDataCenterORM.DataItem item)
	{
		httpClient.addHeader("X-Starfish-Namespace", item.app); 
		httpClient.addHeader("X-Starfish-Namespace-Key", item.appKey);
		httpClient.addHeader("X-Starfish-Device-Type", Build.MODEL +" / " +Build.DEVICE +" / " + Build.VERSION.INCREMENTAL);
		httpClient.addHeader("X-Starfish-Mid", DeviceHelper.getMiID());
		httpClient.addHeader("X-Starfish-UA", DeviceHelper.UserAgent);
	}
	
	private void setFeedBackHttpHeader(AsyncHttpClient httpClient,iDataCenterORM.FeedBackItem item)
	{
		httpClient.addHeader("X-Starfish-Namespace", item.app); 
		httpClient.addHeader("X-Starfish-Namespace-Key", item.appKey);
		httpClient.addHeader("X-Starfish-Device-Type", Build.MODEL +" / " +Build.DEVICE +" / " + Build.VERSION.INCREMENTAL);
		httpClient.addHeader("X-Starfish-Mid", DeviceHelper.getMiID());
		httpClient.addHeader("X-Starfish-UA", DeviceHelper.UserAgent);
	}
	
	/**
	 * Uploads every data row from queryAllData(true), one POST per item, to the release and/or
	 * debug server; a success from either server marks the row uploaded.
	 */
	private void UploadDataToServer() {
		iDataCenterORM.getInstance(mContext).post(new Runnable() {
			public void run() {
				
				ArrayList<iDataCenterORM.DataItem> items = iDataCenterORM.getInstance(mContext).queryAllData(true);
				
				for (final iDataCenterORM.DataItem item : items) {
					try 
					{
						if (iDataCenterORM.getBooleanValue(mContext, "release_mode", true)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setHttpHeader(httpClient,item);
							
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
					        
							js.put("id", DeviceHelper.getDeviceID(mContext));					            
							// Envelope: id, key, checkpointer (same as key), partial as the string
							// "false", upload time, and data holding the item's JSON plus
							// setAddress fields.
							js.put("key", item.key);
							js.put("checkpointer", item.key);
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
					        
							// If toJson is not a JSON object this throws and the catch at the end
							// skips the rest of this item, debug upload included, while the loop
							// continues.
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
							
							httpClient.post(mContext, serverURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc release uploaded data for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Marks by app and key; a failed request leaves the
											// row for a later run.
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.DATA_CONTENT_URI, appID,item.key);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail release uploaded data for app=" + appID  +" return "+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
				
											}
										}
	
									});
						}  //release_mode
						
						// Checked independently of release_mode, so both uploads can run for one
						// item.
						if (iDataCenterORM.getBooleanValue(mContext, "debug_mode", false)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setHttpHeader(httpClient,item);
							
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
					        
							js.put("id", DeviceHelper.getDeviceID(mContext));	

							js.put("key", item.key);
							js.put("checkpointer", item.key);
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
					        
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
							
							final String debugServerURL = "http://staging.example:9971/api/egg/1";
							httpClient.post(mContext, debugServerURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc debug uploaded data for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.DATA_CONTENT_URI, appID,item.key);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail debug uploaded data for app=" + appID +" return ="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
											}
											
										}
	
							});							
							
						}
					} 
					catch(Exception ne)
					{
						ne.printStackTrace();
					}
				}	
			}
		});	
	}
	
	/**
	 * Same flow as UploadDataToServer for feedback rows, with a fixed key "feedback", type
	 * "app_enhancement" and the device id also sent as egg_id.
	 */
	private void UploadFeedBackToServer() {
		iDataCenterORM.getInstance(mContext).post(new Runnable() {
			public void run() {
				
				ArrayList<iDataCenterORM.FeedBackItem> items = iDataCenterORM.getInstance(mContext).queryAllFeedBackData(true);
	
				for (final iDataCenterORM.FeedBackItem item : items) {
					try 
					{
						if (iDataCenterORM.getBooleanValue(mContext, "release_mode", true)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setFeedBackHttpHeader(httpClient,item);
							
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
						    
							js.put("id", DeviceHelper.getDeviceID(mContext));	
							js.put("egg_id", DeviceHelper.getDeviceID(mContext));
							js.put("key", "feedback");
							js.put("type", "app_enhancement");
							js.put("checkpointer", "feedback");
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
			        
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
	
							httpClient.post(mContext, serverFeedBackURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc release uploaded feedback for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Passes null for the key, where the data and
											// diagnosis uploads pass item.key.
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.FEEDBACK_CONTENT_URI, appID,null);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail release uploaded feedback for app=" + appID  +" return ="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
				
											}
										}
	
									});
						}  //release_mode
	
						if (iDataCenterORM.getBooleanValue(mContext, "debug_mode", false)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setFeedBackHttpHeader(httpClient,item);
							
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
					        
							js.put("id", DeviceHelper.getDeviceID(mContext));
							js.put("egg_id", DeviceHelper.getDeviceID(mContext));
							js.put("key", "feedback");
							js.put("checkpointer", "feedback");
							js.put("type", "app_enhancement");
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
					        
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
							
							final String debugServerURL = "http://staging.example:9971/api/feedback/1";
							httpClient.post(mContext, debugServerURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc debug uploaded feedback for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.FEEDBACK_CONTENT_URI, appID,null);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail debug uploaded feedback for app=" + appID +" return="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
				
											}
										}
	
							});
						}
					} 
					catch (Exception ne) 
					{
						ne.printStackTrace();
					}
				}	
			}
		});	
	}
	
	
	/**
	 * Same flow as UploadDataToServer for rows from queryDiagnosisData(true), posted to
	 * serverDiagnosisURL, whose default is the same as serverURL.
	 */
	private void UploadDiagnosisToServer() {
		iDataCenterORM.getInstance(mContext).post(new Runnable() {
			public void run() {
				
				ArrayList<iDataCenterORM.DataItem> items = iDataCenterORM.getInstance(mContext).queryDiagnosisData(true);
				
				for (final iDataCenterORM.DataItem item : items) {
					try 
					{
						if (iDataCenterORM.getBooleanValue(mContext, "release_mode", true)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setHttpHeader(httpClient,item);
					        
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
					        
							js.put("id", DeviceHelper.getDeviceID(mContext));	
					        
							js.put("key", item.key);
							js.put("checkpointer", item.key);
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
					        
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
							
							httpClient.post(mContext, serverDiagnosisURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc release uploaded diagnosis for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Success is recorded against DIAGNOSIS_CONTENT_URI so
											// data rows with the same app and key are not
											// affected.
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.DIAGNOSIS_CONTENT_URI, appID,item.key);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail release uploaded diagnosis for app=" + appID  +" return "+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
				
											}
										}
	
									});
						}  //release_mode
	
						if (iDataCenterORM.getBooleanValue(mContext, "debug_mode", false)) 
						{
							AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
							setHttpHeader(httpClient,item);
							
							JSONObject js = new JSONObject();
							setAddress(js,mContext);
					        
							js.put("id", DeviceHelper.getDeviceID(mContext));	
					        
							js.put("key", item.key);
							js.put("checkpointer", item.key);
							js.put("partial", "false");
							js.put("upload_date_time", Utils.dateToString(new Date()));
					        
							JSONObject dataJS = new JSONObject(item.toJson());
							setAddress(dataJS,mContext);
							js.put("data", dataJS);
							
							StringEntity se = new StringEntity(js.toString(), "UTF-8");	
							final String appID = item.app;
							
							final String debugServerURL = "http://staging.example:9971/api/egg/1";
							httpClient.post(mContext, debugServerURL, se,
									"text/plain", new AsyncHttpResponseHandler() {
										public void onSuccess(int i, Header[] headers, byte[] bytes) {
											try {
												Log.d(TAG, "suc debug uploaded diagnosis for app=" +appID + " bytes="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											iDataCenterORM.getInstance(mContext).uploadedData(iDataAPI.DIAGNOSIS_CONTENT_URI, appID,item.key);
										}
	
										
										public void onFailure(int i, Header[] headers, byte[] bytes,
												Throwable throwable) {
											try {
												Log.d(TAG, "fail debug uploaded diagnosis for app=" + appID +" return ="+	(bytes==null?"" :new String(bytes, "utf-8")));
											} catch (Exception ne) {
											}
										}
	
							});
						}
					} 
					catch (Exception ne) 
					{
						ne.printStackTrace();
					}
				}	
			}
		});	
	}
	
	/**
	 * Builds the alarm's PendingIntent with the same component, action and request code each time;
	 * FLAG_CANCEL_CURRENT replaces any existing one for that Intent.
	 */
	private PendingIntent getDataCollectionSyncPendingIntent()
	{
		Intent i=new Intent(mContext, iDataCenterService.class);
		i.setAction(DATA_COLLECTION_ACTION);
		return PendingIntent.getService(mContext.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}	
	
	private void resetDataCollectionSyncAlarm(long newTime)
	{		
		PendingIntent pendingIntent = getDataCollectionSyncPendingIntent();
		AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC is not a wakeup type, so an alarm due while the device sleeps is delivered when it
		// next wakes; set is one-shot and may be inexact on newer platform levels.
		alarmMgr.set(AlarmManager.RTC, newTime, pendingIntent);
	}
	
	private void cancelDataCollectionSyncAlarm()
	{
		PendingIntent pendingIntent = getDataCollectionSyncPendingIntent();
		AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}

	/**
	 * Uses the 10-second base delay for the staggered messages.
	 */
	public void alarmDataCollectComing() {
		Log.d(TAG, "alarmDataCollectComing");
		alarmDataCollectComing(false);
	}
	
	/**
	 * Queues only a diagnosis round 5 s later and leaves the alarm alone; a second call before it
	 * runs queues a second round.
	 */
	public void receiveDiagnosisNotification()
	{
		Message diagnosisMsg = mHandler.obtainMessage(DIAGNOSIS_COLLECTION_TRIGGER);		
		mHandler.sendMessageDelayed(diagnosisMsg,5000);
	}
}
