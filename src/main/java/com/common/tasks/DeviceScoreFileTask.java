/*
 * Writes a device score once into deviceScore.txt under the app's files directory, when the
 * IS_ENABLE_SCORE_FILE switch read through OnlineSwitch.isOn is on. A SharedPreferences flag marks
 * a successful write so later runs return early. A failure leaves the flag unset, so the next run
 * tries again.
 */
package com.common.tasks;

import Sn.OnlineSwitch;

import com.common.common.UserApp;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.tasker.Task;

import hmDT.DeviceScore;
import hmDT.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class DeviceScoreFileTask extends Task {

    private static final String TAG = "DeviceScoreFileTask";
    private static final String FILE_NAME = "deviceScore.txt";
    private static final String KEY_SP_DEVICE_SCORE = "key_device_score";

    @Override
    public void run() {
        if (!OnlineSwitch.isOn("IS_ENABLE_SCORE_FILE", false)) {
            return;
        }

        // 是否写入过文件
        if (SharedPreferencesUtil.getInstance().getBoolean(KEY_SP_DEVICE_SCORE,false)){
            LogUtil.log(TAG,"deviceScore file exists");
            return;
        }
        File deviceScoreFile = new File(UserApp.curApp().getFilesDir(), FILE_NAME);
        try (FileOutputStream fos = new FileOutputStream(deviceScoreFile)) {
            int score = DeviceScore.getScore(UserApp.curApp(),false);
            // The score is written as decimal text; for example, 72 becomes the two bytes of "72".
            fos.write(String.valueOf(score).getBytes());
            // The flag is set only after the write has returned.
            SharedPreferencesUtil.getInstance().setBoolean(KEY_SP_DEVICE_SCORE,true);
            LogUtil.log(TAG,String.format(Locale.ENGLISH,"deviceScore file write success, score:%d",score));
        } catch (Exception e) {
            LogUtil.log(TAG,String.format(Locale.ENGLISH,"deviceScore file write fail : %s",e.getMessage()));
        }
    }
}
