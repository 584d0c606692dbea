package com.common.common.act.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static String screenText(LauncherActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void launchShowsStartPageThenGamePage() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).create();
        String start = screenText(controller.get());
        System.out.println("screen: " + start);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        String game = screenText(controller.get());
        System.out.println("screen: " + game);
        assertEquals("Loading…", start);
        assertEquals("Coloring Game", game);
    }
}
