/*
 * Runs the launch-time consent flow for ad personalisation: it checks an online switch, asks the
 * consent SDK whether the user is in the EEA, and if so shows the consent form and reports the
 * user's choice. Control passes from showGDPRInLuncher through willStartRequest and startRequest
 * to showGDPRDialogInLuncherAct, and each stage reports to the GDPRDelegate through onComplete
 * codes: 0 for failure, 1 for no consent needed, 2 for agreement and 3 for refusal. Shared state,
 * such as whether the form is on screen and the saved consent status, lives in the GDPRHelper
 * singleton, and analytics events are logged along the way.
 */
package com.google.ads.consent;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.pdragon.ad.OnlineParams;
import com.pdragon.common.BaseActivityHelper;
import com.common.common.UserApp;
import com.pdragon.common.managers.DBTClient;
import com.pdragon.common.managers.FirePerformanceManager;
import com.pdragon.common.managers.GDPRDelegate;
import com.pdragon.common.managers.GDPRManager;
import com.pdragon.common.net.NetworkState;

import java.util.HashMap;

@Keep
public class GDPRManagerImp implements GDPRManager {

    /**
     * Event id for the onEvent calls; the EVENT_KEY_ constants below are keys for the onNewEvent
     * calls.
     */
    public static final String EVENT_ID = "GDPR";

    /**
     * 是否为欧盟地区
     **/
    public static final String EVENT_KEY_EEA = "gdpr_eea";
    /**
     * 协议状态
     **/
    public static final String EVENT_KEY_RESULT = "gdpr_result";
    /**
     * 协议弹框名称
     **/
    public static final String EVENT_KEY_DLG = "gdpr_dlg";


    /**
     * Values for the "result" parameter of the EVENT_KEY_RESULT event, which is sent together with
     * a "name" parameter naming the dialog.
     */
    public static final String EVENT_VALUE_RESULT_DISAGREE = "disagree";// 拒绝
    public static final String EVENT_VALUE_RESULT_AGREE = "agree";// 同意
    public static final String EVENT_VALUE_DLG_NAME_LAUNCHER = "launcher";// 启动页协议弹框


    /**
     * Does nothing; all state is reached through GDPRHelper when needed.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public boolean locationInEeaOrUnknown() {
        // Uses the application context from UserApp rather than a caller's context, so no context
        // has to be passed in.
        return GDPRHelper.getInstance().isRequestLocationInEeaOrUnknown(UserApp.curApp());
    }

    @Override
    public void showGDPRInLuncher(Context context, GDPRDelegate delegate) {
        // A null context ends the flow at once with code 0.
        if (context == null) {
            if (delegate != null) {
                delegate.onComplete(0, "Context 为空");
            }
            return;
        }

        //初始化GDPR弹框，并展示
        boolean showLaunchGDPRDialog = OnlineParams.getBoolean("showLuncherGDPR", true);
        if (!showLaunchGDPRDialog) {
            if (delegate != null) {
                delegate.onComplete(0, "规则控制不展示启动页GDPR协议弹框，将继续请求");
            }
            // The delegate is told of completion and then dropped, so the consent request below
            // still runs to refresh consent info but reports nothing further.
            delegate = null;
        }

        willStartRequest(context, delegate, showLaunchGDPRDialog);
    }

    private void willStartRequest(Context context, GDPRDelegate delegate, boolean showLuncherGDPRDialog) {
        UserApp.LogD("DBT-GDPRManager", "即将开始向Admob请求GDPR");
        // When GDPRHelper says no request is needed, the network is skipped and code 1 is
        // reported; without a connection, code 0 is reported instead.
        if (GDPRHelper.getInstance().needRequestGDPRInfo(context)) {
            if (NetworkState.isConnected(context)) {
                UserApp.LogD("DBT-GDPRManager", "开始向Admob请求GDPR");
                startRequest(context, delegate, showLuncherGDPRDialog);
            } else {
                if (delegate != null) {
                    delegate.onComplete(0, "网络连接失败");
                }
            }
        } else {
            if (delegate != null) {
                delegate.onComplete(1, "不需要初始化GDPR，直接返回.");
            }
        }
    }

    private void startRequest(Context context, GDPRDelegate delegate, boolean showLuncherGDPRDialog) {
        // The context must be an Activity; any other Context fails this cast before the request
        // starts.
        Activity act = (Activity) context;

        // getPublisherId trims the app ID down to its publisher part, and the request takes an
        // array of such IDs.
        String[] publisherIds = {getPublisherId("ca-app-pub-0000000000000000~0000000000")};
        // Starts a performance trace that the success callback stops, so it times the round trip
        // to the consent service.
        DBTClient.getManager(FirePerformanceManager.class).startTrace("dbt_gdpr");
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(boolean inEea) {
                UserApp.LogD("DBT-GDPRManager", "初始GDPR成功，是否为欧盟地区:" + inEea);
                DBTClient.getManager(FirePerformanceManager.class).stopTrace("dbt_gdpr");  //耗时记录
                // The callback arrives asynchronously and the Activity may have finished in the
                // meantime, so the form is not shown on a closing screen.
                if (act == null || act.isFinishing()) {
                    if (delegate != null) {
                        delegate.onComplete(0, "Activity 为空");
                    }
                    return;
                }

                if (!inEea) {
                    if (delegate != null) {
                        delegate.onComplete(1, "非欧盟地区");
                    }
                    return;
                }
                // These EEA events go through the OnlyOnce helpers, unlike the dialog events
                // below, which are logged each time the form opens.
                BaseActivityHelper.onEventOnlyOnce(EVENT_ID, "EeaUserInLuncher");
                BaseActivityHelper.onNewEventOnlyOnce(EVENT_KEY_EEA);

                // When the dialog is switched off, the delegate is already null, so an EEA user
                // gets no further callback on this path.
                if (showLuncherGDPRDialog) {
                    GDPRManagerImp.this.showGDPRDialogInLuncherAct(context, delegate);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                if (delegate != null) {
                    delegate.onComplete(0, errorDescription);
                }
            }
        });
    }


    private void showGDPRDialogInLuncherAct(Context context, GDPRDelegate delegate) {
        if (context == null) {
            if (delegate != null) {
                delegate.onComplete(0, "Context 为空");
            }
            return;
        }
        // As in startRequest, the context must be an Activity for this cast to succeed.
        Activity act = (Activity) context;
        GDPRHelper.getInstance().showGDPRInLuncherAct(act, new ConsentFormListener() {

            @Override
            public void onConsentFormLoaded() {
                super.onConsentFormLoaded();
                UserApp.LogD("DBT-GDPRManager", "GDPR onConsentFormLoaded");
                // Marks the form as showing, so isShowGDPRDialog returns true until
                // onConsentFormClosed clears the flag.
                GDPRHelper.getInstance().setShowGDPRDialog(true);
            }

            @Override
            public void onConsentFormOpened() {
                UserApp.LogD("DBT-GDPRManager", "GDPR onConsentFormOpened");
                super.onConsentFormOpened();
                BaseActivityHelper.onEvent(context, EVENT_ID, "EeaUserInLuncherDlg");
                BaseActivityHelper.onNewEvent(EVENT_KEY_DLG);
            }

            @Override
            public void onConsentFormClosed(int consentStatus, Boolean userPrefersAdFree) {
                UserApp.LogD("DBT-GDPRManager", "GDPR onConsentFormClosed consentStatus:" + consentStatus);
                // Records that the dialog was shown before clearing the on-screen flag, whatever
                // status the user chose.
                GDPRHelper.getInstance().saveGDPRDialogShowFlag(UserApp.curApp());

                GDPRHelper.getInstance().setShowGDPRDialog(false);

                if (delegate != null) {
                    // The SDK passes the status as an int, so it is compared against enum
                    // ordinals; PERSONALIZED maps to code 2 and NON_PERSONALIZED to code 3.
                    if (ConsentStatus.PERSONALIZED.ordinal() == consentStatus) {
                        delegate.onComplete(2, "用户签署协议-同意");
                        BaseActivityHelper.onEvent(context, EVENT_ID, "EeaUserInLuncher_YES");

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("name", EVENT_VALUE_DLG_NAME_LAUNCHER);
                        params.put("result", EVENT_VALUE_RESULT_AGREE);
                        BaseActivityHelper.onNewEvent(EVENT_KEY_RESULT, params);
                    } else if (ConsentStatus.NON_PERSONALIZED.ordinal() == consentStatus) {
                        delegate.onComplete(3, "用户签署协议-拒绝");
                        BaseActivityHelper.onEvent(context, EVENT_ID, "EeaUserInLuncher_NO");

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("name", EVENT_VALUE_DLG_NAME_LAUNCHER);
                        params.put("result", EVENT_VALUE_RESULT_DISAGREE);
                        BaseActivityHelper.onNewEvent(EVENT_KEY_RESULT, params);
                    }
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                UserApp.LogD("DBT-GDPRManager", "GDPR onConsentFormError errorDescription:" + errorDescription);
                if (delegate != null) {
                    delegate.onComplete(0, "协议弹框失败:" + errorDescription);
                }
            }
        });
    }

    @Override
    public void showGDPRInApp(Context context, GDPRDelegate delegate) {
        // The delegate is not used; GDPRHelper shows the in-app form on its own.
        GDPRHelper.getInstance().showGDPRInApp(context);
    }

    @Override
    public boolean isShowGDPRDialog() {
        return GDPRHelper.getInstance().isShowGDPRDialog();
    }

    @Override
    public boolean isAgreePrivacy() {
        // Starts as agreed, so users known to be outside the EEA always count as agreeing.
        boolean curAgree = true;
        if (locationInEeaOrUnknown()) {
            int cur = GDPRHelper.getInstance().getGDPRConsentStatus(UserApp.curApp());
            // Inside the EEA, or when the location is unknown, a stored status of NON_PERSONALIZED
            // or UNKNOWN counts as not agreeing; any other status, such as PERSONALIZED, leaves
            // the result true.
            if (cur == ConsentStatus.NON_PERSONALIZED.ordinal() || cur == ConsentStatus.UNKNOWN.ordinal()) {
                curAgree = false;
                UserApp.LogD("DBT-GDPRManager", "GDPR isAgreePrivacy, EEA and status is NON_PERSONALIZED or UNKNOWN");
            }
        }
        return curAgree;
    }

    /**
     * 从应用ID中截取 "pub" 到 "~" 之间的PublisherID
     */
    private static String getPublisherId(String ids) {
        // For an ID such as "ca-app-pub-123~456", s points at "pub" and e at "~", so the result is
        // "pub-123". If "~" is missing (e is -1) or comes before "pub", the empty string is
        // returned.
        int s = ids.indexOf("pub");
        int e = ids.indexOf("~");
        return s < e ? ids.substring(s, e) : "";
    }
}
