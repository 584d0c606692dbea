/*
 * A test page in the pages package that logs the name of each hook it receives into
 * StartAct.calls. Its lifecycle hooks return callback.call(), so the work behind the callback
 * still runs.
 */
package com.common.common.act.v2.pages;

import android.os.Bundle;
import android.view.KeyEvent;

import actbase.ResultCallback;

import com.common.common.act.v2.template.PreInitTemplate;

/** A game page that records what reaches it. */
public class GameAct extends PreInitTemplate {

    @Override
    public void preInit() {
        StartAct.calls.add("game.preInit");
    }

    @Override
    public void preOnCreateBeforeSuper(Bundle savedInstanceState) {
        StartAct.calls.add("game.preOnCreateBeforeSuper");
    }

    @Override
    public void preOnCreate(Bundle savedInstanceState) {
        StartAct.calls.add("game.preOnCreate");
    }

    @Override
    public Object onCreate(Bundle savedInstanceState, ResultCallback<Object> callback) {
        StartAct.calls.add("game.onCreate");
        return callback.call();
    }

    @Override
    public Object onPause(ResultCallback<Object> callback) {
        StartAct.calls.add("game.onPause");
        return callback.call();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, ResultCallback<Boolean> callback) {
        StartAct.calls.add("game.onKeyDown");
        // Returns true without calling the callback, so the key counts as handled and the
        // callback's work is skipped.
        return true;
    }

    @Override
    public void onDetachedFromActivity() {
        // Logged when a newer activity replaces the one this page was attached to.
        StartAct.calls.add("game.detached");
    }
}
