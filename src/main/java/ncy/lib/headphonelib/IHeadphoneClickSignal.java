/*
 * Callback with the recognised gesture and the button that produced it.
 */
package ncy.lib.headphonelib;

public interface IHeadphoneClickSignal {
    void onHeadphoneClickSignal(Headphone.HeadphoneClickEvent event,Headphone.ClickEvent clickEvent);
}
