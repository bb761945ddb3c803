/*
 * Stand-in for the package manager's provider query (a host part that Robolectric leaves
 * returning null): queryContentProviders answers from the installed packages' providers, with
 * their meta-data only when GET_META_DATA is asked, as the system does. Registered in
 * robolectric.properties.
 */
package com.xiaomi.mitv.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowProviderQuery extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
        for (PackageInfo pkg : getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA)) {
            if (pkg.providers == null) continue;
            for (ProviderInfo provider : pkg.providers) {
                // The uid argument is ignored in this stub, unlike Android, which also keeps only
                // the providers of that uid when a process name is given.
                if (processName == null || processName.equals(provider.processName)) {
                    if ((flags & PackageManager.GET_META_DATA) == 0) {
                        provider = new ProviderInfo(provider);
                        provider.metaData = null;
                    }
                    providers.add(provider);
                }
            }
        }
        return providers;
    }
}
