/*
 * Maps Gaia command ids to parsers that turn a reply's payload into a typed value, and findParse
 * looks them up by id. The shared parsers read a single byte, boolean, short or string. Custom
 * parsers pull fields out of fixed-length payloads or hand the payload to protocol classes. A null
 * entry marks a known id with no parsed value, and findParse returns null for it just as it does
 * for an unknown id.
 */
package com.xiaomi.mitv.soundbar;

import com.csr.gaia.android.library.gaia.GaiaCommand;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.protocol.ByteUtil;
import com.xiaomi.mitv.soundbar.protocol.TraceInfo0x816;
import com.xiaomi.mitv.soundbar.protocol.UserEQ0x21A;
import com.xiaomi.mitv.utils.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class GaiaResultPayloadParser<E> {
    /**
     * Raw-typed map filled once in the static block; findParse returns its entries with an
     * unchecked generic type chosen by the caller.
     */
    private static Map<Integer, GaiaResultPayloadParser> sPayloadParserMap = new HashMap<Integer, GaiaResultPayloadParser>();

    public abstract E parse(GaiaCommand raw);

    public static final GaiaResultPayloadParser<Byte> BYTE = new GaiaResultPayloadParser<Byte>() {
        @Override
        public Byte parse(GaiaCommand raw) {
            return raw.getByte();
        }
    };

    public static final GaiaResultPayloadParser<Boolean> BOOLEAN = new GaiaResultPayloadParser<Boolean>() {
        @Override
        public Boolean parse(GaiaCommand raw) {
            return raw.getBoolean();
        }
    };

    public static final GaiaResultPayloadParser<Short> SHORT = new GaiaResultPayloadParser<Short>() {
        @Override
        public Short parse(GaiaCommand raw) {
            // Casts getShort's result to short, keeping the low 16 bits.
            return (short) raw.getShort();
        }
    };

    public static final GaiaResultPayloadParser<String> STRING = new GaiaResultPayloadParser<String>() {
        @Override
        public String parse(GaiaCommand raw) {
            // Decodes the whole payload from offset 0 with ByteUtil.
            return ByteUtil.bytes2String(raw.getPayload(), 0);
        }
    };

    static {
        sPayloadParserMap.put(647, BOOLEAN);
        sPayloadParserMap.put(769, BYTE);
        sPayloadParserMap.put(770, SHORT);
        sPayloadParserMap.put(771, STRING);
        // This second put for 647 replaces BOOLEAN, so findParse(647) returns a VersionParser.
        sPayloadParserMap.put(647, new VersionParser());
        sPayloadParserMap.put(772, new VersionParser());
        sPayloadParserMap.put(387, STRING);

        // A null value registers the id without a parser.
        sPayloadParserMap.put(259, null);
        sPayloadParserMap.put(513, null);

        sPayloadParserMap.put(2057, BOOLEAN);
        sPayloadParserMap.put(2056, null);
        sPayloadParserMap.put(2054, BYTE);
        sPayloadParserMap.put(2052, new GaiaResultPayloadParser<Byte[]>() {
            @Override
            public Byte[] parse(GaiaCommand raw) {
                byte[] payload = raw.getPayload();
                // Accepts only a 3-byte payload. It drops the first byte and boxes the other two,
                // so {s, a, b} gives {a, b}; any other length is logged and returns null.
                if (payload.length == 3) {
                    Byte[] sourceInfo = {payload[1], payload[2]};
                    return sourceInfo;
                } else {
                    Log.logD("fail to call COMMAND_GET_SOURCE=2052 length=" + payload.length);
                }
                return null;
            }
        });
        sPayloadParserMap.put(2053, null);
        sPayloadParserMap.put(2058, BOOLEAN);
        sPayloadParserMap.put(2059, null);
        sPayloadParserMap.put(2060, BYTE);
        sPayloadParserMap.put(2061, BYTE);
        sPayloadParserMap.put(2062, null);
        sPayloadParserMap.put(2063, null);
        sPayloadParserMap.put(2065, BOOLEAN);
        sPayloadParserMap.put(2064, null);
        sPayloadParserMap.put(2067, BYTE);
        sPayloadParserMap.put(2066, null);
        sPayloadParserMap.put(2069, null);
        sPayloadParserMap.put(660, BYTE);
        sPayloadParserMap.put(532, null);

        sPayloadParserMap.put(2070, new GaiaResultPayloadParser<String>() {
            @Override
            public String parse(GaiaCommand raw) {
                byte[] payload = raw.getPayload();
                return TraceInfo0x816.parseInfo2Str(payload);
            }
        });

        sPayloadParserMap.put(538, null);
        sPayloadParserMap.put(666, new GaiaResultPayloadParser<UserEQ0x21A>() {
            @Override
            public UserEQ0x21A parse(GaiaCommand raw) {
                // Parsing starts at payload offset 1, skipping the first byte.
                return UserEQ0x21A.formPayload(raw.getPayload(), 1);
            }
        });
    }

    public static <T> GaiaResultPayloadParser<T> findParse(int command) {
        // The lookup gives null both for an id mapped to null and for an unknown id, so callers
        // cannot tell the two apart.
        if (sPayloadParserMap.containsKey(command)) {
            return sPayloadParserMap.get(command);
        } else {
            return null;
        }
    }


    /**
     * Reads a 9-byte payload as big-endian 16-bit fields at offsets 1, 3, 5 and 7, skipping byte
     * 0. Only the last field, formatted by GaiaHelper.verStr, is returned; source and vendor go
     * only to the debug log. Any other length logs and returns null.
     */
    private static class VersionParser extends GaiaResultPayloadParser<String> {
        @Override
        public String parse(GaiaCommand raw) {
            byte[] payload = raw.getPayload();
            if (payload.length == 9) {
                int source = 0x00;
                int vendor = 0x00;
                boolean csr = false;
                int id = 0x00;
                // Masking with 0xFF stops sign extension; for example, bytes 0x00 and 0x0A combine
                // to 10, and 0x01 and 0x02 to 258.
                source = (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF);
                vendor = (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF);

                csr = source == 0x01 && vendor == 0x0A;
                String data;
                if (csr) {
                    data = "CSR";
                }else
                {
                    data = String.format("Unknown 0x%04X", id);
                }
                id = (payload[5] & 0xFF) << 8 | (payload[6] & 0xFF);
                int dfuVer = (payload[7] & 0xFF) << 8 | (payload[8] & 0xFF);
                String verStr = GaiaHelper.verStr(dfuVer).toString();
                Log.logD("source:" + source + "vendor:" + vendor + " " + data + "  " + GaiaHelper.verStr(dfuVer));
                return verStr;
            } else {
                Log.logD("app version is incorrect with length=" + payload.length);
            }
            return null;
        }
    }
}
