/*
 * Lazily created singleton that initializes the Maticoo SDK through the shared SdkCallbacks flow
 * and reports the result through OnInitSuccess or OnInitFaile. Initialization uses the inherited
 * FIRSTID as app key, optional local extras given earlier through setLocalParam, an Activity taken
 * from the context or from AppContextHolder's current activity, and a GDPR consent flag set only
 * for users located in the EEA.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import com.maticoo.sdk.InitConfiguration;
import com.maticoo.sdk.ad.nativead.NativeAdOptions;
import com.maticoo.sdk.core.InitCallback;
import com.maticoo.sdk.core.MaticooAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.AppContextHolder;
import utils.ConsentInfo;

public class MaticooInitManager extends SdkCallbacks {

    private static MaticooInitManager instance;
    private MaticooInitManager(){
        TAG = "ZMaticooInitManager ";
    }
    public static MaticooInitManager getInstance() {
        if(instance == null){
            synchronized (MaticooInitManager.class){
                if(instance == null) {
                    instance = new MaticooInitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new list on every call holding title, call-to-action and description, in that
     * order.
     */
    public List<NativeAdOptions.AdElement> getElementList() {
        List<NativeAdOptions.AdElement> adTypes = new ArrayList<>();
        adTypes.add(NativeAdOptions.AdElement.TITLE);
        adTypes.add(NativeAdOptions.AdElement.CALL_TO_ACTION);
        adTypes.add(NativeAdOptions.AdElement.DESCRIBE);
        return adTypes;
    }

    @Override
    public void initPlatforSDK(final Context ctx) {
        InitConfiguration.Builder initConfigurationBuilder = new InitConfiguration.Builder()
                .appKey(FIRSTID).logEnable(false);

        if (localParams != null) {
            // Local extras are attached only if setLocalParam ran before this call.
            initConfigurationBuilder.localExtra(localParams);
        }

        InitConfiguration initConfiguration = initConfigurationBuilder.build();

        Activity act = null;
        if(ctx instanceof Activity){
            act = (Activity) ctx;
        }else {
            act = (Activity) AppContextHolder.getInstance().getCurrentActivity();
        }

        // Without a live Activity, init fails at once with an empty reason and MaticooAds.init is
        // never called.
        if(act == null || act.isFinishing()){
            OnInitFaile("");
            return;
        }

        boolean isLocationEea = ConsentInfo.getInstance().isLocationEea(ctx);
        boolean isAuth = ConsentInfo.getInstance().isAllowPersonalAds(ctx);
        // Outside the EEA no consent value is set; inside it, consent follows whether personalized
        // ads are allowed.
        if (isLocationEea) {
            if (isAuth) {
                MaticooAds.setGDPRConsent(true);
            } else {
                MaticooAds.setGDPRConsent(false);
            }
        }

        MaticooAds.init(act, initConfiguration, new InitCallback() {
            @Override
            public void onSuccess() {
                OnInitSuccess("");
            }

            @Override
            public void onError(com.maticoo.sdk.utils.error.InternalError error) {
                OnInitFaile(error);
            }
        });
    }

    private Map<String, Object> localParams;
    /**
     * Takes effect only when called before initPlatforSDK; the map is kept by reference.
     */
    public void setLocalParam(Map<String, Object> localParams) {
        this.localParams = localParams;
    }
}
