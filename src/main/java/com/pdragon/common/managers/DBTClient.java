package com.pdragon.common.managers;

import com.google.ads.consent.GDPRManagerImp;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the app's managers by the type they are asked for.
 */
public class DBTClient {

    private static final Map<Class<?>, Object> managers = new HashMap<>();

    static {
        managers.put(GDPRManager.class, new GDPRManagerImp());
        managers.put(FirePerformanceManager.class, new FirePerformanceManager());
    }

    public static <T> T getManager(Class<T> type) {
        return type.cast(managers.get(type));
    }
}
