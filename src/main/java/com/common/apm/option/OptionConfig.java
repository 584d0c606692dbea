/*
 * Holds the options that Apm.start is given, fixed once constructed. Apm.start keeps the config
 * and hands it to NativeReportAbility.init. CommonFields reads its Context to build each event's
 * common fields, and BaseAbility.report takes it along with the event.
 */
package com.common.apm.option;

import android.content.Context;

import com.common.apm.interfaces.EventDataReportInterface;

/**
 * What the app starts Apm with: which captures are on, their sampling rates (0 to 1) and where
 * events go.
 */
public class OptionConfig {

    /**
     * The Context from which CommonFields takes the package name and the version name.
     */
    private final Context context;
    private final EventDataReportInterface dataReportInterface;
    /**
     * The enable flags and the sampling rates are kept apart, so a capture can be switched on
     * while its rate is 0.
     */
    private final boolean enableNativeCrash;
    private final boolean enableAnr;
    /**
     * A rate matters through BaseAbility.isSampled, where 0 or less never samples and 1 always
     * does; for example, 0.25 passes about one occurrence in four.
     */
    private final float nativeCrashSampling;
    private final float anrSampling;

    public OptionConfig(Context context, EventDataReportInterface dataReportInterface, boolean enableNativeCrash,
                        boolean enableAnr, float nativeCrashSampling, float anrSampling) {
        this.context = context;
        this.dataReportInterface = dataReportInterface;
        this.enableNativeCrash = enableNativeCrash;
        this.enableAnr = enableAnr;
        this.nativeCrashSampling = nativeCrashSampling;
        this.anrSampling = anrSampling;
    }

    public Context getContext() {
        return context;
    }

    public EventDataReportInterface getDataReportInterface() {
        return dataReportInterface;
    }

    public boolean isEnableNativeCrash() {
        return enableNativeCrash;
    }

    public boolean isEnableAnr() {
        return enableAnr;
    }

    public float getNativeCrashSampling() {
        return nativeCrashSampling;
    }

    public float getAnrSampling() {
        return anrSampling;
    }
}
