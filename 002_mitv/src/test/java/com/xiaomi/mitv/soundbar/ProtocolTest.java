/*
 * Checks the byte-level rules beneath the soundbar jobs: reply parsers chosen by command id,
 * ByteUtil's nibble, byte and hex helpers, the UserEQ0x21A encoding, version codes, and the CRC
 * that DfuUpdate keeps for an image. The parser cases go through parse(), which wraps int payloads
 * in a GaiaCommand.
 */
package com.xiaomi.mitv.soundbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;

import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.xiaomi.mitv.soundbar.gaia.DfuCrc;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.protocol.ByteUtil;
import com.xiaomi.mitv.soundbar.protocol.UserEQ0x21A;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The rules the soundbar jobs rest on: reply parsers, byte helpers, versions and the DFU CRC. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Each int is narrowed to a byte, so 0xF6 becomes -10; the command carries bit 0x8000 on top
     * of the id the parser is looked up by.
     */
    private static Object parse(int command, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        return GaiaResultPayloadParser.findParse(command).parse(new GaiaCommand(10, command | 0x8000, p));
    }

    @Test
    public void replyParsersReadAfterTheStatusByte() throws Exception {
        // The first payload byte is the status, 0 here; values start at the next byte.
        assertEquals((byte) -10, parse(0x0806, 0, 0xF6));
        assertEquals(true, parse(0x080A, 0, 1));
        // 770 is 0x0302; the value bytes 1 and 2, read big-endian, give 0x0102.
        assertEquals((short) 0x0102, parse(770, 0, 1, 2));
        assertArrayEquals(new Byte[] {5, 1}, (Byte[]) parse(0x0804, 0, 5, 1));
        // A payload one byte too short for the pair gives null, not a partial array.
        assertNull(parse(0x0804, 0, 5));
        assertEquals("1.0.9", parse(0x0304, 0, 0, 1, 0, 0x0A, 0, 1, 1, 9));
        assertNull(parse(0x0304, 0, 1, 9));
        // An id with no parser gives null from findParse itself.
        assertNull(GaiaResultPayloadParser.findParse(0x0808));
        assertEquals(0, new JSONObject((String) parse(0x0816, 0, 2)).getString("raw").indexOf("02"));
        JSONObject routing = new JSONObject((String) parse(0x0816, 0, 1,
                0x00, 0, 1, 7, 0x77, 0, 0, 0x01, 0x80, 0x80, 0x00, 0, 5,
                0x01, 0, 2, 0, 0, 1, 2, 3, 4, 5,
                0x02, 0, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 0, 0, 0, 0)).getJSONObject("audio_routing");
        // 384 is 0x0180 and 32768 is 0x8000, the byte pairs 0x01 0x80 and 0x80 0x00 of the first
        // block read big-endian.
        assertEquals(384, routing.getInt("spdif_time"));
        assertEquals(32768, routing.getInt("bt_time"));
        // 0x32 splits into band 3 and parameter 2, and 0xFF 0xFE is -2 as a signed 16-bit value.
        assertEquals(new UserEQ0x21A(1, 3, 2, -2).toString(), parse(0x029A, 0, 0x01, 0x32, 0xFF, 0xFE).toString());
    }

    @Test
    public void byteHelpers() {
        assertEquals(0x0B, ByteUtil.low4((byte) 0xAB));
        assertEquals(0x0A, ByteUtil.high4((byte) 0xAB));
        assertEquals((byte) 0x34, ByteUtil.low8(0x1234));
        assertEquals((byte) 0x12, ByteUtil.high8(0x1234));
        // Bit positions count from 1, so 0x01 has bit 1 set and not bit 2.
        assertTrue(ByteUtil.isSet((byte) 0x01, 1));
        assertFalse(ByteUtil.isSet((byte) 0x01, 2));
        assertEquals("AB01", ByteUtil.bytes2String(ByteUtil.HexString2Bytes("ab01"), 0));
        assertEquals(-2, ByteUtil.signed16((byte) 0xFF, (byte) 0xFE));
        assertEquals(0x0102, ByteUtil.signed16((byte) 0x01, (byte) 0x02));
    }

    @Test
    public void userEqRoundTrip() {
        UserEQ0x21A eq = new UserEQ0x21A(3, 300);
        byte[] payload = eq.toPayload();
        // 300 is 0x012C; the bank byte 0x01 and the band/parameter byte 0x32 lead the payload.
        assertArrayEquals(new byte[] {0x01, 0x32, 0x01, 0x2C, 0x01}, payload);
        UserEQ0x21A back = UserEQ0x21A.formPayload(payload, 0);
        assertEquals(1, back.mBank);
        assertEquals(3, back.mBand);
        assertEquals(2, back.mParam);
        assertEquals(300, back.mValue);
        assertArrayEquals(new byte[] {0x01, 0x32}, eq.getParamId());
    }

    @Test
    public void versionCodesAndStrings() {
        // "1.2.3" packs to 0x123; a wrong part count, null or a non-numeric part gives 0.
        assertEquals(0x123, GaiaHelper.verCode("1.2.3"));
        assertEquals("1.2.3", GaiaHelper.verStr(0x123).toString());
        assertEquals(0, GaiaHelper.verCode("1.2"));
        assertEquals(0, GaiaHelper.verCode(null));
        assertEquals(0, GaiaHelper.verCode("1.x.3"));
        assertEquals("n/a", GaiaHelper.verStr(0).toString());
    }

    @Test
    public void dfuCrcIsSentWithItsHalvesSwapped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        DfuUpdate update = new DfuUpdate(app, new SoundBarManager(app, thread), "unused");
        byte[] image = {1, 2, 3, 4, 5, 6};
        long crc = DfuCrc.fileCrc(image);
        update.handleDfuInMemorySelected(image);
        Field f = DfuUpdate.class.getDeclaredField("mCrc");
        f.setAccessible(true);
        // With the halves swapped, a CRC of 0x12345678 is kept as 0x56781234.
        assertEquals(((crc & 0xFFFF) << 16) | (crc >>> 16), f.getLong(update));
        // Two separate arrays with the same bytes give equal CRCs, so the CRC depends only on
        // content.
        assertEquals(DfuCrc.fileCrc(image), DfuCrc.fileCrc(new byte[] {1, 2, 3, 4, 5, 6}));
    }
}
