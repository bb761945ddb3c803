/*
 * Declares what a sound-bar device object offers: connecting, main and woofer volume, safety and
 * mute-tone settings, equalizer modes and user equalizer values, version and trace queries,
 * tracker registration and release. Each method except register, unregister and release may throw
 * GaiaException.
 */
package com.xiaomi.mitv.soundbar;

import com.xiaomi.mitv.soundbar.callback.SoundBarStateTracker2;
import com.xiaomi.mitv.soundbar.gaia.GaiaException;
import com.xiaomi.mitv.soundbar.protocol.UserEQ0x21A;

public interface IMiSoundDevice {


    /**
     * Values for the key argument of changeVolume.
     */
    int SOUNDBAR_VOL_INCRESE = 0; //soundbar音量增大
    int SOUNDBAR_VOL_DECRESE = 1; //soundbar音量减小

    /**
     * Byte values for the state argument of setWooferVolume.
     */
    byte WOOFER_VOL_DECRESE = 0x00;//低音音量减小
    byte WOOFER_VOL_INCRESE = 0x01;//低音音量增大
    byte WOOFER_VOL_MUTE = 0x02;//低音静音

    /**
     * Equalizer mode values numbered 1 to 5, used as the int taken by setEQControl and returned by
     * getEQControl.
     */
    int EQ_COSTUM = 0x01;//自定义均衡类型
    int EQ_STANDARD = 0x02;//标准均衡类型
    int EQ_ROCK = 0x03;//摇滚均衡类型
    int EQ_CLEAR = 0x04;//人声均衡类型
    int EQ_LIGHT = 0x05;//乡村均衡类型

    /**
     * Adds the tracker that receives device events; unregister removes it.
     */
    void register(SoundBarStateTracker2 stClient);

    void unregister(SoundBarStateTracker2 stClient);

    boolean connect() throws GaiaException;//连接音响

    String requestModuleVersion() throws GaiaException;//请求当前MCU版本号

    int getVolume() throws GaiaException;//获取当前音量

    boolean changeVolume(int key) throws GaiaException;//改变soundbar音量

    boolean isSubWooferConnected(boolean forceConnect) throws GaiaException;//代表低音耳机连接状态

    boolean setSafetyMod(boolean flag) throws GaiaException;//设置安全模式

    boolean getSafetyMode() throws GaiaException;//获取安全模式

    int getVolumeNoOfStep() throws GaiaException;//获取支持的音量等級

    int getWooferVolume() throws GaiaException;//获取当前低音音量

    boolean setWooferVolume(byte state) throws GaiaException;//设置低音音量

    boolean masterReset() throws GaiaException;//恢复出厂设置

    boolean getMuteToneVolume() throws GaiaException;//获取按键的音效是否打开

    boolean setMuteToneVolume(boolean flag) throws GaiaException;//设置开关机和切换音源时的声音

    boolean connectWoofer() throws GaiaException;//搜索低音耳机并连接

    int getEQControl() throws GaiaException;//获取当前均衡模式

    boolean setEQControl(int key) throws GaiaException;//设置均衡模式

    boolean setUserEQControl(UserEQ0x21A userEQ) throws GaiaException;//设置自定义均衡模式数值

    UserEQ0x21A getUserEQControl(UserEQ0x21A userEQ0x21A) throws GaiaException;//获取自定义均衡模式数值

    String querySystemTraceInfo() throws GaiaException;//获取音响系统所有信息数据

    void release();//关闭于音响的链接
}
