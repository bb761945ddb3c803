/* Stand-in for the cloud-table SDK (outside code): one table row, its key and its attributes. */
package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

public class Record {
    private final Map<String, AttributeValue> mKey;
    private final Map<String, AttributeValue> mAttributes;

    public Record(Map<String, AttributeValue> key, Map<String, AttributeValue> attributes) {
        mKey = key;
        mAttributes = attributes;
    }

    public Map<String, AttributeValue> getKey() {
        return mKey;
    }

    public Map<String, AttributeValue> getAttributes() {
        return mAttributes;
    }
}
