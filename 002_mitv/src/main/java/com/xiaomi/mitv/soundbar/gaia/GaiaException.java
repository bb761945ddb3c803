/*
 * Checked exception for a failed soundbar request; it has only the default constructor, so it
 * carries no message.
 */
package com.xiaomi.mitv.soundbar.gaia;

/** A soundbar request failed: no link, a failed status, or no answer in time. */
public class GaiaException extends Exception {

	private static final long serialVersionUID = 1L;
}
