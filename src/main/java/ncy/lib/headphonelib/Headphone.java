/*
 * Static front end for the library. init builds one shared HeadphoneDeal for an activity and mode,
 * and registerHeadphonePlugEvent, onKeyDown and release forward to that instance. init must
 * therefore run first, and after release the instance is null until init runs again. Volume and
 * speaker routing skip the shared instance and go straight to the platform audio service or the
 * AudioManager helpers.
 */
package ncy.lib.headphonelib;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

public class Headphone {

    /**
     * 监听耳机指令的模式选择:
     *      1. 单击
     *      2. 双击
     *      3. 长按
     */
    public enum HeadphoneMode {

        SINGLE_CLICK_MODE,

        DOUBLE_CLICK_MODE,

        LONG_PRESS_MODE;
    }

    /**
     * 耳机事件
     */
    public enum HeadphoneClickEvent {

        INVALID_CLICK,

        SINGLE_CLICK,

        DOUBLE_CLICK,

        LONG_PRESS;
    }

    /**
     * 用户点击的事件
     */
    public enum ClickEvent {

        UP_CLICK,

        ACCEPT_CLICK,

        DOWN_CLICK;
    }

    private static HeadphoneDeal headphoneDeal;
    /**
     * 初始化工具
     * @param activity 该工具所监听的 {@link Activity}
     * @param mode 监听的模式：
     *             1. 单击
     *             2. 双击
     *             3. 长按
     * @see HeadphoneMode
     */
    public static void init(Activity activity,HeadphoneMode mode){
        headphoneDeal = new HeadphoneDeal(activity,mode);
        headphoneDeal.init();
    }

    /**
     * 设置耳机插入拔出监听器,回调参数为耳机插入(true)或耳机拔出(false)
     * @param plugSignal 插拔监听器
     */
    public static void registerHeadphonePlugEvent(IHeadphonePlugSignal plugSignal){
        headphoneDeal.registerHeadphonePlugEvent(plugSignal);
    }

    /**
     * 耳机音量调节
     * @param context 上下文
     * @param large 音量等级，按最大音量的十分之几设置
     */
    public static void adjustVolumn(Context context,int large){
        android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        // Multiplying before dividing keeps precision: with a maximum of 15 and large 4, the
        // volume is 15*4/10 = 6, whereas 4/10 first would give 0.
        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,maxVolume*large/10,android.media.AudioManager.FLAG_SHOW_UI | android.media.AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * Returns true for the volume, track and headset keys that HeadphoneDeal maps, so an
     * activity's onKeyDown can report them as consumed; any other key gives false.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event,IHeadphoneClickSignal headphoneSignal){
       return headphoneDeal.onKeyDown(keyCode,event,headphoneSignal);
    }

    /**
     * true also unmutes the microphone before turning the speaker on; false only turns the speaker
     * off.
     */
    public static void openSpeakerphoneOn(Context context,boolean open){
        if (open){
            AudioManager.setSpeakerphoneOn(context);
        }else {
            AudioManager.setHeadphoneOn(context);
        }
    }

    public static boolean isHeadsetIn(Context context){
        return AudioManager.isHeadphoneIn(context);
    }

    /**
     * The receiver is unregistered through the instance before the shared reference is dropped.
     */
    public static void release(){
        headphoneDeal.release();
        headphoneDeal = null;
    }
}
