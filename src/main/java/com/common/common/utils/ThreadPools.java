/*
 * Keeps a registry of named single-thread executors that is filled on first use. Asking for the
 * same name always returns the same Pool, so tasks given to one name run one at a time in the
 * order they were given. All threads come from NamedThreadFactory and are daemon threads.
 * newScheduledExecutor, by contrast, makes a new executor on each call and does not register it.
 */
package com.common.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One single-thread pool per name, so the work given to one name runs in order.
 */
public class ThreadPools {

    private static final Map<String, Pool> pools = new HashMap<>();

    /**
     * Synchronized because HashMap is not thread-safe; without it, two threads asking for a new
     * name at once could each create a pool.
     */
    public static synchronized Pool getPool(String name) {
        Pool pool = pools.get(name);
        if (pool == null) {
            pool = new Pool(Executors.newSingleThreadExecutor(new NamedThreadFactory(name)));
            pools.put(name, pool);
        }
        return pool;
    }

    public static ScheduledExecutorService newScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name));
    }

    public static class Pool {
        private final ExecutorService executor;

        Pool(ExecutorService executor) {
            this.executor = executor;
        }

        public ExecutorService getExecutor() {
            return executor;
        }
    }
}
