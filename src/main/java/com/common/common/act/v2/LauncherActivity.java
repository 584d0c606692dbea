/*
 * Hands every lifecycle, input and result call of this Activity to the ActManager singleton. Each
 * call comes with a ResultCallback that runs the matching super method, so the platform's own
 * handling runs only when the callback is called. onCreate attaches the Activity first, so pages
 * calling getActivity reach it. Callbacks for void calls return null, which this class discards,
 * while the key, touch and motion methods return the manager's boolean to the system.
 */
package com.common.common.act.v2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 启动 Activity：挂载 ActManager，并把每个生命周期与输入调用转给当前页面，自身的 super 调用作为回调
 */
public class LauncherActivity extends Activity {

    /**
     * Looked up on each call, not kept in a field, so every call goes to whichever instance
     * getInstance returns at that moment.
     */
    private ActManager manager() {
        return ActManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // attach runs before create, so the manager holds this Activity by the time the create
        // call is passed on.
        ActManager.attach(this);
        // super.onCreate runs only if this callback is called. Android throws
        // SuperNotCalledException when onCreate, onStart, onResume, onPause, onStop or onDestroy
        // returns without reaching super, so whatever handles these calls must still call the
        // callback.
        manager().create(savedInstanceState, () -> {
            super.onCreate(savedInstanceState);
            return null;
        });
    }

    @Override
    protected void onStart() {
        manager().start(() -> {
            super.onStart();
            return null;
        });
    }

    @Override
    protected void onRestart() {
        manager().restart(() -> {
            super.onRestart();
            return null;
        });
    }

    @Override
    protected void onResume() {
        manager().resume(() -> {
            super.onResume();
            return null;
        });
    }

    @Override
    protected void onPause() {
        manager().pause(() -> {
            super.onPause();
            return null;
        });
    }

    @Override
    protected void onStop() {
        manager().stop(() -> {
            super.onStop();
            return null;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super.onSaveInstanceState stores the view hierarchy's state in outState; if the callback
        // is not called, that state is not saved.
        manager().saveInstanceState(outState, () -> {
            super.onSaveInstanceState(outState);
            return null;
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        manager().configurationChanged(newConfig, () -> {
            super.onConfigurationChanged(newConfig);
            return null;
        });
    }

    @Override
    public void onLowMemory() {
        manager().lowMemory(() -> {
            super.onLowMemory();
            return null;
        });
    }

    @Override
    public void onTrimMemory(int level) {
        manager().trimMemory(level, () -> {
            super.onTrimMemory(level);
            return null;
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        manager().restoreInstanceState(savedInstanceState, () -> {
            super.onRestoreInstanceState(savedInstanceState);
            return null;
        });
    }

    @Override
    protected void onDestroy() {
        manager().destroy(() -> {
            super.onDestroy();
            return null;
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The returned boolean tells the system whether the key event was consumed. Without the
        // callback, the Activity's normal dispatch to the window and its views does not happen.
        return manager().dispatchKeyEvent2(event, () -> super.dispatchKeyEvent(event));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return manager().dispatchTouchEvent2(event, () -> super.dispatchTouchEvent(event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return manager().keyUp(keyCode, event, () -> super.onKeyUp(keyCode, event));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return manager().touchEvent(event, () -> super.onTouchEvent(event));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return manager().keyDown(keyCode, event, () -> super.onKeyDown(keyCode, event));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        manager().windowFocusChanged(hasFocus, () -> {
            super.onWindowFocusChanged(hasFocus);
            return null;
        });
    }

    @Override
    public void onBackPressed() {
        manager().backPressed(() -> {
            super.onBackPressed();
            return null;
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        manager().pointerCaptureChanged(hasCapture, () -> {
            super.onPointerCaptureChanged(hasCapture);
            return null;
        });
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joysticks, mice and trackpads send non-touch motion here; the result marks it consumed,
        // as for touch events.
        return manager().genericMotionEvent(event, () -> super.onGenericMotionEvent(event));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        manager().newIntent(intent, () -> {
            super.onNewIntent(intent);
            return null;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of startActivityForResult reach the page here, with super as the fallback
        // handling.
        manager().activityResult(requestCode, resultCode, data, () -> {
            super.onActivityResult(requestCode, resultCode, data);
            return null;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results take the same route; super is run only through the callback.
        manager().requestPermissionsResult(requestCode, permissions, grantResults, () -> {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return null;
        });
    }
}
