/* Stand-in for the cloud-table SDK (outside code): one attribute's value, as text. */
package com.xiaomi.infra.galaxy.common.model;

public class AttributeValue {
    private final String mValue;

    public AttributeValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
