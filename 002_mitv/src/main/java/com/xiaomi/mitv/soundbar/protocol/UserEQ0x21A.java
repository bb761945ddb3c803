/*
 * Holds one user EQ parameter setting (bank, band, param and a 16-bit value) and converts it to
 * and from bytes. toPayload writes a five-byte set command and getParamId only its first two
 * bytes, while formPayload decodes the first four bytes of the same layout from a received array.
 */
package com.xiaomi.mitv.soundbar.protocol;

public class UserEQ0x21A {
    public final int mBank;
    public final int mBand;
    public final int mParam;
    public final int mValue;

    /**
     * Defaults bank to 1 and param to 2, so only band and value vary.
     */
    public UserEQ0x21A(int band, int value) {
        this(1, band, 2, value);
    }

    public UserEQ0x21A(int bank, int band, int param, int value) {
        mBank = bank;
        mBand = band;
        mParam = param;
        mValue = value;
    }

    public byte[] getParamId() {
        byte[] pd = new byte[2];
        int i = 0;
        // The zero high part leaves only the bank, which formPayload reads back with low4.
        pd[i++] = ByteUtil.h_l(0, mBank);
        pd[i] = ByteUtil.h_l(mBand, mParam);
        return pd;
    }

    public byte[] toPayload() {
//        RINGBACK_USER_EQ_BANK(clean 高四位, clean 低四位), RINGBACK_USER_EQ_PARAM_ID(高四位, 低四位), RINGBACK_USER_EQ_VALUE(高8位），RINGBACK_USER_EQ_VALUE（低八位） ，RINGBACK_USER_EQ_SET（1）
        byte[] pd = new byte[5];
        int i = 0;
        pd[i++] = ByteUtil.h_l(0, mBank);
        pd[i++] = ByteUtil.h_l(mBand, mParam);
        // The value is written high byte first, and the trailing 1 is the set flag from the layout
        // note above.
        pd[i++] = ByteUtil.high8(mValue);
        pd[i++] = ByteUtil.low8(mValue);
        pd[i++] = 1;
        return pd;
    }

    /**
     * Needs four bytes from offset: the bank byte, the band/param byte, then the value's high and
     * low bytes; the fifth byte of toPayload output is not read.
     */
    public static UserEQ0x21A formPayload(byte[] data, int offset) {
        int bank = ByteUtil.low4(data[offset]);

//        RINGBACK_USER_EQ_PARAM_ID(高四位, 低四位), RINGBACK_USER_EQ_VALUE(16 位，按高八位到低八位顺序)
        offset += 1;
        int band = ByteUtil.high4(data[offset]);
        int param = ByteUtil.low4(data[offset]);
        offset += 1;
        int value = ByteUtil.signed16(data[offset], data[offset + 1]);
        return new UserEQ0x21A(bank, band, param, value);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Fields are appended with no separator, giving for example bank=1band=3param=2value=-5.
        sb.append("bank=").append(mBank)
                .append("band=").append(mBand)
                .append("param=").append(mParam)
                .append("value=").append(mValue);
        return sb.toString();
    }
}
