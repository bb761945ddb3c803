/*
 * Abstract get/set contract for a resolution value whose concrete class is found by name at run
 * time. instance() loads ResolutionManagerImpl through reflection and builds a new object with its
 * no-argument constructor on every call. It returns null, after logging a warning, when the class
 * is missing, can't be created or isn't a ResolutionManager.
 */
package com.xiaomi.mitv.middleware.util;

import android.util.Log;

public abstract class ResolutionManager {
	private final static String TAG = "ResolutionManager";
	private static final String CONTEXT_IMPL_CLASS = "com.xiaomi.mitv.middleware.util.ResolutionManagerImpl";

	public static ResolutionManager instance() {
		ResolutionManager em = null;
		try {
			Class<?> c = Class.forName(CONTEXT_IMPL_CLASS);
			em = (ResolutionManager)c.newInstance();    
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
	 * set resolution value
	 * @param resolution value to set
	 */
    public abstract void setResolution(int resolution);
    /**
     * get resolution value
     * @return resolution the value setted
     */
    public abstract int getResolution();


}
