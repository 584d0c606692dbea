/*
 * Robolectric tests of the GDPRManager from DBTClient and its launcher flow. showGDPRInLuncher
 * reports an int code, which is recorded in codes, and the device locale set by each test's
 * qualifiers decides through ConsentInformation whether the country is in the EEA. Codes seen here
 * are 0 when the launcher form is switched off, there is no network or there is no activity; 1
 * when no form is shown; 2 after agreeing; and 3 after refusing.
 */
package com.google.ads.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.remoteconfig.RemoteConfigCache;

import com.common.common.act.v2.LauncherActivity;
import com.google.gson.JsonParser;
import com.pdragon.common.managers.DBTClient;
import com.pdragon.common.managers.GDPRManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GDPRManagerImpTest {

    private final List<Integer> codes = new ArrayList<>();
    private final GDPRManager manager = DBTClient.getManager(GDPRManager.class);

    private void launch(Activity activity) {
        manager.showGDPRInLuncher(activity, (code, msg) -> codes.add(code));
        // The EEA answer is posted to the main looper, so idling is needed before a code or dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yields null for a dismissed dialog too, so assertNull checks that no form is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void answer(int button) {
        // Needs a showing dialog; otherwise shownDialog() is null and this call throws.
        shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaTheFormShowsAndAgreeGivesTwo() {
        launch(activity());
        // In the EEA nothing is reported until the user answers.
        assertTrue(codes.isEmpty());
        assertTrue(manager.isShowGDPRDialog());
        assertFalse(manager.isAgreePrivacy());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(2), codes);
        assertFalse(manager.isShowGDPRDialog());
        assertTrue(manager.isAgreePrivacy());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void inTheEeaRefuseGivesThreeAndTheFormIsNotShownOnTheNextLaunch() {
        launch(activity());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(3), codes);
        assertFalse(manager.isAgreePrivacy());
        assertTrue(manager.locationInEeaOrUnknown());

        launch(activity());
        // After a refusal the next launch reports 1 without showing the form.
        assertEquals(List.of(3, 1), codes);
        assertNull(shownDialog());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideTheEeaNoDialogIsNeeded() {
        launch(activity());
        assertEquals(List.of(1), codes);
        assertNull(shownDialog());
        assertFalse(manager.locationInEeaOrUnknown());
        assertTrue(manager.isAgreePrivacy());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void withTheLauncherFormSwitchedOffZeroComesOnceAndTheRequestStillRuns() {
        new RemoteConfigCache().saveDownloadedParams(RuntimeEnvironment.getApplication(),
                JsonParser.parseString("{\"showLuncherGDPR\":\"false\"}").getAsJsonObject());
        manager.showGDPRInLuncher(activity(), (code, msg) -> codes.add(code));
        // With showLuncherGDPR set to "false" the 0 comes straight away, before the looper runs,
        // while the location still counts as unknown, hence true.
        assertEquals(List.of(0), codes);
        assertTrue(manager.locationInEeaOrUnknown());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), codes);
        // Idling delivers the consent answer: the location is updated to outside the EEA, but no
        // second code is reported.
        assertFalse(manager.locationInEeaOrUnknown());
    }

    @Test
    public void noNetworkOrNoContextGivesZero() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(activity());
        manager.showGDPRInLuncher(null, (code, msg) -> codes.add(code));
        // One 0 comes for the offline launch and one for the null activity.
        assertEquals(List.of(0, 0), codes);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anEeaLaunchShowsTheDialogOnTheStartPageAndAnsweringGoesToTheGame() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The start page shows Loading… while the form is open, and the game page's text replaces
        // it once the user agrees.
        assertEquals("Loading…", ((TextView) content.getChildAt(0)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Coloring Game", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
