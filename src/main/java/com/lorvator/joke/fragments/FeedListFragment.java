/*
 * Lists the whole joke feed. Its loader reads the FullJokes content URI in the current sort order,
 * and its network requests fetch pages of the general feed. Once the activity is created it
 * reports section 1 to MainActivity. It also logs a show event and a cross event to both Mixpanel
 * and Google Analytics, so the host must be a MainActivity.
 */
package com.lorvator.joke.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lorvator.joke.BaseActivity;
import com.lorvator.joke.R;
import com.lorvator.joke.activities.MainActivity;
import com.lorvator.joke.provider.JokesContract;
import com.lorvator.joke.utils.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedListFragment extends BaseListFragment {
    /**
     * Differs from the category list's 1003, so the two loaders stay apart in the activity's
     * shared LoaderManager.
     */
    private static final int FEED_LOADER_ID = 1001;

    public static Fragment getInstance() {
        return new FeedListFragment();
    }

    @Override
    protected int makeLoaderId() {
        return FEED_LOADER_ID;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            ((MainActivity) getActivity()).onSectionAttached(1);
            MixpanelAPI mixpanel = ((MainActivity) getActivity()).getMixpanelTracker();
            JSONObject obj = new JSONObject();
            obj.put("category", "Лента");
            mixpanel.track("CATEGORIES_SHOW_SUCCESS", obj);
            mixpanel.track("CATEGORIES_CROSS_SUCCESS", obj);

            ((MainActivity) getActivity()).getGATracker().send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("CATEGORIES_SHOW_SUCCESS").build());
            ((MainActivity) getActivity()).getGATracker().send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("CATEGORIES_CROSS_SUCCESS").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No dividers, plus top and bottom padding that the list scrolls through because clipping
        // to padding is off.
        getListView().setDivider(null);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_8);
        getListView().setPadding(0, padding, 0, padding);
        getListView().setClipToPadding(false);
    }

    @Override
    protected Loader<Cursor> createLoader() {
        String orderBy;
        // Any order other than "popular" falls back to the latest ordering.
        if (mSortOrder.equals("popular")) {
            orderBy = PopularFeedQuery.ORDER_BY;
        } else {
            orderBy = LatestFeedQuery.ORDER_BY;
        }
        return new CursorLoader(getActivity(), JokesContract.FullJokes.CONTENT_URI, null, null, null, orderBy);
    }

    /**
     * The page index comes from integer division: if ITEMS_PER_PAGE is 20, 41 rows (40 jokes plus
     * the header) request page 2.
     */
    @Override
    protected void requestMoreData(int itemsCount, String order) {
        ((BaseActivity) getActivity()).getIoApi().getJokesFeed(itemsCount / Config.ITEMS_PER_PAGE, order);
    }

    /**
     * Called on every start and after each sort change, always for the first page.
     */
    @Override
    protected void requestFirstPackOfData(String order) {
        ((BaseActivity) getActivity()).getIoApi().getFirstJokesFeed(order);
    }
}
