/*
 * Declares the soundbar control API and supplies a concrete implementation loaded by class name at
 * runtime. getInstance builds a new implementation object on each call, initialises it with the
 * caller's context and callback, and returns it. It returns null when the class cannot be loaded
 * or created. The request methods return nothing or a boolean and may throw
 * SoundBarServiceBindException, and the callback interface declares result methods such as
 * onGetVolume and onSetSource.
 */
package com.xiaomi.mitv.middleware.soundbar;

import android.content.Context;
import android.util.Log;

public abstract class GaiaSoundBarManager {
	protected static final String TAG = "GaiaSoundBarManager";

	private static final String CONTEXT_IMPL_CLASS = "com.xiaomi.mitv.middleware.impl.GaiaSoundBarManagerImpl";
	public static final int COMMAND_CHANGE_VOLUME = 0x0201;
	public static final int COMMAND_SET_VOLUME = 0x0808;
	public static final int COMMAND_GET_CURRENT_VOLUME = 0x0806;
	public static final int COMMAND_GET_MAX_VOLUME = 0x0807;
	public static final int COMMAND_GET_SOURCE = 0x0804;
	public static final int COMMAND_GET_AVAIL_SOURCE = 0x8804;
	public static final int COMMAND_SET_SOURCE = 0x0805;
	 
	public static final int COMMAND_GET_SUBWOOFER = 0x0809;
	/**
	 * The source masks are distinct single bits, so several can be combined in one byte, like the
	 * byte that onAvailableSource receives, and tested with &.
	 */
	public static final int AUDIO_SOURCE_MASK_A2DP_PRI = 0x20;
	public static final int AUDIO_SOURCE_MASK_A2DP_SEC = 0x40;
	public static final int AUDIO_SOURCE_MASK_SPDIF = 0x08;
	public static final int AUDIO_SOURCE_MASK_ANALOG = 0x04;
	
	public interface GaiaCommandCallBack{
		void connected();
		void disConnected();
		public void onChangedVolume(boolean success);
	    public void onSetSource(boolean success);
	    public void onAvailableSource(byte availables);
	    public void onGetCurrentSource(int source);
	    public void onGetVolume(int volume);
	    public void onSetVolume(int volume);
	    public void onFail(int arg1);
		public void subWooferConnected(boolean conned);
		public void log(String msg);
		public void deviceFound();
	}
	
	/**
	 * Synchronized so that concurrent callers do not create and initialise instances at the same
	 * time, but every call still returns a new object. If init throws, the catch-all logs the
	 * error and the instance created before the failure is still returned. Only a failure before
	 * the assignment yields null.
	 */
	public static synchronized GaiaSoundBarManager getInstance(Context con,GaiaCommandCallBack _ccb){  
		
		GaiaSoundBarManager em = null;
        
		try {
			Class<?> c = Class.forName(CONTEXT_IMPL_CLASS);
			// Requires a no-argument constructor that is accessible on the implementation class,
			// and any failure here lands in the catch blocks below.
			em = ((GaiaSoundBarManager)c.newInstance());		
			em.init(con, _ccb);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Class not found for mitv implementation: " + CONTEXT_IMPL_CLASS);
		}catch (InstantiationException ex) {
			Log.w(TAG, "Instantiation class error: " + CONTEXT_IMPL_CLASS);
		} catch (IllegalAccessException ex) {
			Log.w(TAG, "IllegalAccess class error: " + CONTEXT_IMPL_CLASS);
		}catch (Throwable t) {
			Log.w(TAG, "find an throwable " + t);
		}
        return em;  
   }    
	
	protected abstract void init(Context mcon,GaiaCommandCallBack _ccb);
	public abstract void log(String msg);
	public abstract void changeVolume(int changed) throws SoundBarServiceBindException;
	public abstract void setVolume(int volume) throws SoundBarServiceBindException;
	public abstract void getVolume() throws SoundBarServiceBindException;
	public abstract void getCurrentSource() throws SoundBarServiceBindException;
	public abstract void getAvailableSources() throws SoundBarServiceBindException;
	public abstract void setSource(int source) throws SoundBarServiceBindException;
	public abstract boolean isSubWooferConnected(boolean sync) throws SoundBarServiceBindException;
	public abstract boolean isConnected(boolean sync) throws SoundBarServiceBindException;

	public abstract void releaseServiceBind() throws SoundBarServiceBindException;
	/**
	 * This is an inner, non-static class, so it can only be constructed through an existing
	 * GaiaSoundBarManager instance, as in manager.new SoundBarServiceBindException(msg).
	 */
	public class SoundBarServiceBindException extends Exception{

		private static final long serialVersionUID = 1L;

		public SoundBarServiceBindException(String msg){
			super(msg);
		}
		
	} 

}
