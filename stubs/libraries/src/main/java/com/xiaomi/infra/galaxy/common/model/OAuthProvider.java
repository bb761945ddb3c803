/* Stand-in for the cloud-table SDK's sign-in providers (a sign-in service, not rebuilt). */
package com.xiaomi.infra.galaxy.common.model;

public enum OAuthProvider {
    XiaoMi
}
