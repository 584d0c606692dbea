package com.pdragon.common.net;

import android.content.Context;

import com.common.common.net.NetworkUtils;

public class b {

    /**
     * Whether a network is connected.
     */
    public static boolean c(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
