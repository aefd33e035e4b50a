/*
 * Builds a two-button alert dialog: the positive button routes call audio through
 * AudioManager.setHeadphoneOn, and the negative button routes it through
 * AudioManager.setSpeakerphoneOn, each passed the constructor's context.
 */
package ncy.lib.headphonelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 耳机插入且未设置插拔监听器时弹出，让用户选择通话声音走耳机还是扬声器
 */
public class OptionDialog extends AlertDialog {

    /**
     * The context is final so both anonymous click listeners can capture it; the constructor never
     * calls show, so the caller must.
     */
    public OptionDialog(final Context context) {
        super(context);
        setTitle("耳机已插入");
        setButton(BUTTON_POSITIVE, "耳机", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AudioManager.setHeadphoneOn(context);
            }
        });
        setButton(BUTTON_NEGATIVE, "扬声器", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AudioManager.setSpeakerphoneOn(context);
            }
        });
    }
}
