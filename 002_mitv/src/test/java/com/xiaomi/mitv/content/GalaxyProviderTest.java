/*
 * Checks the cloud-table provider against JSON files written into a temporary tables directory,
 * which setUp names through a system property that the OAuth client reads. The firmware tests
 * cover which versions are listed, in what order, and which update is chosen. The FAQ tests cover
 * building a list from posts, the saved string form and partial loads.
 */
package com.xiaomi.mitv.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.infra.galaxy.android.GalaxyOAuthClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A7 and A8: firmware versions and FAQ from the cloud tables, and their data classes. */
@RunWith(RobolectricTestRunner.class)
public class GalaxyProviderTest {
    private File tables;

    /**
     * Writes one table as <name>.json in the current tables directory, replacing any earlier
     * content, so a test can rewrite a table midway.
     */
    private void table(String name, String json) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tables, name + ".json"));
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * One firmware record: the code goes into the key as decimal text, so 0x108 becomes "264", and
     * every attribute, including size and flag, is a string.
     */
    private static String version(int code, String name, int flag) {
        return "{\"key\":{\"version_code\":\"" + code + "\"},\"attributes\":{\"version_name\":\"" + name
                + "\",\"description\":\"fixes\",\"url\":\"http://127.0.0.1/" + name + ".dfu\",\"size\":\"2048\",\"flag\":\"" + flag + "\"}}";
    }

    @Before
    public void setUp() throws Exception {
        tables = Files.createTempDirectory("tables").toFile();
        System.setProperty(GalaxyOAuthClient.TABLES_DIR_PROPERTY, tables.getPath());
        // File order is 0x108 stable, 0x10A dev, 0x109 beta, 0x107 stable, and the ordering
        // assertions below rely on it.
        table("soundbar_firmware_dfu", "[" + version(0x108, "1.0.8", FirmwareVersion.RELEASE_FLAG_STABLE) + ","
                + version(0x10A, "1.0.10", FirmwareVersion.RELEASE_FLAG_DEV) + ","
                + version(0x109, "1.0.9", FirmwareVersion.RELEASE_FLAG_BETA) + ","
                + version(0x107, "1.0.7", FirmwareVersion.RELEASE_FLAG_STABLE) + "]");
    }

    @Test
    public void listLeavesOutDevBuildsInReverseScanOrder() {
        List<FirmwareVersion> versions = new GalaxyProvider().listVersion();
        // Dropping the dev build leaves 1.0.8, 1.0.9, 1.0.7 in file order; reversed, that is
        // 1.0.7, 1.0.9, 1.0.8.
        assertEquals(3, versions.size());
        assertEquals("1.0.7", versions.get(0).codeName);
        assertEquals("1.0.9", versions.get(1).codeName);
        assertEquals("1.0.8", versions.get(2).codeName);
        assertEquals(2048, versions.get(2).size);
    }

    @Test
    public void newVersionIsTheHighestStableAboveTheLocalOne() {
        GalaxyProvider provider = new GalaxyProvider();
        // From 0x107 the answer is 0x108, not the higher 0x109, because 0x109 is beta; from 0x108
        // no stable version is higher, so the result is null.
        assertEquals(0x108, provider.queryNewVersion(0x107).code);
        assertNull(provider.queryNewVersion(0x108));
    }

    @Test
    public void missingTableGivesNothing() {
        // A directory that does not exist makes every table missing.
        System.setProperty(GalaxyOAuthClient.TABLES_DIR_PROPERTY, new File(tables, "none").getPath());
        assertTrue(new GalaxyProvider().listVersion().isEmpty());
        assertNull(new GalaxyProvider().queryNewVersion(0));
    }

    @Test
    public void faqListIsBuiltFromPostsAndFailsOnAMissingAttribute() throws Exception {
        table("soundbar_posts", "[{\"key\":{\"post_at\":\"1700000000\"},\"attributes\":{\"title\":\"Pairing\",\"content\":\"<p>Hold the key</p>\"}}]");
        FaqData faq = new GalaxyProvider().queryFaqList();
        assertEquals(1, faq.getItems().size());
        assertEquals(1700000000L, faq.getItems().get(0).getTimestamp());
        assertEquals("Pairing", faq.getItems().get(0).getTitle());

        table("soundbar_posts", "[{\"key\":{\"post_at\":\"1700000000\"},\"attributes\":{\"title\":\"Pairing\"}}]");
        // A post without content makes the whole query null rather than skipping that post.
        assertNull(new GalaxyProvider().queryFaqList());
    }

    @Test
    public void faqSurvivesSavingAndKeepsWhatCameBeforeBadJson() {
        FaqData faq = new FaqData.Builder().add(new FaqData.Item(1, "One", "<b>1</b>")).add(new FaqData.Item(2, "Two", "2")).create();
        FaqData again = FaqData.loadString(faq.toString());
        assertEquals(2, again.getItems().size());
        assertEquals("<html><head><meta charset=\"UTF-8\"></head><body><b>1</b></body></html>",
                again.getItems().get(0).getHtmlContent());

        // The second item has a non-numeric id and no title or content; loading keeps the item
        // read before it.
        FaqData partial = FaqData.loadString("[{\"id\":1,\"title\":\"One\",\"content\":\"1\"},{\"id\":\"x\"}]");
        assertEquals(1, partial.getItems().size());
    }

    @Test
    public void firmwareLabels() {
        FirmwareVersion v = new FirmwareVersion();
        v.flag = FirmwareVersion.RELEASE_FLAG_STABLE;
        assertEquals("稳定版", v.strFlag());
        v.flag = 9;
        assertEquals("DEV", v.strFlag());
        v.size = 1500;
        // 1500 bytes, about 1.46 KB, is shown in whole kilobytes.
        assertEquals("1KB", v.strSize());
    }
}
