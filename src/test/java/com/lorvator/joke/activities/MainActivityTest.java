/*
 * Robolectric tests of MainActivity against the local jokes server started by AppHost. Each test
 * serves its own rows before launching the activity. The tests run the main looper through
 * idleUntil until the lists fill. tearDown stops the server and waits for the queued server calls,
 * so none of them outlives its test.
 */
package com.lorvator.joke.activities;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.lorvator.joke.AppHost;
import com.lorvator.joke.R;
import com.lorvator.joke.utils.Config;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        // Waits on the IoApi executor as well as stopping the server.
        AppHost.shutDown();
    }

    @Test
    public void opensOnTheFeedWithTheCategoriesInTheDrawer() throws Exception {
        // Ten English jokes, ids 1 to 10, in the two categories.
        AppHost.serve(AppHost.jokes(1, 10, "en"));
        MainActivity activity = AppHost.launch().get();
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        // All 10 jokes fit on one page; a drawer count of 3 means the feed plus Odd and Even.
        AppHost.idleUntil("the feed and the categories",
                () -> AppHost.rows(AppHost.list(activity)) == 10 && drawer.getCount() == 3);
        assertEquals("Feed", activity.getSupportActionBar().getTitle());
        assertEquals("Feed", drawer.getItemAtPosition(0));
        assertEquals("Odd", drawer.getItemAtPosition(1));
        assertEquals("Even", drawer.getItemAtPosition(2));
    }

    @Test
    public void aPickedCategoryShowsItsJokesAndKeepsThemOnRecreation() throws Exception {
        // 200 jokes, so the first feed page of 90 rows leaves more to load.
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        ActivityController<MainActivity> controller = AppHost.launch();
        ListView drawer = controller.get().findViewById(R.id.navigation_drawer);
        AppHost.idleUntil("the feed and the categories",
                () -> AppHost.rows(AppHost.list(controller.get())) == 90 && drawer.getCount() == 3);
        // The feed's page holds 45 odd jokes; the category's own page brings 90.
        drawer.performItemClick(null, 1, 1);
        // Drawer position 1 is the first category, Odd.
        AppHost.idleUntil("the odd jokes", () -> AppHost.rows(AppHost.list(controller.get())) == 90
                && "Odd".equals(controller.get().getSupportActionBar().getTitle()));
        // Recreation must restore the same category fragment with its title and rows.
        controller.recreate();
        AppHost.idleUntil("the odd jokes again", () -> AppHost.rows(AppHost.list(controller.get())) == 90
                && "Odd".equals(controller.get().getSupportActionBar().getTitle()));
        ListView list = AppHost.list(controller.get());
        for (int i = 0; i < 90; i++) {
            // Newest first, so the odd ids descend from 199: i = 0 gives 199, and i = 89 gives 199
            // - 178 = 21.
            assertEquals(199 - 2 * i, AppHost.row(list, i).getId());
        }
    }

    @Test
    public void turningAdsOffRemovesTheHeaderAndTheBanner() throws Exception {
        AppHost.serve(AppHost.jokes(1, 10, "en"));
        MainActivity activity = AppHost.launch().get();
        ListView list = AppHost.list(activity);
        AdView banner = activity.findViewById(R.id.header_ad_view);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(1, list.getHeaderViewsCount());
        // The checks run right after commit without idling the looper, so the header and banner
        // are expected to react at once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Config.ADS_DISABLED, true).commit();
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(View.GONE, ((View) banner.getParent()).getVisibility());
        // With ads disabled, showInterstitial must show nothing, even if an ad has loaded.
        activity.showInterstitial();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void anInterstitialShowsOncePastEveryHundredRows() throws Exception {
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        ListView list = AppHost.list(AppHost.launch().get());
        AppHost.idleUntil("the first page", () -> AppHost.rows(list) == 90);
        // Scrolling to the last row triggers the second page, bringing the list to 180 rows.
        AppHost.scrollTo(list, list.getCount() - 1);
        AppHost.idleUntil("the second page", () -> AppHost.rows(list) == 180);
        // The trip down to position 120 and back crosses position 100 in both directions, yet
        // exactly one dialog is expected.
        for (int i = 0; i <= 120; i++) {
            AppHost.scrollTo(list, i);
        }
        for (int i = 120; i >= 0; i--) {
            AppHost.scrollTo(list, i);
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
    }

    @Test
    public void openingAListSendsItsAnalyticsEvents() throws Exception {
        AppHost.serve(AppHost.jokes(1, 10, "en"));
        // Tracking an event ends its timing (whole seconds), so a timed event reads 0 once it is sent.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), Config.MIXPANEL_TOKEN);
        // Both events are timed before launch, so the check below shows whether launching sent
        // them.
        mixpanel.timeEvent("CATEGORIES_SHOW_SUCCESS");
        mixpanel.timeEvent("CATEGORIES_CROSS_SUCCESS");
        // Sleeps just over one second so the whole-second elapsed time is at least 1.
        Thread.sleep(1100);
        assertTrue(mixpanel.eventElapsedTime("CATEGORIES_SHOW_SUCCESS") > 0);
        // Google Analytics' own debug log, as `setprop log.tag.GAv4 DEBUG` turns it on.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        AppHost.launch();
        // Expected to read 0 straight after launch, with no looper idling, so both events must be
        // tracked during setup.
        assertEquals(0, mixpanel.eventElapsedTime("CATEGORIES_SHOW_SUCCESS"), 0);
        assertEquals(0, mixpanel.eventElapsedTime("CATEGORIES_CROSS_SUCCESS"), 0);
        // "ea=" is the event action field of a Google Analytics hit; the test waits until delivery
        // is logged for both actions.
        AppHost.idleUntil("the analytics hits", () -> {
            String hits = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                hits += item.msg.startsWith("Hit delivery requested") ? item.msg : "";
            }
            return hits.contains("ea=CATEGORIES_SHOW_SUCCESS") && hits.contains("ea=CATEGORIES_CROSS_SUCCESS");
        });
    }
}
