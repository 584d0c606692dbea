/*
 * A start page that appends a tag to the static calls list on create, pause and detach, passes
 * create and pause on to their callbacks, and can switch to the game page.
 */
package com.common.common.act.v2.pages;

import android.os.Bundle;

import actbase.ResultCallback;

import com.common.common.act.v2.template.SoftFinishTemplate;

import java.util.ArrayList;
import java.util.List;

/** A start page that records what reaches it. */
public class StartAct extends SoftFinishTemplate {

    public static final List<String> calls = new ArrayList<>();
    /**
     * Set by each constructor call, so a test can reach the newest page.
     */
    public static StartAct last;

    public StartAct() {
        last = this;
    }

    @Override
    public Object onCreate(Bundle savedInstanceState, ResultCallback<Object> callback) {
        calls.add("start.onCreate");
        return callback.call();
    }

    @Override
    public Object onPause(ResultCallback<Object> callback) {
        calls.add("start.onPause");
        return callback.call();
    }

    @Override
    public void onDetachedFromActivity() {
        calls.add("start.detached");
    }

    public void goToGame() {
        switchToGame();
    }
}
