package com.common.apm;

import com.common.apm.ability.NativeReportAbility;
import com.common.apm.option.OptionConfig;

/**
 * Starts crash and ANR capture with the app's OptionConfig, and keeps that config.
 */
public class Apm {

    private static volatile OptionConfig optionConfig;

    public static void start(OptionConfig config) {
        optionConfig = config;
        NativeReportAbility.getInstance().init(config);
    }

    public static OptionConfig getOptionConfig() {
        return optionConfig;
    }
}
