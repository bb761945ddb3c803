/*
 * Adds TV-specific calls on top of MediaPlayer, so normal playback comes from the Android base
 * class while every extra here is inert: info and capture return null, commands and settings
 * return false, and setVolumeIndex does nothing.
 */
package com.xiaomi.mitv.middleware;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Parcel;

/**
 * TvPlayer is diff from Android MediaPlayer API
 * add mi tv service functionality
 */
public class TvPlayer extends MediaPlayer implements Player {
	public VideoInfo getVideoInfo() {return null;}
	public boolean setCommonCommand(String commandName, String... arg) {return false;}
	public Bitmap screenCapture(int format, int type) {return null;}
	public boolean setParameter(int key, Parcel value) {return false;}

    public boolean setPicAspectRatio(int type) {return false;}
    public int getPicAspectRatio() {return SCREEN_RATIO_UNKNOWN;}

    public boolean startPcModeAutoTune() {return false;}
    public void setVolumeIndex(int index) {}
}
