/*
 * Handles headset plug broadcasts and Bluetooth connection-state broadcasts. For a plug event it
 * posts work to a Handler on the receiving thread. With no listener, unplugging turns the speaker
 * back on and plugging in shows an OptionDialog. With a listener, the listener is told false or
 * true instead.
 */
package ncy.lib.headphonelib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class HeadphoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)){  //头戴式耳机插拔
            // The platform sends 0 for unplugged and 1 for plugged; a missing extra gives -1,
            // which falls to default and does nothing.
            int state = intent.getIntExtra("state",-1);
            switch (state){
                case 0 : {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read when the posted task runs, not when the
                            // broadcast arrives.
                            if (null == headphonePlugSignal){
                                AudioManager.setSpeakerphoneOn(context);
                            }else {
                                headphonePlugSignal.onHeadphonePlug(false);
                            }
                        }
                    });
                }
                break;
                case 1 : {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == headphonePlugSignal){
                                OptionDialog dialog = new OptionDialog(context);
                                dialog.show();
                            }else {
                                headphonePlugSignal.onHeadphonePlug(true);
                            }
                        }
                    });
                }
                break;
                default:break;
            }
        }
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
            // A missing extra is read as STATE_DISCONNECTED.
            int blueconState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,BluetoothAdapter.STATE_DISCONNECTED);
            switch (blueconState){
                default:break;
            }
        }
    }

    /**
     * Null until a listener is registered, and null selects the built-in responses in onReceive.
     * Registering null again brings those responses back.
     */
    private IHeadphonePlugSignal headphonePlugSignal = null;
    public void registerHeadphonePlugEvent(IHeadphonePlugSignal plugSignal){
        this.headphonePlugSignal = plugSignal;
    }
}
