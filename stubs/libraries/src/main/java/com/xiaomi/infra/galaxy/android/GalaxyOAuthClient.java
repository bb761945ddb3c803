/*
 * Stand-in for the cloud-table SDK's client (outside code and a server that can't be had here),
 * with only the members GalaxyProvider calls. Tables are kept as one JSON file per table in the
 * folder that the system property "galaxy.tables.dir" names: a JSON array of records, each
 * {"key": {name: value}, "attributes": {name: value}}. scan answers code 1 with the table's
 * records, keeping only the requested attributes; a table that can't be read answers code -1.
 * The sign-in part is a plain stand-in: asking for a storage token logs the client in.
 */
package com.xiaomi.infra.galaxy.android;

import com.xiaomi.infra.galaxy.common.model.AttributeValue;
import com.xiaomi.infra.galaxy.common.model.MiSatRequest;
import com.xiaomi.infra.galaxy.common.model.Record;
import com.xiaomi.infra.galaxy.common.model.ScanRequest;
import com.xiaomi.infra.galaxy.common.model.ScanResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalaxyOAuthClient {
    public static final String TABLES_DIR_PROPERTY = "galaxy.tables.dir";

    private final String mAppId;
    private boolean mLogin;

    private GalaxyOAuthClient(String appId) {
        mAppId = appId;
    }

    public static GalaxyOAuthClient createInstance(String appId) {
        return new GalaxyOAuthClient(appId);
    }

    public boolean isLogin() {
        return mLogin;
    }

    public void getstorageAccessToken(MiSatRequest request) {
        mLogin = mAppId != null && mAppId.equals(request.getAppId());
    }

    public ScanResult scan(ScanRequest request) {
        String dir = System.getProperty(TABLES_DIR_PROPERTY);
        File table = new File(dir == null ? "." : dir, request.getTableName() + ".json");
        try {
            JSONArray rows = new JSONArray(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8));
            List<Record> items = new ArrayList<Record>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, AttributeValue> attributes = values(row.optJSONObject("attributes"));
                attributes.keySet().retainAll(request.getAttributes());
                items.add(new Record(values(row.optJSONObject("key")), attributes));
            }
            return new ScanResult(ScanResult.CODE_OK, items);
        } catch (Exception e) {
            return new ScanResult(ScanResult.CODE_FAILED, new ArrayList<Record>());
        }
    }

    private static Map<String, AttributeValue> values(JSONObject json) {
        Map<String, AttributeValue> map = new LinkedHashMap<String, AttributeValue>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                map.put(name, new AttributeValue(json.optString(name)));
            }
        }
        return map;
    }
}
