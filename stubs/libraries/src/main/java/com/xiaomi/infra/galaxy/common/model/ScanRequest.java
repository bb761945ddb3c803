/* Stand-in for the cloud-table SDK (outside code): which table to scan and which attributes. */
package com.xiaomi.infra.galaxy.common.model;

import java.util.ArrayList;
import java.util.List;

public class ScanRequest {
    private String mTableName;
    private final List<String> mAttributes = new ArrayList<String>();

    public ScanRequest withTableName(String tableName) {
        mTableName = tableName;
        return this;
    }

    public void addAttribute(String name) {
        mAttributes.add(name);
    }

    public String getTableName() {
        return mTableName;
    }

    public List<String> getAttributes() {
        return mAttributes;
    }
}
