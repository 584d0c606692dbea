/*
 * Robolectric tests of LauncherActivity hosting a start page and a game page, which it finds by
 * the app's package name. RecordingApp points that lookup at the pages package, whose StartAct and
 * GameAct log each hook into the shared StartAct.calls list, cleared before each test;
 * StartAct.last is the latest start page. The tests check hook order, the switch to the game page,
 * soft finish, detaching on a second attach and the failure when no page classes exist.
 */
package com.common.common.act.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.common.UserApp;
import com.common.common.act.v2.pages.StartAct;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app with its pages looked up in the test package that records calls. */
    public static class RecordingApp extends UserApp {
        @Override
        public String getPackageName() {
            return "com.common.common.act.v2.pages";
        }
    }

    /** The app with a package that has no pages. */
    public static class NoPagesApp extends UserApp {
        @Override
        public String getPackageName() {
            return "com.common.common.act.v2.none";
        }
    }

    @Before
    public void clear() {
        StartAct.calls.clear();
    }

    static String screenText(LauncherActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The page's view is taken as the first child of the content frame.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void launchShowsStartPageThenGamePage() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).create();
        String start = screenText(controller.get());
        System.out.println("screen: " + start);
        controller.start().resume().visible();
        // Running posted main-thread work carries the launch on to the game page.
        shadowOf(Looper.getMainLooper()).idle();
        String game = screenText(controller.get());
        System.out.println("screen: " + game);
        assertEquals("Loading…", start);
        assertEquals("Coloring Game", game);
    }

    @Test
    @Config(application = RecordingApp.class)
    public void gameNoticesComeInOrderOnlyWhileTheStartPageIsCurrent() {
        Robolectric.buildActivity(LauncherActivity.class).create();
        // During create, the game page's pre-hooks run around the start page's onCreate.
        assertEquals(Arrays.asList("game.preInit", "game.preOnCreateBeforeSuper", "start.onCreate", "game.preOnCreate"),
                StartAct.calls);

        StartAct.last.goToGame();
        StartAct.calls.clear();
        // After goToGame, an onCreate passed through ActManager reaches the game page and no
        // pre-hook runs again.
        ActManager.getInstance().create(null, () -> null);
        assertEquals(Arrays.asList("game.onCreate"), StartAct.calls);
    }

    @Test
    @Config(application = RecordingApp.class)
    public void afterTheSwitchCallsReachTheGamePage() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        StartAct.last.goToGame();
        assertTrue(StartAct.calls.containsAll(Arrays.asList("start.onPause", "game.onCreate")));
        StartAct.calls.clear();

        // The true comes from GameAct, which handles the key without calling the callback.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        controller.pause();
        // After the switch, both the key and the pause go only to the game page.
        assertEquals(Arrays.asList("game.onKeyDown", "game.onPause"), StartAct.calls);
    }

    @Test
    @Config(application = RecordingApp.class)
    public void softFinishMakesFinishDoNothing() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        StartAct.last.enableSoftFinish();
        StartAct.last.finish();
        // Soft finish makes finish a no-op for that activity.
        assertFalse(activity.isFinishing());

        LauncherActivity other = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // last is now the new activity's start page, which has no soft finish, so finish works.
        StartAct.last.finish();
        assertTrue(other.isFinishing());
    }

    @Test
    @Config(application = RecordingApp.class)
    public void aSecondAttachTellsTheOldPagesTheyAreDetached() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        StartAct.calls.clear();
        Robolectric.buildActivity(LauncherActivity.class).create();
        // Creating another activity first tells the earlier start page, then its game page, that
        // they are detached.
        assertEquals("start.detached", StartAct.calls.get(0));
        assertEquals("game.detached", StartAct.calls.get(1));
    }

    @Test
    @Config(application = NoPagesApp.class)
    public void aMissingPageClassFailsAsInitSays() {
        try {
            Robolectric.buildActivity(LauncherActivity.class).create();
            fail("init should fail");
        } catch (RuntimeException e) {
            // The RuntimeException carries the message init throws when a page class cannot be
            // loaded.
            assertEquals("Act 页面模板加载异常，请联系平台开发", e.getMessage());
        }
    }
}
