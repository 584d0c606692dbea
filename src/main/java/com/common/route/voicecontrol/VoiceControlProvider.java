/*
 * Contract extending RouteProvider: start and stop calls report success as booleans, getters
 * return ints, and permission results follow Android's requestCode, permissions, grantResults
 * form.
 */
package com.common.route.voicecontrol;

import j2.RouteProvider;

public interface VoiceControlProvider extends RouteProvider {

    boolean startGetAudioDecibelStatic();

    boolean stopGetAudioDecibelStatic();

    int getAudioDecibelStatic();

    int getMicSupportStatus();

    void requestRecordAudioPermission();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
