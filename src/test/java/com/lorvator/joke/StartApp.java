package com.lorvator.joke;

import android.widget.ListView;

import com.lorvator.joke.activities.MainActivity;
import com.lorvator.joke.model.Joke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, outside the default test run (README): the host starts MainActivity
 * against the jokes server of its setting, runs its main looper until the feed and the drawer are
 * filled, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        ListView list = AppHost.list(activity);
        AppHost.idleUntil("the feed and the categories", () -> AppHost.rows(list) > 0 && drawer.getCount() > 1);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + drawer.getItemAtPosition(i));
        }
        for (int i = 0; i < AppHost.rows(list); i++) {
            Joke joke = AppHost.row(list, i);
            System.out.println("Row " + (i + 1) + ": " + joke.getContent()
                    + " (+" + joke.getLikesCount() + " -" + joke.getDislikesCount() + ")");
        }
        AppHost.awaitServerCalls();
    }
}
