/*
 * Contract extending a_2: init with no arguments, then three methods given an Intent, two of them
 * also a String.
 */
package com.common.route.shortcut;

import android.content.Intent;

import j2.a_2;

public interface ShortcutProvider extends a_2 {

    void init();

    void judgeIsGotoFeedback(Intent intent, String className);

    void uploadShortcutFeedbackEvent(Intent intent);

    void uploadShortcutSubmitEvent(Intent intent, String ticket);

}
