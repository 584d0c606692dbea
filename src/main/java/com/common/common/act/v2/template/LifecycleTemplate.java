/*
 * Base for pages that ActManager drives. A subclass overrides a method to act before or after the
 * callback, or to leave it out. Pages change the screen through the StateListener set with
 * setNotifyState, and reach the Activity through ActManager on every call. Until a listener is
 * set, setContentView, setContentLayout and switchToGame do nothing.
 */
package com.common.common.act.v2.template;

import actbase.ResultCallback;
import actbase.StateListener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.common.common.act.v2.ActManager;

/**
 * 页面模板基类：每个生命周期与输入方法默认执行 Activity 自身的处理并返回其结果
 */
public abstract class LifecycleTemplate {

    private StateListener stateListener;

    /**
     * A later call replaces the earlier listener; passing null turns the three content methods off
     * again.
     */
    public void setNotifyState(StateListener listener) {
        this.stateListener = listener;
    }

    public Activity getActivity() {
        // Fetched on each call, so once a new Activity attaches, this returns that Activity;
        // finish allows for a null result.
        return ActManager.getInstance().getActivity();
    }

    protected void setContentView(View view) {
        if (stateListener != null) {
            stateListener.setContentView(view);
        }
    }

    protected void setContentLayout(int layoutResId) {
        if (stateListener != null) {
            stateListener.setContentLayout(layoutResId);
        }
    }

    protected void switchToGame() {
        if (stateListener != null) {
            stateListener.switchToGame();
        }
    }

    /**
     * Called when a new Activity attaches and this page is dropped.
     */
    public void onDetachedFromActivity() {
    }

    /**
     * Finishes whichever Activity the manager holds now, and does nothing when getActivity returns
     * null.
     */
    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * An override must call callback.call() for the Activity's super.onCreate to run.
     * LauncherActivity discards the result of void calls like this one.
     */
    public Object onCreate(Bundle savedInstanceState, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onStart(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onRestart(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onResume(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onPause(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onStop(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onSaveInstanceState(Bundle outState, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onConfigurationChanged(Configuration newConfig, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onLowMemory(ResultCallback<Object> callback) {
        return callback.call();
    }

    /**
     * level is the ComponentCallbacks2 trim level that Android passes, such as
     * TRIM_MEMORY_UI_HIDDEN once the UI is no longer visible.
     */
    public Object onTrimMemory(int level, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onRestoreInstanceState(Bundle savedInstanceState, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onDestroy(ResultCallback<Object> callback) {
        return callback.call();
    }

    /**
     * Returning true without calling the callback skips the Activity's own key dispatch; the
     * default returns exactly what super gave.
     */
    public boolean dispatchKeyEvent(KeyEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public boolean dispatchTouchEvent(MotionEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public boolean onTouchEvent(MotionEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public Object onWindowFocusChanged(boolean hasFocus, ResultCallback<Object> callback) {
        return callback.call();
    }

    /**
     * The default runs super.onBackPressed, which normally finishes the Activity, so an override
     * that leaves out the callback keeps the Activity open on Back.
     */
    public Object onBackPressed(ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onPointerCaptureChanged(boolean hasCapture, ResultCallback<Object> callback) {
        return callback.call();
    }

    public boolean onGenericMotionEvent(MotionEvent event, ResultCallback<Boolean> callback) {
        return callback.call();
    }

    public Object onNewIntent(Intent intent, ResultCallback<Object> callback) {
        return callback.call();
    }

    public Object onActivityResult(int requestCode, int resultCode, Intent data, ResultCallback<Object> callback) {
        return callback.call();
    }

    /**
     * grantResults matches permissions by index, each entry PERMISSION_GRANTED or
     * PERMISSION_DENIED, as Android delivers them.
     */
    public Object onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, ResultCallback<Object> callback) {
        return callback.call();
    }
}
