/* Stand-in for the cloud-table SDK (outside code): a scan's code (1 when it worked) and rows. */
package com.xiaomi.infra.galaxy.common.model;

import java.util.List;

public class ScanResult {
    public static final int CODE_OK = 1;
    public static final int CODE_FAILED = -1;

    private final int mCode;
    private final List<Record> mItems;

    public ScanResult(int code, List<Record> items) {
        mCode = code;
        mItems = items;
    }

    public int getCode() {
        return mCode;
    }

    public List<Record> getItems() {
        return mItems;
    }
}
