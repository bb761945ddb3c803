/*
 * Decodes a versioned binary trace payload into three sections (audio routing, subwoofer and
 * soundbar state) and renders them as JSON. parse checks a leading version byte of 1. It then
 * walks a run of 3-byte headers, picks a section class by the header id and advances by that
 * class's fixed SIZE, while each section object reads its own bytes from the shared array. The
 * decoded sections are kept in the three public fields, which parse only assigns and never clears.
 * parseInfo2Str builds a fresh instance, parses from offset 1 and writes the sections through
 * their dump methods, with c2s and c2ans turning numeric codes back into constant names or Name
 * labels by reflection.
 */
package com.xiaomi.mitv.soundbar.protocol;

import android.util.JsonWriter;

import com.xiaomi.mitv.utils.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

public class TraceInfo0x816 {
    private static final String TAG = "TraceInfo0x816";
    /**
     * Set by parse from a section with id 0 and null until then; a later section with the same id
     * replaces it.
     */
    public AudioRouting mAudioRouting;
    /**
     * Set by parse from a section with id 1, replaced by any later one.
     */
    public Subwoofer mSubwoofer;
    /**
     * Set by parse from a section with id 2; parse reports success only once all three section
     * fields are non-null.
     */
    public SoundBar mSoundBar;

    /**
     * The only accepted value of the payload's first byte; any other value makes parse return
     * false before any section is read.
     */
    private final static int VERSION_FLAG = 1;

    /**
     * Section ids compared with Header.id; any other id stops the parse loop.
     */
    private final static int AUDIO_ROUTING = 0;
    private final static int WOOFER = 1;
    private final static int SYSTEM = 2;

    /**
     * Three-byte section prefix: byte 0 carries id in its low nibble and size in its high nibble,
     * and bytes 1 and 2 form the timestamp. Callers must keep offset+2 inside data, which parse
     * ensures through its loop bound.
     */
    public static final class Header {
        static final int SIZE = 3;

        int id;     // 4 bit
        int size;   // 4 bit
        int timestamp; // 16 bit

        public Header(byte[] data, int offset) {
            id = ByteUtil.low4(data[offset]);
            size = ByteUtil.high4(data[offset]);
            offset ++;
            // The offset++ in the first argument is evaluated before the second argument, so the
            // bytes passed are offset+1 and offset+2, in that order.
            timestamp = ByteUtil.signed16(data[offset++], data[offset]);
        }
    }

    /**
     * Ten-byte audio routing body, read starting right after its header.
     */
    public static final class AudioRouting {
        public final static int SIZE = 10;

        /**
         * Codes for the 4-bit a2dp state nibbles; c2s returns the field name itself, so renaming a
         * field changes both the JSON and the str_ methods' output.
         */
        public static final class A2dp_stream_state {
            public final static int dle = 0x0;
            public final static int discovering = 0x1;
            public final static int configuring = 0x2;
            public final static int configured = 0x3;
            public final static int opening = 0x4;
            public final static int open = 0x5;
            public final static int starting = 0x6;
            public final static int streaming = 0x7;
            public final static int suspending = 0x8;
            public final static int closing = 0x9;
            public final static int reconfiguring = 0xA;
            public final static int aborting = 0xB;
        }

        /**
         * Codes for the avrcp status bytes, which are read unsigned so that a 0xFF byte can match
         * error.
         */
        public static final class Avrcp_play_status {
            public final static int stopped = 0;
            public final static int playing = 1;
            public final static int paused = 2;
            public final static int fwd_seek = 3;
            public final static int rev_seek = 4;
            public final static int error = 0xFF;
        }

        /**
         * Source codes labelled through Name for c2ans; ANALOG and SPDIF share a label, as do AG1
         * and AG2, so a label cannot be mapped back to a single code.
         */
        public static final class Audio_source {
            @Name("无音源")
            public final static int none = 0;
            @Name("FM")
            public final static int FM = 1;
            @Name("电视")
            public final static int ANALOG = 2;
            @Name("电视")
            public final static int SPDIF = 3;
            @Name("USB")
            public final static int USB = 4;
            @Name("我的手机")
            public final static int AG1 = 5;
            @Name("我的手机")
            public final static int AG2 = 6;
            @Name("小米电视")
            public final static int I2S = 7;

        }

        public final Header header;
        public final int audio_source;

        public final boolean spdif_ready;
        public final boolean aux_ready;
        public final boolean woofer_ready;
        public final boolean woofer_media_ready;
        public final int primary_a2dp_stream_state;
        public final int secondary_a2dp_stream_state;
        public final int avrcp_play1_status;
        public final int avrcp_play2_status;
        public final int spdif_time;
        public final int bt_time;
        public final int aux_time;

        AudioRouting(byte[] data, int offset, Header h) {
            header = h;
            int pos = offset;
            // Byte 0 holds the source in its low nibble, and the readiness flags are tested
            // through ByteUtil.isSet with bit indices 5 to 8.
            audio_source = ByteUtil.low4(data[pos]);

            spdif_ready = ByteUtil.isSet(data[pos], 5);
            aux_ready = ByteUtil.isSet(data[pos], 6);
            woofer_ready = ByteUtil.isSet(data[pos], 7);
            woofer_media_ready = ByteUtil.isSet(data[pos], 8);
            pos++;
            // Byte 1 packs both stream states, primary in the low nibble and secondary in the high
            // one.
            primary_a2dp_stream_state = ByteUtil.low4(data[pos]);
            secondary_a2dp_stream_state = ByteUtil.high4(data[pos]);
            pos++;
            // Masking with 0xFF keeps the status in the range 0 to 255, so a 0xFF byte yields 255
            // and matches Avrcp_play_status.error instead of -1.
            avrcp_play1_status = data[pos] & 0xFF;
            pos++;
            avrcp_play2_status = data[pos] & 0xFF;
            pos++;
            // Each time takes two unsigned bytes, so pos advances twice per field: 4 to 5, 6 to 7,
            // 8 to 9.
            spdif_time = ((data[pos++] & 0xFF) << 8) + (data[pos] & 0xFF);
            pos++;
            bt_time = ((data[pos++] & 0xFF) << 8) + (data[pos] & 0xFF);
            pos++;
            aux_time = ((data[pos++] & 0xFF) << 8) + (data[pos] & 0xFF);
        }

        /**
         * Returns the Name label through c2ans; an unlabelled code such as 9 gives the class name
         * followed by 9.
         */
        public String str_source() {
            return c2ans(new Audio_source(), audio_source);
        }

        /**
         * A fresh instance is passed only because c2s reads the constants through an object; the
         * result is the name of the matching A2dp_stream_state field.
         */
        public String str_primary_a2dp_state() {
            return c2s(new A2dp_stream_state(), primary_a2dp_stream_state);
        }

        public String str_secondary_a2dp_state() {
            return c2s(new A2dp_stream_state(), secondary_a2dp_stream_state);
        }

        public String str_avrcp_1_status() {
            return c2s(new Avrcp_play_status(), avrcp_play1_status);
        }

        public String str_avrcp_2_status() {
            return c2s(new Avrcp_play_status(), avrcp_play2_status);
        }

        /**
         * Adds an audio_routing member to a JSON object the caller has already opened with
         * beginObject; codes are written as names or labels, while flags and times stay raw.
         */
        private void dump(JsonWriter writer) throws IOException {
            writer.name("audio_routing").beginObject()
                    .name("timestamp").value(header.timestamp)
                    .name("audio_source").value(c2ans(new Audio_source(), audio_source))
                    .name("spdif_ready").value(spdif_ready)
                    .name("aux_ready").value(aux_ready)
                    .name("woofer_ready").value(woofer_ready)
                    .name("woofer_media_ready").value(woofer_media_ready)
                    .name("primary_a2dp_stream_state").value(c2s(new A2dp_stream_state(), primary_a2dp_stream_state))
                    .name("secondary_a2dp_stream_state").value(c2s(new A2dp_stream_state(), secondary_a2dp_stream_state))
                    .name("avrcp_play1_status").value(c2s(new Avrcp_play_status(), avrcp_play1_status))
                    .name("avrcp_play2_status").value(c2s(new Avrcp_play_status(), avrcp_play2_status))
                    .name("spdif_time").value(spdif_time)
                    .name("bt_time").value(bt_time)
                    .name("aux_time").value(aux_time)
                    .endObject();
        }
    }

    /**
     * Seven-byte body of counters and per-source woofer volumes.
     */
    public static final class Subwoofer {
        public final static int SIZE = 7;

        public final Header header;
        public final int connected_fail_count;
        public final int no_find_count;
        public final int spdif_woofer_volume;
        public final int primary_bt_woofer_volume;
        public final int secondary_bt_woofer_volume;
        public final int aux_woofer_volume;
        public final int restart_inquiry;

        Subwoofer(byte[] data, int offset, Header h) {
            header = h;
            int pos = offset;
            // Each byte is widened as a signed Java byte, so 0xFF becomes -1 and the values range
            // from -128 to 127.
            connected_fail_count = data[pos++];
            no_find_count = data[pos++];
            spdif_woofer_volume = data[pos++];
            primary_bt_woofer_volume = data[pos++];
            secondary_bt_woofer_volume = data[pos++];
            aux_woofer_volume = data[pos++];
            restart_inquiry = data[pos];
        }

        /**
         * Picks the woofer volume for an Audio_source code: I2S uses the spdif volume, AG1 and AG2
         * the primary and secondary bt volumes, and ANALOG the aux volume. Any other code returns
         * -1, which a stored 0xFF byte also produces, so -1 alone does not tell the two cases
         * apart.
         */
        public int volumeOfSource(int source) {
            switch (source) {
                case AudioRouting.Audio_source.I2S:
                    return spdif_woofer_volume;
                case AudioRouting.Audio_source.AG1:
                    return primary_bt_woofer_volume;
                case AudioRouting.Audio_source.AG2:
                    return secondary_bt_woofer_volume;
                case AudioRouting.Audio_source.ANALOG:
                    return aux_woofer_volume;
                default:
                    return -1;
            }
        }

        /**
         * Like AudioRouting.dump, this needs an open JSON object and adds a subwoofer member
         * holding raw integer values.
         */
        public void dump(JsonWriter writer) throws IOException {
            writer.name("subwoofer").beginObject()
                    .name("timestamp").value(header.timestamp)
                    .name("connected_fail_count").value(connected_fail_count)
                    .name("no_find_count").value(no_find_count)
                    .name("spdif_woofer_volume").value(spdif_woofer_volume)
                    .name("primary_bt_woofer_volume").value(primary_bt_woofer_volume)
                    .name("secondary_bt_woofer_volume").value(secondary_bt_woofer_volume)
                    .name("aux_woofer_volume").value(aux_woofer_volume)
                    .name("restart_inquiry").value(restart_inquiry)
                    .endObject();
        }
    }

    /**
     * Fourteen-byte body whose last four bytes are optional: parse accepts it with ten bytes and
     * still advances by SIZE.
     */
    public static final class SoundBar {
        public final static int SIZE = 14;

        public final Header header;
        public final int spdif_sysvol;
        public final int primary_bt_sysvol;
        public final int secondary_bt_sysvol;
        public final int aux_sysvol;
        public final int slots_threshold_count;
        public final int spdif_count;
        public final int primary_bt_count;
        public final int secondary_bt_count;
        public final int aux_count;
        public final boolean safety_mode;
        public final int volume_up_button_count;
        public final int volume_down_button_count;
        public final int play_pause_button_count;
        public final int skip_forward_button_count;

        SoundBar(byte[] data, int offset, Header h) {
            header = h;
            int pos = offset;
            // Signed byte reads, as in Subwoofer, so 0xFF gives -1.
            spdif_sysvol = data[pos++];
            primary_bt_sysvol = data[pos++];
            secondary_bt_sysvol = data[pos++];
            aux_sysvol = data[pos++];
            slots_threshold_count = data[pos++];
            spdif_count = data[pos++];
            primary_bt_count = data[pos++];
            secondary_bt_count = data[pos++];
            aux_count = data[pos++];
            // Byte 9 supplies only the safety flag, tested by ByteUtil.isSet with bit index 1.
            safety_mode = ByteUtil.isSet(data[pos++], 1);
            // button counters are only present in longer payloads
            if (data.length >= pos + 4) {
                volume_up_button_count = data[pos++];
                volume_down_button_count = data[pos++];
                play_pause_button_count = data[pos++];
                skip_forward_button_count = data[pos++];
            } else {
                // -1 marks absent counters, and dump writes it unchanged.
                volume_up_button_count = -1;
                volume_down_button_count = -1;
                play_pause_button_count = -1;
                skip_forward_button_count = -1;
            }
        }

        /**
         * Same mapping as Subwoofer.volumeOfSource, but over the system volumes; unmapped codes
         * give -1.
         */
        public int volumeOfSource(int source) {
            switch (source) {
                case AudioRouting.Audio_source.I2S:
                    return spdif_sysvol;
                case AudioRouting.Audio_source.AG1:
                    return primary_bt_sysvol;
                case AudioRouting.Audio_source.AG2:
                    return secondary_bt_sysvol;
                case AudioRouting.Audio_source.ANALOG:
                    return aux_sysvol;
                default:
                    return -1;
            }
        }

        /**
         * Adds a soundbar member to an open object; absent button counters appear as -1.
         */
        public void dump(JsonWriter writer) throws IOException {
            writer.name("soundbar").beginObject()
                    .name("timestamp").value(header.timestamp)
                    .name("spdif_sysvol").value(spdif_sysvol)
                    .name("primary_bt_sysvol").value(primary_bt_sysvol)
                    .name("secondary_bt_sysvol").value(secondary_bt_sysvol)
                    .name("aux_sysvol").value(aux_sysvol)
                    .name("slots_threshold_count").value(slots_threshold_count)
                    .name("spdif_count").value(spdif_count)
                    .name("primary_bt_count").value(primary_bt_count)
                    .name("secondary_bt_count").value(secondary_bt_count)
                    .name("aux_count").value(aux_count)
                    .name("safety_mode").value(safety_mode)
                    .name("volume_up_button_count").value(volume_up_button_count)
                    .name("volume_down_button_count").value(volume_down_button_count)
                    .name("play_pause_button_count").value(play_pause_button_count)
                    .name("skip_forward_button_count").value(skip_forward_button_count)
                    .endObject();
        }
    }

    /**
     * Parses from index 0, so the version must be the first byte.
     */
    public boolean parse(byte[] data) {
        return parse(data, 0);
    }

    /**
     * Returns true only when all three section fields are non-null after the walk; because nothing
     * is cleared here, sections left by an earlier call on the same instance also count.
     */
    public boolean parse(byte[] data, int offset) {
        int pos = offset;
        // A negative offset, or one at or past the end, leaves no version byte; an empty array
        // with offset 0 is one example.
        if (pos < 0 || pos >= data.length) {
            Log.logD(TAG, "Empty payload");
            return false;
        }
        // Any byte other than 1 rejects the whole payload before sections are read.
        int version = data[pos];
        if (version != VERSION_FLAG) {
            Log.logD(TAG,
                    "Bad version " + version + ", require: " + VERSION_FLAG);
            return false;
        }

        pos ++;
        // At least four bytes must remain: a header plus one body byte. With a data length of 14
        // and pos 1, the test 4 < 14 passes, a header is read at 1 to 3 and an audio routing body
        // at 4 to 13 fits exactly, leaving pos at 14 and ending the loop.
        while (pos + 3 < data.length) {
            Header header = new Header(data, pos);
            // The body length comes from the section class's SIZE, not from the header's size
            // nibble.
            pos += Header.SIZE;
            if (header.id == AUDIO_ROUTING) {
                // A short body stops the walk but keeps the sections already decoded, so the
                // return value then depends on which sections were seen.
                if (!fits(data, pos, AudioRouting.SIZE)) {
                    Log.logD(TAG, "Truncated section " + header.id);
                    break;
                }
                mAudioRouting = new AudioRouting(data, pos, header);
                pos += AudioRouting.SIZE;
            } else if (header.id == WOOFER) {
                if (!fits(data, pos, Subwoofer.SIZE)) {
                    Log.logD(TAG, "Truncated section " + header.id);
                    break;
                }
                mSubwoofer = new Subwoofer(data, pos, header);
                pos += Subwoofer.SIZE;
            } else if (header.id == SYSTEM) {
                // button counters (last 4 bytes) are optional
                if (!fits(data, pos, SoundBar.SIZE - 4)) {
                    Log.logD(TAG, "Truncated section " + header.id);
                    break;
                }
                mSoundBar = new SoundBar(data, pos, header);
                // Advancing by the full 14 bytes even when only ten were present puts pos past the
                // end, which ends the loop.
                pos += SoundBar.SIZE;
            } else {
                // An unknown id ends the walk, since the body length of such a section is not
                // known.
                Log.logD(TAG, "Bad id " + header.id);
                break;
            }
        }

        return mAudioRouting != null && mSubwoofer != null && mSoundBar != null;
    }

    /**
     * Written as size <= data.length - pos so that pos + size cannot overflow; a length of 14, pos
     * 4 and size 10 give 10 <= 10, which is true.
     */
    private static boolean fits(byte[] data, int pos, int size) {
        return pos >= 0 && size <= data.length - pos;
    }

    /**
     * Runtime retention lets c2ans read labels by reflection; without it, isAnnotationPresent
     * would return false and c2ans would fall back to the class name.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Name {
        String value() default "";
    }

    /**
     * Returns the name of the first declared static int field equal to value; declared-field order is
     * not guaranteed by reflection. With no match, it returns the class name followed by the
     * value, for example a name ending in "A2dp_stream_state12" for 12.
     */
    public static String c2s(Object t, int value) {
        Class cls = t.getClass();
        try {
            Field[] declaredFields = cls.getDeclaredFields();
            for (Field field : declaredFields) {
                // getInt on a static field ignores t, which only supplies the class; a field that
                // is not an int throws, which ends the loop in the catch and leads to the
                // fallback.
                int v = field.getInt(t);
                if (v == value) {
                    return field.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cls.getName() + value;
    }

    /**
     * Works like c2s but returns the Name value of the first field that both equals value and
     * carries Name, skipping matching fields without Name. For Audio_source, 3 gives the SPDIF
     * label, while 8 gives the class name followed by 8.
     */
    public static String c2ans(Object t, int value) {
        Class cls = t.getClass();
        try {
            Field[] declaredFields = cls.getDeclaredFields();
            for (Field field : declaredFields) {
                int v = field.getInt(t);
                if (v == value && field.isAnnotationPresent(Name.class)) {
                    Name annotation = field.getAnnotation(Name.class);
                    return annotation.value();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cls.getName() + value;
    }

    /**
     * Produces a JSON object with a raw member taken from ByteUtil.bytes2String over the payload
     * from index 1, followed by either the three section objects in routing, subwoofer, soundbar
     * order or an error member. Both the raw dump and parse skip byte 0, so the version byte must
     * sit at index 1.
     */
    public static String parseInfo2Str(byte[] tracePayload) {
        StringWriter swrite = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(swrite);
        // A fresh instance, so sections from earlier payloads cannot make parse succeed.
        TraceInfo0x816 info = new TraceInfo0x816();
        try {
            jsonWriter.beginObject();
            jsonWriter.name("raw").value(ByteUtil.bytes2String(tracePayload, 1));

            // The dumps run only on success, which guarantees that all three section fields are
            // non-null.
            if (info.parse(tracePayload, 1)) {
                info.mAudioRouting.dump(jsonWriter);
                info.mSubwoofer.dump(jsonWriter);
                info.mSoundBar.dump(jsonWriter);
            } else {
                jsonWriter.name("error").value("parse failed!");
            }

            jsonWriter.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return swrite.toString();
    }
}
