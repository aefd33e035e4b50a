/*
 * Robolectric tests drive the static Headphone API through a test activity and its system audio
 * service. They feed it headset-plug broadcasts and key-down events, then advance the main
 * looper's virtual clock so delayed click decisions fire. Click reports are collected as strings
 * and plug reports as booleans, so each test checks the exact sequence delivered. Most tests begin
 * with init, which selects the click mode under test.
 */
package ncy.lib.headphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneTest {

    private Activity activity;
    private android.media.AudioManager audio;
    private final List<String> clicks = new ArrayList<>();
    private final List<Boolean> plugs = new ArrayList<>();
    /**
     * Records each report as its two values joined by a slash, e.g. SINGLE_CLICK/UP_CLICK, so
     * order and pairing show up in one list comparison.
     */
    private final IHeadphoneClickSignal clickSignal = new IHeadphoneClickSignal() {
        @Override
        public void onHeadphoneClickSignal(Headphone.HeadphoneClickEvent event, Headphone.ClickEvent clickEvent){
            clicks.add(event + "/" + clickEvent);
        }
    };

    @Before
    public void setUp(){
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A device's clock is always well past the double-click window.
        idle(1000);
    }

    /**
     * Advances the main looper's virtual clock and runs any posted or delayed tasks that fall due,
     * so timing-based click detection is tested without real waiting.
     */
    private void idle(long millis){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A null state omits the state extra entirely; idle(0) delivers the broadcast on the main
     * looper before the caller asserts.
     */
    private void plug(Integer state){
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null){
            intent.putExtra("state", state);
        }
        activity.sendBroadcast(intent);
        idle(0);
    }

    /**
     * Every press is expected to be consumed, so a false return from onKeyDown fails the test at
     * the press that went wrong.
     */
    private void press(int keyCode){
        assertTrue(Headphone.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), clickSignal));
    }

    private void listenPlugs(){
        Headphone.registerHeadphonePlugEvent(new IHeadphonePlugSignal() {
            @Override
            public void onHeadphonePlug(boolean plug){
                plugs.add(plug);
            }
        });
    }

    @Test
    public void initSetsCommunicationAudioAndRegistersReceiver(){
        // With a max of 15, the volume starts at 6, below half, and init must lift it to 15*2/3 =
        // 10; the second round starts exactly at half (7) and must be left alone.
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, max / 2 - 1, 0);
        audio.setMicrophoneMute(true);
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(max * 2 / 3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        Headphone.release();

        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, max / 2, 0);
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        assertEquals(max / 2, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void plugListenerHearsPlugAndUnplugOnly(){
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        listenPlugs();
        plug(1);
        plug(0);
        // A broadcast with no state extra must not reach the listener, so only true and false are
        // recorded.
        plug(null);
        assertEquals(List.of(true, false), plugs);
    }

    @Test
    public void withoutListenerUnplugUsesSpeakerAndPlugAsksWhereAudioGoes(){
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        // Turns the speaker off first so that switching it back on after the unplug can be
        // observed.
        Headphone.openSpeakerphoneOn(activity, false);
        plug(0);
        assertTrue(audio.isSpeakerphoneOn());

        plug(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof OptionDialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work from the click, such as the dialog's dismissal, before
        // asserting the route and that the dialog is closed.
        idle(0);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(dialog.isShowing());

        plug(1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleClickModeMapsEachKeyToItsButton(){
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        int[] keys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT};
        for (int key : keys){
            press(key);
        }
        assertEquals(List.of("SINGLE_CLICK/UP_CLICK", "SINGLE_CLICK/UP_CLICK",
                "SINGLE_CLICK/ACCEPT_CLICK", "SINGLE_CLICK/ACCEPT_CLICK", "SINGLE_CLICK/ACCEPT_CLICK",
                "SINGLE_CLICK/ACCEPT_CLICK", "SINGLE_CLICK/DOWN_CLICK", "SINGLE_CLICK/DOWN_CLICK"), clicks);
        // An unrelated key is not consumed, and a null signal still consumes the hook key without
        // recording anything, so the count stays at 8.
        assertFalse(Headphone.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), clickSignal));
        assertTrue(Headphone.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), null));
        assertEquals(8, clicks.size());
    }

    @Test
    public void doubleClickModeTellsPairsFromLonePresses(){
        Headphone.init(activity, Headphone.HeadphoneMode.DOUBLE_CLICK_MODE);
        // Two hook presses 300 ms apart report one DOUBLE_CLICK and nothing more during the
        // following second.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        idle(300);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        idle(1000);
        assertEquals(List.of("DOUBLE_CLICK/ACCEPT_CLICK"), clicks);

        // A lone press waits out the pairing window: nothing has been reported at 429 ms, and
        // SINGLE_CLICK arrives exactly at 430 ms.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(429);
        assertEquals(1, clicks.size());
        idle(1);
        assertEquals(List.of("DOUBLE_CLICK/ACCEPT_CLICK", "SINGLE_CLICK/UP_CLICK"), clicks);

        clicks.clear();
        // Presses at 0, 100 and 200 ms: the first two pair into a DOUBLE_CLICK, and the third,
        // left without a partner, reports SINGLE_CLICK.
        for (int i = 0; i < 3; i++){
            press(KeyEvent.KEYCODE_HEADSETHOOK);
            idle(100);
        }
        idle(2000);
        assertEquals(List.of("DOUBLE_CLICK/ACCEPT_CLICK", "SINGLE_CLICK/ACCEPT_CLICK"), clicks);
    }

    @Test
    public void longPressModeTellsHoldsShortHoldsAndPairs(){
        Headphone.init(activity, Headphone.HeadphoneMode.LONG_PRESS_MODE);
        // Twenty-two downs 50 ms apart stand for one held button whose key repeat spans 1050 ms;
        // LONG_PRESS is already reported before any idle after the last repeat, and it is not
        // reported again later.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        for (int i = 0; i < 21; i++){
            idle(50);
            press(KeyEvent.KEYCODE_HEADSETHOOK);
        }
        assertEquals(List.of("LONG_PRESS/ACCEPT_CLICK"), clicks);
        idle(2000);
        assertEquals(1, clicks.size());

        clicks.clear();
        // Four downs over 150 ms are a hold too short for LONG_PRESS, so they count as one
        // SINGLE_CLICK.
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        for (int i = 0; i < 3; i++){
            idle(50);
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        idle(2000);
        assertEquals(List.of("SINGLE_CLICK/DOWN_CLICK"), clicks);

        clicks.clear();
        // Two separate presses 200 ms apart pair into a DOUBLE_CLICK, as in double-click mode.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(200);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(2000);
        assertEquals(List.of("DOUBLE_CLICK/UP_CLICK"), clicks);

        clicks.clear();
        // Three presses 200 ms apart give a pair and then a lone click.
        for (int i = 0; i < 3; i++){
            press(KeyEvent.KEYCODE_VOLUME_UP);
            idle(200);
        }
        idle(2000);
        assertEquals(List.of("DOUBLE_CLICK/UP_CLICK", "SINGLE_CLICK/UP_CLICK"), clicks);

        clicks.clear();
        // Downs at 0 and 50 ms form one short hold; the press 250 ms later does not pair with it,
        // so the result is two SINGLE_CLICKs rather than a DOUBLE_CLICK.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(50);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(250);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(2000);
        assertEquals(List.of("SINGLE_CLICK/UP_CLICK", "SINGLE_CLICK/UP_CLICK"), clicks);
    }

    @Test
    public void adjustVolumnSetsTenthsOfMax(){
        // Level 5 means five tenths of max: with a max of 15 that is 75/10 = 7 by integer
        // division.
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        Headphone.adjustVolumn(activity, 5);
        assertEquals(max * 5 / 10, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void openSpeakerphoneOnTogglesSpeaker(){
        Headphone.openSpeakerphoneOn(activity, true);
        assertTrue(audio.isSpeakerphoneOn());
        Headphone.openSpeakerphoneOn(activity, false);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void isHeadsetInFollowsWiredHeadset(){
        // Only the wired-headset flag is toggled; it starts off on the fresh emulated audio
        // service.
        assertFalse(Headphone.isHeadsetIn(activity));
        audio.setWiredHeadsetOn(true);
        assertTrue(Headphone.isHeadsetIn(activity));
    }

    @Test
    public void releaseUnregistersReceiver(){
        Headphone.init(activity, Headphone.HeadphoneMode.SINGLE_CLICK_MODE);
        listenPlugs();
        Headphone.release();
        // After release, the plug broadcast has no receiver to reach, so the listener registered
        // earlier stays silent.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        plug(1);
        assertTrue(plugs.isEmpty());
    }
}
