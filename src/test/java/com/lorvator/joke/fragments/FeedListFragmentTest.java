/*
 * Tests the joke feed's paging, its retry after a failed page, the popular sort with and without
 * the server, and the language sent with requests. Each test starts its own server with the jokes
 * it needs, and tearDown shuts the server down. Requests are counted in the text the server
 * printed, and the app's broadcasts are counted from Robolectric's record of sent intents.
 */
package com.lorvator.joke.fragments;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorvator.joke.AppHost;
import com.lorvator.joke.IoApi;
import com.lorvator.joke.R;
import com.lorvator.joke.activities.MainActivity;
import com.lorvator.joke.utils.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedListFragmentTest {

    @After
    public void tearDown() throws Exception {
        AppHost.shutDown();
    }

    private static int jokeRequests() {
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals
        // the number of matches even when the text ends with one; for example "aXbX" split on "X"
        // gives "a", "b" and "", which counts 2.
        return AppHost.serverOutput().split("GET /jokes ", -1).length - 1;
    }

    @Test
    public void feedPagesNewestFirstUntilTheServerHasNoMore() throws Exception {
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        ListView list = AppHost.list(AppHost.launch().get());
        // One page is 90 rows, newest first, so rows 0 to 89 hold ids 200 down to 111.
        AppHost.idleUntil("the first page", () -> AppHost.rows(list) == 90);
        for (int i = 0; i < 90; i++) {
            assertEquals(200 - i, AppHost.row(list, i).getId());
        }
        // Reaching the last row asks for the next page: 90 rows become 180, and then 200, since
        // the third page holds only 20.
        AppHost.scrollTo(list, list.getCount() - 1);
        AppHost.idleUntil("the second page", () -> AppHost.rows(list) == 180);
        AppHost.scrollTo(list, list.getCount() - 1);
        AppHost.idleUntil("the last page", () -> AppHost.rows(list) == 200);
        assertEquals(1, AppHost.row(list, 199).getId());

        // Once the last page has arrived, scrolling to the end again must send no further GET
        // /jokes; the sleep gives a stray request time to show up in the output.
        int requests = jokeRequests();
        AppHost.scrollTo(list, list.getCount() - 2);
        Thread.sleep(300);
        AppHost.scrollTo(list, list.getCount() - 1);
        assertEquals(requests, jokeRequests());
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        ListView list = AppHost.list(AppHost.launch().get());
        AppHost.idleUntil("the first page", () -> AppHost.rows(list) == 90);
        // Both answers to page 0 are awaited first; otherwise stopping the server could fail one
        // of them rather than the scrolled page.
        AppHost.idleUntil("both first pages", () -> broadcasts(IoApi.ACTION_NOTIFY_SUCCESS) == 2);
        AppHost.stopServer();
        // Clearing the record makes the error count below see only broadcasts from the scroll that
        // follows.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AppHost.scrollTo(list, list.getCount() - 1);
        AppHost.idleUntil("the error broadcast", () -> broadcasts(IoApi.ACTION_NOTIFY_ERROR) > 0);
        // The server comes back on the same port with the same data, so the app's setting stays
        // valid.
        AppHost.restartServer();
        // A later scroll must ask again for the page that failed; success shows as 180 rows.
        AppHost.scrollTo(list, list.getCount() - 2);
        AppHost.idleUntil("the second page", () -> AppHost.rows(list) == 180);
    }

    @Test
    public void popularReloadsTheListByRating() throws Exception {
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        MainActivity activity = AppHost.launch().get();
        ListView list = AppHost.list(activity);
        AppHost.idleUntil("the first page", () -> AppHost.rows(list) == 90);
        choosePopular(activity);
        // 100 likes, 3 dislikes is the best rating; the popular page adds jokes older than the first page's.
        AppHost.idleUntil("the most popular first",
                () -> AppHost.row(list, 0).getLikesCount() == 100 && AppHost.rows(list) > 90);
        // All jokes have 3 dislikes, so ordering by rating puts the like counts in non-increasing
        // order.
        for (int i = 1; i < AppHost.rows(list); i++) {
            assertTrue(AppHost.row(list, i - 1).getLikesCount() >= AppHost.row(list, i).getLikesCount());
        }
    }

    @Test
    public void popularWithTheServerDownReordersTheSavedJokes() throws Exception {
        AppHost.serve(AppHost.jokes(1, 200, "en"));
        MainActivity activity = AppHost.launch().get();
        ListView list = AppHost.list(activity);
        // Page 0 is asked for twice at start (once more by the first scroll); both answers are taken first.
        AppHost.idleUntil("both first pages", () -> broadcasts(IoApi.ACTION_NOTIFY_SUCCESS) == 2);
        AppHost.idleUntil("the first page", () -> AppHost.rows(list) == 90);
        AppHost.stopServer();
        choosePopular(activity);
        // Joke 131 has the most likes of the saved jokes 111-200.
        AppHost.idleUntil("the saved jokes by rating", () -> AppHost.row(list, 0).getId() == 131);
        // 131 * 37 = 4847 = 47 * 101 + 100, so joke 131 has 100 likes; the list keeps its 90 saved
        // rows because nothing new can arrive.
        assertEquals(90, AppHost.rows(list));
    }

    private static int broadcasts(String action) {
        int count = 0;
        // Counts every recorded broadcast with the action, since launch or since the last clear.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static void choosePopular(MainActivity activity) {
        activity.findViewById(R.id.menu_action_sort).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the popular item, as a user's choice would
        // trigger it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_sort_popular));
    }

    @Test
    public void requestsCarryTheSavedLanguageElseTheDevicesOne() throws Exception {
        // With no saved choice, the jokes language is the device's.
        assertEquals(Locale.getDefault().getLanguage(), Config.getJokesLocale(RuntimeEnvironment.getApplication()));
        // The server holds jokes 1 to 5 in "en" and jokes 6 to 10 in "de", so the rows show which
        // language the request carried.
        AppHost.serve(AppHost.jokes(1, 5, "en") + AppHost.jokes(6, 5, "de"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_choose_lang", "de").commit();
        ListView list = AppHost.list(AppHost.launch().get());
        AppHost.idleUntil("the German jokes", () -> AppHost.rows(list) == 5);
        for (int i = 0; i < 5; i++) {
            // Only the five German jokes may appear, newest first: ids 10 down to 6.
            assertEquals(10 - i, AppHost.row(list, i).getId());
        }
    }
}
