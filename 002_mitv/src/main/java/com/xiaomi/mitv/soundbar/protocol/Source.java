package com.xiaomi.mitv.soundbar.protocol;

/**
 * Integer codes for soundbar audio inputs: NONE, AUX, two Bluetooth (BT1, BT2), SPDIF and MYPHONE.
 */
public final class Source {

	public static final int NONE = 0x00;

	public static final int AUX = 0x02;

	public static final int BT1 = 0x05;

	public static final int BT2 = 0x06;

	public static final int SPDIF = 0x07;

	public static final int MYPHONE = 0x68;

}
