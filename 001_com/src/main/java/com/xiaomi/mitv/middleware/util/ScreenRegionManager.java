/*
 * Abstract access to the screen output rectangle, with the concrete class loaded by name at run
 * time. instance() reflects on ScreenRegionManagerImpl and returns a new object on each call. It
 * returns null, with a logged warning, if loading or construction fails, and the final catch on
 * Throwable keeps it from throwing. Both accessors take a caller-supplied Rect rather than
 * returning one.
 */
package com.xiaomi.mitv.middleware.util;

import android.graphics.Rect;
import android.util.Log;

public abstract class ScreenRegionManager {
	private final static String TAG = "ScreenRegionManager";
	private static final String CONTEXT_IMPL_CLASS = "com.xiaomi.mitv.middleware.util.ScreenRegionManagerImpl";

	public static ScreenRegionManager instance() {
		ScreenRegionManager em = null;
		try {
			Class<?> c = Class.forName(CONTEXT_IMPL_CLASS);
			em = (ScreenRegionManager)c.newInstance();    
		} catch (ClassNotFoundException e) {
			Log.w(TAG,"Class not found for mitv implementation: " + CONTEXT_IMPL_CLASS);
		} catch (InstantiationException ex) {
			Log.w(TAG,"Instantiation class error: " + CONTEXT_IMPL_CLASS);
		} catch (IllegalAccessException ex) {
			Log.w(TAG,"IllegalAccess class error: " + CONTEXT_IMPL_CLASS);
		} catch (Throwable t) {
			Log.w(TAG,"find an throwable " + t);
		}
		return em;
	}
	/**
	 * set screen visable Region value
	 * @param rect regin value
	 */
    public abstract void setScreenOutputRect(Rect rect);
    /**
     * get screen visable region value
     */
    public abstract void getScreenOutputRect(Rect rect);

}
