/*
 * Turns key codes from an activity into click gestures and registers a receiver for headset plug
 * broadcasts. Key codes are grouped into three buttons, and the mode picks the gesture.
 * Single-click mode reports at once, while the double-click and long-press modes time presses with
 * System.currentTimeMillis and defer reports through a Handler, cancelling pending ones when a
 * later press changes the gesture. Both timed modes share lastClickTime, isDouble and the handler.
 * init registers the receiver and release unregisters it, so init must come first.
 */
package ncy.lib.headphonelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class HeadphoneDeal {

    private Activity activity;
    private Headphone.HeadphoneMode mode;

    public HeadphoneDeal(Activity activity, Headphone.HeadphoneMode mode) {

        this.activity = activity;
        this.mode = mode;
    }

    /**
     * The audio session is set up before the receiver starts getting plug broadcasts.
     */
    public void init() {

        AudioManager.setAudio(activity);
        registerHeadphoneReceiver();
    }
    public void release(){
        unregisterHeadphoneReceiver();
        // Cleared only after unregistering, because unregistering needs the activity.
        activity = null;
    }
    /**
     * Stored on the receiver, which reads it each time a plug broadcast is handled.
     */
    public void registerHeadphonePlugEvent(IHeadphonePlugSignal plugSignal) {

        receiver.registerHeadphonePlugEvent(plugSignal);
    }

    /**
     * Volume up and previous track act as the up button, and volume down and next track as the
     * down button. Hook, play/pause, play and pause act as accept. With a null listener a mapped
     * key still returns true. Only unmapped keys return false, so the caller can pass them on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event, IHeadphoneClickSignal headphoneSignal) {
        Log.d("keycode",keyCode+"");
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                if (null != headphoneSignal){
                    switch (mode){
                        case SINGLE_CLICK_MODE:
                            headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,Headphone.ClickEvent.UP_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            dealDoubleClick(headphoneSignal, Headphone.ClickEvent.UP_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            longPressClick(headphoneSignal, Headphone.ClickEvent.UP_CLICK);
                            break;
                        default:break;
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                if (null != headphoneSignal){
                    switch (mode){
                        case SINGLE_CLICK_MODE:
                            headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,Headphone.ClickEvent.DOWN_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            dealDoubleClick(headphoneSignal, Headphone.ClickEvent.DOWN_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            longPressClick(headphoneSignal, Headphone.ClickEvent.DOWN_CLICK);
                            break;
                        default:break;
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (null != headphoneSignal){
                    switch (mode){
                        case SINGLE_CLICK_MODE:
                            headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,Headphone.ClickEvent.ACCEPT_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            dealDoubleClick(headphoneSignal, Headphone.ClickEvent.ACCEPT_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            longPressClick(headphoneSignal, Headphone.ClickEvent.ACCEPT_CLICK);
                            break;
                        default:break;
                    }
                }
            break;
            default:return false;
        }
        return true;
    }

    /**
     * Created with this object, so a listener can be stored at any time; it gets broadcasts only
     * between init and release.
     */
    private HeadphoneReceiver receiver = new HeadphoneReceiver();

    private void registerHeadphoneReceiver() {
        //注册广播接收者接收头戴式耳机插拔及蓝牙连接状态变化的事件
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Plug events and Bluetooth connection changes both go to this one receiver.
        activity.registerReceiver(receiver, filter);
    }

    private static final long DOUBLE_CLICK_INTERAL = 430;    // 耳机双击间隔时间，毫秒值
    /**
     * In long-press mode, presses closer together than this count as repeats of a key being held.
     */
    private static final long LONG_PRESS_INTERAL = 80;       // 耳机长按间隔时间，毫秒值

    /**
     * Time of the last counted press. It is 0 after a gesture is reported, which makes the next
     * press look far from the last one and start a new gesture.
     */
    private long lastClickTime = 0;
    /**
     * Delayed reports run on the thread that built this object. removeCallbacksAndMessages(null)
     * clears every pending report, so at most the newest decision stays queued.
     */
    private Handler handler = new Handler();
    private volatile boolean isDouble = false;
    /**
     * The first press schedules a single click 430 ms later. A second press inside that window
     * sets isDouble and removes it, and reports the double at once. Example: presses at 1000
     * and 1300 give 300 < 430, so DOUBLE_CLICK; the callback due at 1430 is removed and never
     * runs.
     */
    private synchronized void dealDoubleClick(final IHeadphoneClickSignal headphoneSignal, final Headphone.ClickEvent clickEvent) {
        long current = System.currentTimeMillis();
        if (current - lastClickTime < DOUBLE_CLICK_INTERAL) {
            // Reset so that a third quick press starts a new gesture instead of making another
            // double.
            lastClickTime = 0;
            isDouble = true;
            handler.removeCallbacksAndMessages(null);
            headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.DOUBLE_CLICK,clickEvent);
        } else {
            lastClickTime = current;
            isDouble = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDouble){
                        headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,clickEvent);
                        // Reset so the next press, however soon, starts a fresh gesture.
                        lastClickTime = 0;
                    }
                }
            }, DOUBLE_CLICK_INTERAL);
        }
    }

    /**
     * Number of consecutive presses under 80 ms apart in long-press mode, reset whenever a gesture
     * is reported.
     */
    private int count = 0;
    private volatile boolean isLongPress = false;
    /**
     * After a long press is reported, this flag and longPressEventOccurTime make every press
     * within the next 1000 ms be ignored.
     */
    private volatile boolean isHappendLongPressEvent = false;
    private long longPressEventOccurTime = 0;
    private ClickEventRunnable runnable;
    /**
     * Queued after each fast repeat that has not yet reached the long-press count. If no repeat
     * follows within 80 ms, it resets the counters and reports a single click for the stored
     * button.
     */
    private class ClickEventRunnable implements Runnable{
        private IHeadphoneClickSignal clickSignal;
        private Headphone.ClickEvent clickEvent;
        public void setClickSignal(final IHeadphoneClickSignal headphoneSignal, final Headphone.ClickEvent clickEvent){
            clickSignal = headphoneSignal;
            this.clickEvent = clickEvent;
        }

        @Override
        public void run() {
            count = 0;
            lastClickTime = 0;
            clickSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,clickEvent);
        }
    }
    /**
     * Classifies a press by the gap since the last counted one: under 80 ms it is a repeat of a
     * held key, under 430 ms a second click, and otherwise a new first click. Example: a first
     * press at 0 ms followed by repeats every 50 ms raises count by one each time. The repeat at
     * 1050 ms makes count 21, which is over 20, so LONG_PRESS is reported at once.
     */
    private synchronized void longPressClick(final IHeadphoneClickSignal headphoneSignal,final Headphone.ClickEvent clickEvent){
        long current = System.currentTimeMillis();
        if (isHappendLongPressEvent){
            if (current - longPressEventOccurTime < 1000){
                return;
            }
        }
        isHappendLongPressEvent = false;
        if (current - lastClickTime < LONG_PRESS_INTERAL) {
            // Drops whichever single, double or repeat report is pending, so that this repeat
            // decides the outcome.
            handler.removeCallbacksAndMessages(null);
            lastClickTime = current;
            isLongPress = true;
            count++;
            if (count > 20) {
                count = 0;
                lastClickTime = 0;
                headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.LONG_PRESS,clickEvent);
                isHappendLongPressEvent = true;
                longPressEventOccurTime = current;
            }else {
                runnable = new ClickEventRunnable();
                runnable.setClickSignal(headphoneSignal,clickEvent);
                handler.postDelayed(runnable,LONG_PRESS_INTERAL);
            }
        } else if (current - lastClickTime < DOUBLE_CLICK_INTERAL) {
            lastClickTime = current;
            isDouble = true;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isLongPress){
                        count = 0;
                        lastClickTime = 0;
                        headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.DOUBLE_CLICK,clickEvent);
                    }
                }
            }, LONG_PRESS_INTERAL);
        } else {
            lastClickTime = current;
            // A first press clears both flags, so earlier gestures cannot suppress this press's
            // single-click report.
            isLongPress = false;
            isDouble = false;
            // The single click fires 450 ms after the press, 20 ms past the double window. This
            // lets a second press at up to 430 ms remove it first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isLongPress){
                        if (!isDouble){
                            count = 0;
                            lastClickTime = 0;
                            headphoneSignal.onHeadphoneClickSignal(Headphone.HeadphoneClickEvent.SINGLE_CLICK,clickEvent);
                        }
                    }
                }
            }, DOUBLE_CLICK_INTERAL + 20);
        }
    }

    private void unregisterHeadphoneReceiver() {

        activity.unregisterReceiver(receiver);
    }
}
