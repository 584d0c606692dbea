/*
 * Drives one Android Activity with two page templates loaded by reflection, a start page and a
 * game page, and forwards every lifecycle and input callback to whichever page is current. attach
 * replaces the shared instance and runs init, which loads both pages, routes their content and
 * switch requests back into the manager, and makes the start page current. When the start page
 * asks to switch, the manager pauses it, drops it, and replays the create-to-focus sequence on the
 * game page using the bundle saved by create.
 */
package com.common.common.act.v2;

import actbase.ActContext;
import actbase.ActHost;
import actbase.ResultCallback;
import actbase.StateListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.common.common.AppContext;
import com.common.common.act.v2.template.LifecycleTemplate;
import com.common.common.act.v2.template.PreInitTemplate;
import com.common.common.act.v2.template.SoftFinishTemplate;

import java.lang.ref.WeakReference;

/**
 * 页面模板管理器V2
 */
public class ActManager {
    /**
     * getInstance creates this lazily without running init, while attach always replaces it with
     * an initialised instance.
     */
    private static ActManager instance;
    /**
     * Held weakly so the manager does not keep the context alive; getContext yields null if it was
     * never set or has been collected.
     */
    private WeakReference<ActContext> hostRef;
    private ActHost host;
    private Activity activity;
    /**
     * Bundle from the last create call, kept so switchToGame can give the same state to the game
     * page's onCreate.
     */
    private Bundle savedState;
    /**
     * Set to null after the switch, which is what stops switchToGame and the notifications in
     * create from running again.
     */
    private SoftFinishTemplate startAct;
    private PreInitTemplate gameAct;
    /**
     * Either startAct or gameAct; null until init runs, and every forwarding method dereferences
     * it without a check.
     */
    private LifecycleTemplate currentPage;

    /**
     * True after init; cleared by setHost or setContext when they receive an Android Context.
     */
    private boolean active = false;

    private ActManager() {
    }

    public static ActManager getInstance() {
        if (instance == null) {
            instance = new ActManager();
        }
        return instance;
    }

    /**
     * Detaches the previous instance's pages from their Activity before a new manager is bound to
     * the given Activity.
     */
    static void attach(Activity activity) {
        if (instance != null){
            if (instance.startAct != null) {
                instance.startAct.onDetachedFromActivity();
            }
            if (instance.gameAct != null) {
                instance.gameAct.onDetachedFromActivity();
            }
        }
        instance = new ActManager();
        instance.activity = activity;
        instance.init();
    }

    public void setHost(ActHost host) {
        if (host instanceof Context) {
            this.active = false;
        }
        this.host = host;
    }

    public void setContext(ActContext context) {
        if (context instanceof Context) {
            this.active = false;
        }
        this.hostRef = new WeakReference<>(context);
    }

    public Activity getActivity() {
        return activity;
    }

    public ActHost getHost() {
        return host;
    }

    public ActContext getContext() {
        if (hostRef == null) {
            return null;
        }
        return hostRef.get();
    }

    public void create(Bundle savedInstanceState, ResultCallback<Object> callback) {
        this.savedState = savedInstanceState;
        // 启动页创建前给游戏侧提供通知
        if (gameAct != null && getCurrentPage() == startAct) {
            gameAct.preOnCreateBeforeSuper(savedState);
        }
        getCurrentPage().onCreate(savedInstanceState, callback);
        // 启动页创建后给游戏侧提供通知
        if (gameAct != null && getCurrentPage() == startAct) {
            gameAct.preOnCreate(savedInstanceState);
        }
    }

    /**
     * Like every forwarding method below, this reaches the page that is current at call time, so
     * the same Activity callback goes to the game page once the switch has happened.
     */
    public void start(ResultCallback<Object> callback) {
        getCurrentPage().onStart(callback);
    }



    public void restart(ResultCallback<Object> callback) {
        getCurrentPage().onRestart(callback);
    }

    public void resume(ResultCallback<Object> callback) {
        getCurrentPage().onResume(callback);
    }

    public void pause(ResultCallback<Object> callback) {
        getCurrentPage().onPause(callback);
    }

    public void stop(ResultCallback<Object> callback) {
        getCurrentPage().onStop(callback);
    }

    public void saveInstanceState(Bundle outState, ResultCallback<Object> callback) {
        getCurrentPage().onSaveInstanceState(outState, callback);
    }

    public void configurationChanged(@NonNull Configuration newConfig, ResultCallback<Object> callback) {
        getCurrentPage().onConfigurationChanged(newConfig, callback);
    }

    public void lowMemory(ResultCallback<Object> callback) {
        getCurrentPage().onLowMemory(callback);
    }

    public void trimMemory(int level, ResultCallback<Object> callback) {
        getCurrentPage().onTrimMemory(level, callback);
    }

    public void restoreInstanceState(Bundle savedInstanceState, ResultCallback<Object> callback) {
        getCurrentPage().onRestoreInstanceState(savedInstanceState, callback);
    }

    public void destroy(ResultCallback<Object> callback) {
        getCurrentPage().onDestroy(callback);
    }

    public boolean dispatchKeyEvent2(KeyEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().dispatchKeyEvent(event, callback);
    }

    public boolean dispatchTouchEvent2(MotionEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().dispatchTouchEvent(event, callback);
    }

    public boolean keyUp(int keyCode, KeyEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().onKeyUp(keyCode, event, callback);
    }

    public boolean touchEvent(MotionEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().onTouchEvent(event, callback);
    }

    public boolean keyDown(int keyCode, KeyEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().onKeyDown(keyCode, event, callback);
    }

    public void windowFocusChanged(boolean hasFocus, ResultCallback<Object> callback) {
        getCurrentPage().onWindowFocusChanged(hasFocus, callback);
    }

    public void backPressed(ResultCallback<Object> callback) {
        getCurrentPage().onBackPressed(callback);
    }

    public void pointerCaptureChanged(boolean hasCapture, ResultCallback<Object> callback) {
        getCurrentPage().onPointerCaptureChanged(hasCapture, callback);
    }

    public boolean genericMotionEvent(MotionEvent event, ResultCallback<Boolean> callback) {
        return getCurrentPage().onGenericMotionEvent(event, callback);
    }

    public void newIntent(Intent intent, ResultCallback<Object> callback) {
        getCurrentPage().onNewIntent(intent, callback);
    }

    public void activityResult(int requestCode, int resultCode, Intent data, ResultCallback<Object> callback) {
        getCurrentPage().onActivityResult(requestCode, resultCode, data, callback);
    }

    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, ResultCallback<Object> callback) {
        getCurrentPage().onRequestPermissionsResult(requestCode, permissions, grantResults, callback);
    }

    public boolean isActive() {
        return active;
    }

    public void init() {
        active = true;
        // Template classes are found by convention: for a package name com.example.app the pages
        // are com.example.app.StartAct and com.example.app.GameAct.
        String packageName = AppContext.getInstance().getPackageName();
        String startActClass = packageName + ".StartAct";
        String gameActClass = packageName + ".GameAct";
        LifecycleTemplate start = instantiateTemplate(startActClass);
        LifecycleTemplate game = instantiateTemplate(gameActClass);
        // The start class must extend SoftFinishTemplate and the game class PreInitTemplate; a
        // mismatch throws ClassCastException here rather than reaching the null check.
        this.startAct = (SoftFinishTemplate) start;
        this.gameAct = (PreInitTemplate) game;
        // instantiateTemplate returns null when a class fails to load or construct, and the
        // manager cannot run without both pages.
        if (startAct == null || gameAct == null) {
            throw new RuntimeException("Act 页面模板加载异常，请联系平台开发");
        }
        startAct.setNotifyState(new StateListener() {
            @Override
            public void setContentLayout(int layoutResId) {
                ActManager.this.setContentLayout(layoutResId);
            }

            @Override
            public void setContentView(View view) {
                ActManager.this.setContentView(view);
            }

            @Override
            public void switchToGame() {
                ActManager.this.switchToGame();
            }
        });
        // The game page gets the same content callbacks but an empty switchToGame, so only the
        // start page can trigger the switch.
        gameAct.setNotifyState(new StateListener() {
            @Override
            public void setContentLayout(int layoutResId) {
                ActManager.this.setContentLayout(layoutResId);
            }

            @Override
            public void setContentView(View view) {
                ActManager.this.setContentView(view);
            }

            @Override
            public void switchToGame() {
            }
        });
        // The start page becomes current before preInit runs, so the game page's preInit sees both
        // listeners set.
        this.currentPage = start;
        gameAct.preInit();
    }

    /**
     * Content requests from either page replace the whole content view of the bound Activity; with
     * no Activity bound they are dropped.
     */
    private void setContentLayout(int layoutResID) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.setContentView(layoutResID);
        }
    }

    private void setContentView(View view) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.setContentView(view);
        }
    }

    private void switchToGame() {
        // Acts only on the first request: afterwards the current page is gameAct and startAct is
        // null, so the comparison fails.
        if (getCurrentPage() == startAct) {
            // The start page is paused but gets no onStop or onDestroy here; the callbacks are
            // no-ops, so results are ignored.
            currentPage.onPause(new ResultCallback<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
            currentPage = gameAct;
            startAct = null;
            // The game page is taken through onCreate, onStart, onResume and window focus in
            // Activity order, using the bundle saved by create.
            currentPage.onCreate(savedState, new ResultCallback<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
            currentPage.onStart(new ResultCallback<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
            currentPage.onResume(new ResultCallback<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
            currentPage.onWindowFocusChanged(true, new ResultCallback<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
        }
    }

    private Activity getCurrentActivity() {
        if (activity != null) {
            return activity;
        }
        return null;
    }

    /**
     * 加载并实例化模板类，失败时返回null
     */
    LifecycleTemplate instantiateTemplate(String clsName) {
        // Class.newInstance needs an accessible no-argument constructor; the caught failures print
        // a stack trace and return null.
        try {
            Class<?> cls = Class.forName(clsName);
            return (LifecycleTemplate) cls.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    public LifecycleTemplate getCurrentPage(){
        return currentPage;
    }
}
