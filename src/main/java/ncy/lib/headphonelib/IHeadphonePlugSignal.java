/*
 * Callback told true on headset plug-in and false on unplug.
 */
package ncy.lib.headphonelib;

public interface IHeadphonePlugSignal {
    void onHeadphonePlug(boolean plug);
}
