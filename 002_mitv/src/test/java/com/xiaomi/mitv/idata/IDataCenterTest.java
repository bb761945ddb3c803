/*
 * Runs the iData centre service under Robolectric against a local UploadServer and checks what it
 * stores, uploads, fetches and schedules. Before each test, setUp clears the agent singleton and
 * writes the server URLs into the settings provider; startCentre then creates the service from the
 * start intent the app queued. Tests wait with Host.runUntil. For things that must not happen,
 * they advance the main looper and sleep, so that any pending work would have run.
 */
package com.xiaomi.mitv.idata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.host.UploadServer;
import com.xiaomi.mitv.idata.client.am.iDataAgentPM;
import com.xiaomi.mitv.idata.server.iDataCenterManager;
import com.xiaomi.mitv.idata.server.iDataCenterService;
import com.xiaomi.mitv.idata.util.Counter;
import com.xiaomi.mitv.idata.util.iDataAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A5 and A6: the iData centre collecting, uploading and fetching its configuration. */
@RunWith(RobolectricTestRunner.class)
public class IDataCenterTest {
    static final String APP = "com.example.app";
    private final Application app = RuntimeEnvironment.getApplication();
    private UploadServer server;

    /**
     * Writes one centre setting through the settings provider; the centre takes its server URLs
     * and switches from there.
     */
    static void setting(Context context, String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("value", value);
        context.getContentResolver().insert(iDataAPI.SETTINGS_CONTENT_URI, cv);
    }

    /** Points the centre at the upload-server stand-in. */
    static void pointAt(Context context, UploadServer server) {
        // Data and diagnosis share one path, so posted() can tell them apart only by body.
        setting(context, "server_url", server.url("/api/egg/1"));
        setting(context, "server_feedback_url", server.url("/api/feedback/1"));
        setting(context, "server_diagnosis_url", server.url("/api/egg/1"));
        setting(context, "server_configuration_url", server.url(UploadServer.CONFIG_PATH));
        setting(context, "server_count_url", server.url("/api/status/counter/1"));
    }

    @Before
    public void setUp() throws Exception {
        // The agent keeps a static instance across tests in the same JVM; setting it to null makes
        // each test start without the one an earlier test built.
        Field agent = iDataAgentPM.class.getDeclaredField("_instance");
        agent.setAccessible(true);
        agent.set(null, null);
        server = new UploadServer();
        pointAt(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each recorded post is a path and a body; a match needs the exact path and the fragment
     * anywhere in the body.
     */
    private boolean posted(String path, String part) {
        for (String[] post : server.posts()) {
            if (post[0].equals(path) && post[1].contains(part)) return true;
        }
        return false;
    }

    /**
     * Creates the centre from the start that the app made itself once a call reached its provider,
     * as the system would. A later creation in the same test is the system's restart of the sticky
     * centre, which comes with no intent.
     */
    private ServiceController<iDataCenterService> startCentre() {
        // getNextStartedService removes the intent from the queue, so a second call in one test
        // gets null, which is the restart case described above.
        return Robolectric.buildService(iDataCenterService.class, shadowOf(app).getNextStartedService()).create();
    }

    @Test
    public void reportIsUploadedAndMarkedUploaded() throws Exception {
        // Peeking leaves the intent queued for startCentre; it is already there before the test
        // body does anything, from the provider calls made in setUp.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(iDataCenterService.class.getName(), started.getComponent().getClassName());
        startCentre();
        iDataAPI.reportSend(app, APP, "key", "mode", "{\"hdmi\":2}");
        // The wait ends when the row is marked uploaded; the post is then expected to be on record
        // with the report's JSON.
        Host.runUntil(() -> "1".equals(IDataApiTest.first(app, iDataAPI.DATA_CONTENT_URI, "uploaded", "key = 'mode'")));
        assertTrue(posted("/api/egg/1", "\"hdmi\":2"));
    }

    @Test
    public void cloudConfigurationIsFetchedIntoTheTable() throws Exception {
        // The configuration is posted to the server's configuration path first; the centre's later
        // fetch from that path is what fills the table.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(UploadServer.CONFIG_PATH)).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write("[{\"app\":\"launcher\",\"data\":{\"theme\":\"dark\"}},{\"app\":\"player\",\"data\":{\"hdr\":\"on\"}}]"
                .getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, c.getResponseCode());

        // Runs a collection directly instead of waiting for the alarm.
        startCentre().get().onStartCommand(new Intent(iDataCenterManager.DATA_COLLECTION_ACTION), 0, 1);
        Host.runUntil(() -> "on".equals(IDataApiTest.first(app, iDataAPI.CONFIGURATION_CONTENT_URI, "value",
                "sub_app = 'player' and name = 'hdr'")));
        // Fetched rows arrive marked uploaded, and the launcher key must exist once, not
        // duplicated.
        assertEquals("1", IDataApiTest.first(app, iDataAPI.CONFIGURATION_CONTENT_URI, "uploaded", "sub_app = 'launcher'"));
        Cursor launcher = app.getContentResolver().query(iDataAPI.CONFIGURATION_CONTENT_URI, new String[] {"value"},
                "sub_app = 'launcher' and name = 'theme'", null, null);
        assertEquals(1, launcher.getCount());
        launcher.close();
    }

    @Test
    public void collectionReportsTheInstalledApplications() throws Exception {
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.name = "com.example.game.Main";
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.applicationInfo = new ApplicationInfo();
        game.activityInfo.applicationInfo.packageName = "com.example.game";
        game.activityInfo.applicationInfo.sourceDir = "/data/app/com.example.game/base.apk";
        game.nonLocalizedLabel = "Example Game";
        // Registers a launcher activity so that the package manager's launcher query returns it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);

        startCentre().get().onStartCommand(new Intent(iDataCenterManager.DATA_COLLECTION_ACTION), 0, 1);
        Host.runUntil(() -> IDataApiTest.first(app, iDataAPI.DATA_CONTENT_URI, "data", "key = 'installed_applications'") != null);
        JSONObject report = new JSONObject(IDataApiTest.first(app, iDataAPI.DATA_CONTENT_URI, "data",
                "key = 'installed_applications'"));
        // The report keys each package with its dots turned into underscores and maps it to the
        // label.
        assertEquals("Example Game", report.getString("com_example_game"));
    }

    /** A client app's provider, marked as one by its "idata_meta" meta-data alone. */
    public static class ClientProvider extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; copy-on-write
         * lists allow reading while another thread adds.
         */
        static final List<String> queried = new CopyOnWriteArrayList<String>();
        static final List<Cursor> answered = new CopyOnWriteArrayList<Cursor>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            queried.add(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            answered.add(cursor);
            return cursor;
        }
    }

    @Test
    public void providerMarkedByMetaDataIsCollectedAndItsCursorsClosed() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.name = "com.example.stats.StatsProvider";
        provider.packageName = "com.example.stats";
        provider.authority = "com.example.stats.idata";
        provider.metaData = new Bundle();
        provider.metaData.putBoolean("idata_meta", true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = provider.packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = provider.packageName;
        pkg.providers = new ProviderInfo[] {provider};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(ClientProvider.class).create(provider.authority);
        // Cleared after create so that entries left by earlier tests in the same JVM do not count.
        ClientProvider.queried.clear();
        ClientProvider.answered.clear();

        startCentre().get().onStartCommand(new Intent(iDataCenterManager.DATA_COLLECTION_ACTION), 0, 1);
        // Waiting for /diagnosis and then 500 ms more gives the centre time to finish its other
        // queries and close their cursors before the checks.
        Host.runUntil(() -> ClientProvider.queried.contains("/diagnosis"));
        Thread.sleep(500);
        assertTrue(ClientProvider.queried.contains("/data"));
        for (Cursor cursor : ClientProvider.answered) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void releaseModeOffSendsNothing() throws Exception {
        setting(app, "release_mode", "0");
        startCentre();
        iDataAPI.reportSend(app, APP, "key", "mode", "quiet");
        // The report is still stored locally; only sending is off.
        Host.runUntil(() -> IDataApiTest.first(app, iDataAPI.DATA_CONTENT_URI, "data", "key = 'mode'") != null);
        // Five seconds of looper time plus half a second of real time give any scheduled upload
        // the chance to run, so the empty post list below means none was made.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Thread.sleep(500);
        assertEquals(0, server.posts().size());
        assertEquals("0", IDataApiTest.first(app, iDataAPI.DATA_CONTENT_URI, "uploaded", "key = 'mode'"));
    }

    @Test
    public void countersAreResetOnlyAfterASuccessfulUpload() throws Exception {
        Counter.count(app, APP, "key", "launch", 4);
        Host.runUntil(() -> "4".equals(IDataApiTest.first(app, Counter.COUNTER_CONTENT_URI, "count", "key = 'launch'")));
        // Points the counter URL at an address where the upload fails, leaving the count of 4 in
        // place.
        setting(app, "server_count_url", "http://127.0.0.1:9/none");
        ServiceController<iDataCenterService> centre = startCentre();
        centre.get().onStartCommand(new Intent(iDataCenterManager.DATA_COLLECTION_ACTION), 0, 1);
        // 110 seconds of looper time and two real seconds let the collection and its failed
        // counter upload finish first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(110));
        Thread.sleep(2000);
        assertEquals("4", IDataApiTest.first(app, Counter.COUNTER_CONTENT_URI, "count", "key = 'launch'"));
        // Destroyed before the URL is restored; the next startCentre finds the queue empty and so
        // creates the service as a restart without an intent.
        centre.destroy();

        setting(app, "server_count_url", server.url("/api/status/counter/1"));
        startCentre().get().onStartCommand(new Intent(iDataCenterManager.DATA_COLLECTION_ACTION), 0, 1);
        Host.runUntil(() -> "0".equals(IDataApiTest.first(app, Counter.COUNTER_CONTENT_URI, "count", "key = 'launch'")));
        // The count returns to 0 together with the successful post, whose body carries "launch":4.
        assertTrue(posted("/api/status/counter/1", "\"launch\":4"));
    }

    @Test
    public void collectionIsScheduledFromTheLastOneOrRetriedSoon() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Taken before the centre starts, so each delay below also includes the time the test
        // itself took; the windows allow for that.
        long now = System.currentTimeMillis();
        startCentre();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long retry = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - now;
        // With no last collection time, the centre retries about 20 s out; the window of 19000 to
        // 30000 ms leaves room for slow runs.
        assertTrue("retry in about 20 s, was " + retry, retry >= 19000 && retry < 30000);

        // A last collection two minutes before now and a next alarm about three minutes after now
        // put the trigger near five minutes after the last collection.
        setting(app, "last_data_collection_time", String.valueOf(now - 2 * 60000));
        startCentre();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - now;
        assertTrue("next in about 3 min, was " + next, next >= 170000 && next < 190000);
    }
}
