/*
 * Declares the consent operations that DBTClient hands out. StartAct calls showGDPRInLuncher and
 * goes on to the game page from the delegate's onComplete.
 */
package com.pdragon.common.managers;

import android.content.Context;

public interface GDPRManager {

    void init(Context context);

    boolean locationInEeaOrUnknown();

    void showGDPRInLuncher(Context context, GDPRDelegate delegate);

    void showGDPRInApp(Context context, GDPRDelegate delegate);

    boolean isShowGDPRDialog();

    boolean isAgreePrivacy();
}
