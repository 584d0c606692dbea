/*
 * Base for the start page; once enableSoftFinish is called, finish() returns without calling the
 * superclass, and no shown code resets it.
 */
package com.common.common.act.v2.template;

import actbase.ActContext;

/**
 * StartAct的父类，开启软结束后finish调用将被忽略
 */
public abstract class SoftFinishTemplate extends LifecycleTemplate implements ActContext {

    private boolean softFinishAct = false;

    public void enableSoftFinish(){
        softFinishAct = true;
    }

    @Override
    public void finish() {
        if (softFinishAct) {
            return;
        }
        super.finish();
    }
}
