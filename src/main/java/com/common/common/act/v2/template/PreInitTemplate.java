/*
 * Base for the game page: no-op hooks the manager calls during init and just before and after the
 * start page's onCreate.
 */
package com.common.common.act.v2.template;

import android.os.Bundle;

import actbase.ActHost;

public abstract class PreInitTemplate extends LifecycleTemplate implements ActHost {
    public void preInit() {

    }

    /**
     * 启动页创建前给游戏侧提供通知
     */
    public void preOnCreateBeforeSuper(Bundle savedInstanceState) {
    }

    /**
     * 启动页创建后给游戏侧提供通知
     */
    public void preOnCreate(Bundle savedInstanceState) {
    }
}
