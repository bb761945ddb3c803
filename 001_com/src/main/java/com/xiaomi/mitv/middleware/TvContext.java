package com.xiaomi.mitv.middleware;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * use to get mi tv application framework interface 
 * it is a base factory class for interface, such as TvManager/TvPlayer/CecManager
 * 
 */
public abstract class TvContext {
    private static final String TAG = "MiTvContext";
    private static final String CONTEXT_IMPL_JAR = "/system/framework/mitvmiddlewareimpl.jar";
    private static final String CONTEXT_IMPL_CLASS = "com.xiaomi.mitv.middleware.impl.TvContextImpl";

    public static final String SOURCE_SERVICE = "inputsource";
    public static final String ATV_SERVICE ="atv";
    public static final String DTV_SERVICE ="dtv";
    public static final String PLAYER_SERVICE ="player";
    public static final String CEC_SERVICE ="cec";
    public static final String T3D_SERVICE ="3D";
    public static final String SETTING_SERVICE ="setting";
    
    public static final String CONFIG_SERVICE ="config";
    public static final String PLAYERASSISTANT_SERVICE ="playerassistant";

    public static final int VENDOR_COMPANY_QCOM = 0x01;
    public static final int VENDOR_COMPANY_MSTAR = 0x02;

    public static final int PRODUCT_MiTV_1 = 0x01;
    public static final int PRODUCT_MiTV_2 = 0x02;

    /**
     * One slot per registered non-static fetcher, indexed by its mContextCacheIndex. The slots are
     * filled lazily and guarded by locking on this list.
     */
    final ArrayList<Object> mServiceCache = new ArrayList<Object>();
    private static TvContext _tvContext = null;

/** @hide */
    public static class ServiceFetcher {
        /**
         * Stays -1 until registerService assigns a slot. Static fetchers keep -1 because they
         * never touch the per-context cache.
         */
        int mContextCacheIndex = -1;

        /**
          * Returns the cached service of this context, creating it on first use.
          */
        public Object getService(TvContext ctx) {
            ArrayList<Object> cache = ctx.mServiceCache;
            synchronized(cache) {
                // Fetch or create the service.
                Object service;
                // The first lookup sizes the cache to the number of fetchers registered so far.
                // Every service must therefore be registered before that lookup; a later index
                // lies past the list end and cache.set throws IndexOutOfBoundsException.
                if (cache.size() == 0) {
                    // Reserve one empty slot for every registered service.
                    for (int i = 0; i < sNextPerContextServiceCacheIndex; i++) {
                        cache.add(null);
                    }
                } else {
                    service = cache.get(mContextCacheIndex);
                    if (service != null)
                        return service;
                }
                // An empty cache falls straight through to creation. If createService returns
                // null, the slot stays null and creation is retried on the next call.
                service = createService(ctx);
                cache.set(mContextCacheIndex, service);
                return service;
            }
        }
        /**
         * Override this method when the service needs to be constructed
         * for a context.
         */
        public Object createService(TvContext ctx) throws RuntimeException {
            // Subclasses must override this or getService. Otherwise the first lookup of the
            // service throws.
            throw new RuntimeException("Not implemented");                
        }
    }
/** @hide */
    abstract static class StaticServiceFetcher extends ServiceFetcher {
        private Object mCachedInstance;

        @Override
        public final Object getService(TvContext ctx) {
            // Locks on the fetcher, not a context, because one instance is shared by every
            // context.
            synchronized (this) {
                Object instance = mCachedInstance;
                if (instance == null) {
                    mCachedInstance = instance = createStaticService();
                }
                return instance;
            }
        }

        public abstract Object createStaticService();
    }
    /**
     * Use this class to load mi service for application
     */
    public static TvContext getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from building two contexts.
        if (_tvContext == null) {
            synchronized (TvContext.class) {
                if (_tvContext == null) {
                    try {
                        // Load the vendor implementation if it is present
                        Class<?> clazz = Class.forName(CONTEXT_IMPL_CLASS);
                        _tvContext = (TvContext)clazz.newInstance();
                    } catch (ClassNotFoundException e) {
                        Log.w(TAG, "Class not found for mitv implementation: " + CONTEXT_IMPL_CLASS);
                    } catch (InstantiationException e) {
                        Log.w(TAG, "Instantiation class error: " + CONTEXT_IMPL_CLASS);
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, "IllegalAccess class error: " + CONTEXT_IMPL_CLASS);
                    } catch (Throwable t) {
                        Log.w(TAG, "find an throwable " + t);
                    }

                    if (_tvContext == null) {
                        Log.w(TAG, "_tvContext null");
                        _tvContext = new TvContextDefaultImpl();
                    }
                }
            }
        }

        return _tvContext;
    }

    /** @hide */
    protected TvContext() {

    }

    /**
     * Return the handle to a system-level mi tv application framework service,
     * such as {@link #SOURCE_SERVICE} or {@link #ATV_SERVICE} or {@link #CEC_SERVICE}
     *
     * @param name The name of the desired service.
     *
     * @return The service or null if the name does not exist.
     *
     */
    public Object getService(String name) {
        // Unknown or unregistered names yield null rather than an exception.
        ServiceFetcher fetcher = SYSTEM_SERVICE_MAP.get(name);
        return fetcher == null ? null : fetcher.getService(this);
    }

    /**
     * Shared by all contexts. Registering the same name again replaces the earlier fetcher.
     */
    private static final HashMap<String, ServiceFetcher> SYSTEM_SERVICE_MAP =
        new HashMap<String, ServiceFetcher>();

    /**
     * Grows with every non-static registration and is never reset.
     */
    private static int sNextPerContextServiceCacheIndex = 0;

/** @hide */
    protected static void registerService(String serviceName, ServiceFetcher sf) {
        // Static fetchers hold their own instance and take no cache slot.
        if (!(sf instanceof StaticServiceFetcher)) {
            sf.mContextCacheIndex = sNextPerContextServiceCacheIndex++;
        }
        SYSTEM_SERVICE_MAP.put(serviceName, sf);
    }
}
