/*
 * Answers whether a network is available by delegating to NetworkUtils.isNetworkAvailable with the
 * given context.
 */
package com.pdragon.common.net;

import android.content.Context;

import com.common.common.net.NetworkUtils;

public class NetworkState {

    /**
     * Whether a network is connected.
     */
    public static boolean isConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
