/*
 * Records the start time of each named trace in a concurrent map, using elapsed realtime. On stop,
 * it removes the start time and logs the duration in milliseconds through UserApp.LogD.
 */
package com.pdragon.common.managers;

import android.os.SystemClock;

import com.common.common.UserApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times named traces and logs how long each took.
 */
public class FirePerformanceManager {

    private final Map<String, Long> started = new ConcurrentHashMap<>();

    public void startTrace(String name) {
        // Starting the same name twice keeps only the later start time.
        started.put(name, SystemClock.elapsedRealtime());
    }

    public void stopTrace(String name) {
        Long start = started.remove(name);
        // Stopping a name that was never started, or was already stopped, logs nothing.
        if (start != null) {
            UserApp.LogD("DBT-Performance", name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
