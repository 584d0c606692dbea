/*
 * Initialises the SDK for the platform ids in PLAT_IDS through PlatformSdkManager and forwards
 * privacy updates to it. Those updates are sent only after the manager reports init, so earlier
 * updates are dropped.
 */
package com.synovan.adapters;

import android.app.Application;

/**
 * 用来初始化平台的广告sdk
 */
public class PlatformSdkAdapter extends SdkAdapterBase {
    public static final int[] PLAT_IDS = {870};


    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String jsonObject) {
        PlatformSdkManager.getInstance().initSDK(application, jsonObject, null);
    }
    
    @Override
    public void updatePrivacyStates() {
        //更新sdk的隐私状态
        if (PlatformSdkManager.getInstance().isInit()) {
            PlatformSdkManager.getInstance().updatePrivacyStates();
        }
    }

    @Override
    public boolean isFastApp() {
        return true;
    }


}
