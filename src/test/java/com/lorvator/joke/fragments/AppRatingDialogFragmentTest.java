/*
 * Tests the rate-app dialog that MainActivity shows, run under Robolectric against a jokes server
 * that each test starts. A test seeds the saved launch count so that its launch shows the dialog.
 * It then sets the stars, presses the positive button and checks which activity was started, or
 * what the server printed. setUp serves ten English jokes before every test, and tearDown stops
 * the server and waits for the app's pending calls, so none outlives its test.
 */
package com.lorvator.joke.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorvator.joke.AppHost;
import com.lorvator.joke.R;
import com.lorvator.joke.activities.MainActivity;
import com.lorvator.joke.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRatingDialogFragmentTest {

    @Before
    public void setUp() throws Exception {
        // This must run before any launch, since serve also points the app's server setting at the
        // new port.
        AppHost.serve(AppHost.jokes(1, 10, "en"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.shutDown();
    }

    private static DialogFragment rateApp(ActivityController<MainActivity> controller) {
        // The dialog is found by its "rate_app" tag, so null means no dialog was added to the
        // activity.
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("rate_app");
    }

    /** Launches with the count one short of the threshold: this launch reaches it. */
    private static ActivityController<MainActivity> launchAtThreshold() {
        // commit writes synchronously, so the seeded count is already stored when the launch reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Config.APP_LAUNCH_COUNT, MainActivity.RATE_APP_LAUNCH_COUNT - 1).commit();
        return AppHost.launch();
    }

    private static void rateAndPress(AlertDialog dialog, float stars) {
        ((RatingBar) dialog.findViewById(R.id.rate_app_rating_bar)).setRating(stars);
        // The rating is set first because the outcome of this press depends on the stars shown;
        // the tests expect 4 or 5 to open the store and 2 to move on to the comment stage.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsOnlyAtTheThresholdLaunchAndFiveStarsOpenTheStore() {
        // A launch without the seeded count must not show the dialog; only the launch that reaches
        // the threshold does.
        assertNull(rateApp(AppHost.launch()));
        ActivityController<MainActivity> controller = launchAtThreshold();
        AlertDialog dialog = (AlertDialog) rateApp(controller).getDialog();
        assertTrue(dialog.isShowing());
        rateAndPress(dialog, 5);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lorvator.joke"), store.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutAStoreAppTheStoreOpensOnTheWeb() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorvator.joke"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<MainActivity> controller = launchAtThreshold();
        rateAndPress((AlertDialog) rateApp(controller).getDialog(), 4);
        assertEquals(web.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void lowRatingsAskForACommentThatSurvivesRecreationAndReachesTheServer() throws Exception {
        ActivityController<MainActivity> controller = launchAtThreshold();
        // Two stars must not close the dialog; it switches to the second stage, which asks for an
        // email and a comment.
        rateAndPress((AlertDialog) rateApp(controller).getDialog(), 2);
        // recreate destroys and rebuilds the activity; the test expects the dialog back, still at
        // stage 2.
        controller.recreate();
        // The restored dialog shows only after the main looper has run, hence the polling.
        AppHost.idleUntil("the dialog again", () -> rateApp(controller) != null && rateApp(controller).getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) rateApp(controller).getDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_app_stage_1_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_app_stage_2_layout).getVisibility());
        ((EditText) dialog.findViewById(R.id.rate_app_email)).setText("reader@example.org");
        ((EditText) dialog.findViewById(R.id.rate_app_comment)).setText("More puns & fewer büros");
        // Pressing the positive button at stage 2 sends the comment; the ampersand and umlaut
        // check that the text reaches the server unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The call runs off the main thread, so the test polls until the server's printed line
        // appears.
        AppHost.idleUntil("the comment at the server", () -> AppHost.serverOutput()
                .contains("comment from reader@example.org, rating 2: More puns & fewer büros"));
    }
}
