/*
 * Static helpers that route sound between the speaker and a headset, set up a call-style audio
 * session, and report whether a wired headset is plugged in. Each method looks up the platform
 * audio service again from its argument, so no state is kept between calls.
 */
package ncy.lib.headphonelib;

import android.app.Activity;
import android.content.Context;

public class AudioManager {
    public static void setSpeakerphoneOn(Context context){
        android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Unlike setSpeakerphoneOn, this leaves the microphone mute state as it is.
     */
    public static void setHeadphoneOn(Context context){
        android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Puts the session into communication mode and raises music volume to two thirds of maximum
     * only if it is below half. It then unmutes the microphone and turns the speaker on. Example:
     * with a maximum of 15, half is 7 by integer division, so a volume of 6 becomes 15*2/3 = 10,
     * while a volume of 7 is left alone.
     */
    public static void setAudio(Activity activity) {
        android.media.AudioManager audioManager = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        int currentVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        if (currentVolume < maxVolume/2) {
            audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,maxVolume*2/3,android.media.AudioManager.FLAG_SHOW_UI | android.media.AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
    }
    public static boolean isHeadphoneIn(Context context){
        android.media.AudioManager audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }
}
