/*
 * Contract extending RouteProvider: init with no arguments, then three methods given an Intent,
 * two of them also a String.
 */
package com.common.route.shortcut;

import android.content.Intent;

import j2.RouteProvider;

public interface ShortcutProvider extends RouteProvider {

    void init();

    void judgeIsGotoFeedback(Intent intent, String className);

    void uploadShortcutFeedbackEvent(Intent intent);

    void uploadShortcutSubmitEvent(Intent intent, String ticket);

}
