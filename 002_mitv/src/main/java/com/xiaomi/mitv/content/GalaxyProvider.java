package com.xiaomi.mitv.content;

import android.os.Environment;

import com.xiaomi.infra.galaxy.android.GalaxyOAuthClient;
import com.xiaomi.infra.galaxy.common.model.AttributeValue;
import com.xiaomi.infra.galaxy.common.model.MiSatRequest;
import com.xiaomi.infra.galaxy.common.model.OAuthProvider;
import com.xiaomi.infra.galaxy.common.model.Record;
import com.xiaomi.infra.galaxy.common.model.ScanRequest;
import com.xiaomi.infra.galaxy.common.model.ScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GalaxyProvider {

	private static final String AppKey = "YOUR_APP_KEY"; /* Soundbar Key */
	private static final String AppID = "YOUR_APP_ID"; /* Soundbar AppId */
	private static final String AppSecret = "YOUR_APP_SECRET"; /* Soundbar AppSecret */

	private static final String DUF_VERSION_TABLE = "soundbar_firmware_dfu";
	private static final String FAQ_POST = "soundbar_posts";

	/**
	 * A storage token is requested only when the client is not already logged in, with a null
	 * access token and MAC key.
	 */
	public GalaxyProvider() {
		mClient = GalaxyOAuthClient.createInstance(AppID);
		if (!mClient.isLogin()) {
			MiSatRequest miSatRequest = new MiSatRequest();
			miSatRequest.setAppId(AppID);
			miSatRequest.setOauthAppId(AppID);
			miSatRequest.setOauthProvider(OAuthProvider.XiaoMi.name());
			miSatRequest.setAccessToken(null);
			miSatRequest.setMacKey(null);
			mClient.getstorageAccessToken(miSatRequest);
		}
	}

	/**
	 * Outside dev mode, dev builds are left out. The list is returned in reverse scan order. A
	 * non-1 result code or any exception gives an empty list, which Collections.emptyList makes
	 * immutable.
	 */
	public List<FirmwareVersion> listVersion() {
		ScanRequest scanRequest = new ScanRequest();
		scanRequest.withTableName(DUF_VERSION_TABLE);
		scanRequest.addAttribute("version_code");
		scanRequest.addAttribute("version_name");
		scanRequest.addAttribute("description");
		scanRequest.addAttribute("url");
		scanRequest.addAttribute("size");
		scanRequest.addAttribute("flag");

		try {
			ScanResult scanResult = mClient.scan(scanRequest);
			if (scanResult.getCode() == 1) {
				List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();
				for (Record record : scanResult.getItems()) {
					FirmwareVersion v = toVersion(record);
					// isInDevMode is called once per record, so it touches external storage each
					// time.
					if (!isInDevMode() && v.flag == FirmwareVersion.RELEASE_FLAG_DEV)
						continue;
					versions.add(v);
				}
				Collections.reverse(versions);
				return versions;
			}
		} catch (Exception e) {
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the highest-coded version only if it is strictly greater than localVersion. Outside
	 * dev mode only stable builds count. Returns null on failure, when nothing qualifies, or when
	 * already up to date.
	 */
	public FirmwareVersion queryNewVersion(int localVersion) {
		ScanRequest scanRequest = new ScanRequest();
		scanRequest.withTableName(DUF_VERSION_TABLE);
		scanRequest.addAttribute("version_code");
		scanRequest.addAttribute("version_name");
		scanRequest.addAttribute("description");
		scanRequest.addAttribute("url");
		scanRequest.addAttribute("size");
		scanRequest.addAttribute("flag");

		try {
			ScanResult scanResult = mClient.scan(scanRequest);
			if (scanResult.getCode() != 1)
				return null;

			List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();
			for (Record record : scanResult.getItems()) {
				FirmwareVersion v = toVersion(record);
				if (!isInDevMode() && v.flag != FirmwareVersion.RELEASE_FLAG_STABLE)
					continue;
				versions.add(v);
			}
			
			if (versions.size() <= 0)
				return null;
			
			// Sorts descending by code, so index 0 is the highest.
			Collections.sort(versions, new Comparator<FirmwareVersion>() {
				@Override
				public int compare(FirmwareVersion lhs, FirmwareVersion rhs) {
					return rhs.code - lhs.code;
				}});

			FirmwareVersion latest = versions.get(0);
			if (latest.code <= localVersion) {
				return null;
			}
			return latest;
			
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * The post_at key becomes the item id and timestamp. A missing attribute or a non-numeric
	 * post_at throws, and the whole call then returns null.
	 */
	public FaqData queryFaqList() {
		ScanRequest scanRequest = new ScanRequest();
		scanRequest.withTableName(FAQ_POST);
		scanRequest.addAttribute("post_at");
		scanRequest.addAttribute("title");
		scanRequest.addAttribute("content");

		try {
			ScanResult scanResult = mClient.scan(scanRequest);
			if (scanResult.getCode() != 1) return null;
			
			FaqData.Builder faq = new FaqData.Builder();
			for (Record record : scanResult.getItems()) {
				Map<String, AttributeValue> atts = record.getAttributes();
				long id = Long.valueOf(record.getKey().get("post_at").getValue());
				String title = atts.get("title").getValue();
				String content = atts.get("content").getValue();
				faq.add(new FaqData.Item(id, title, content));
			}
			
			return faq.create();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * version_code comes from the record key and the rest from its attributes. A missing or
	 * non-numeric value throws, and the calling method's catch turns that into a failed scan.
	 */
	private FirmwareVersion toVersion(Record r) {
		FirmwareVersion v = new FirmwareVersion();
		Map<String, AttributeValue> atts = r.getAttributes();
		v.code = Integer.valueOf(r.getKey().get("version_code").getValue());
		v.codeName = atts.get("version_name").getValue();
		v.description = atts.get("description").getValue();
		v.url = atts.get("url").getValue();
		v.size = Integer.valueOf(atts.get("size").getValue());
		v.flag = Short.valueOf(atts.get("flag").getValue());
		v.focused = true;
		return v;
	}

	/**
	 * Check if the file "mitv_soundbar_conf.dev" exists in the external storage directory
	 */
	public boolean isInDevMode() {
		// Dev mode needs mounted external storage holding the flag file. Otherwise it is always
		// off.
		boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (hasSDCard) {
	        File dev_flag_file = new File(Environment.getExternalStorageDirectory(), "mitv_soundbar_conf.dev");
	        return dev_flag_file.exists();
		}
		return false;
	}

	private GalaxyOAuthClient mClient;
}
