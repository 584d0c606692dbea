/*
 * Contract extending a_2: start and stop calls report success as booleans, getters return ints,
 * and permission results follow Android's requestCode, permissions, grantResults form.
 */
package com.common.route.voicecontrol;

import j2.a_2;

public interface VoiceControlProvider extends a_2 {

    boolean startGetAudioDecibelStatic();

    boolean stopGetAudioDecibelStatic();

    int getAudioDecibelStatic();

    int getMicSupportStatus();

    void requestRecordAudioPermission();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
