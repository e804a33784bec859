/*
 * Lists the jokes of one category, passed in as a Parcelable argument and kept across recreation
 * through the saved state. Its loader queries a URI built from the category id, in the current
 * sort order. Its network requests fetch that category's pages from the IO API. Once the activity
 * is created it shows the category title in MainActivity and logs show and cross events to
 * Mixpanel and Google Analytics.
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
import com.lorvator.joke.model.Category;
import com.lorvator.joke.provider.JokesContract;
import com.lorvator.joke.utils.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class JokesInCategoryListFragment extends BaseListFragment implements SortingStateHandler{

    /**
     * Differs from the feed's 1001, so both loaders can coexist in the activity's LoaderManager.
     */
    private static final int LOADER_ID = 1003;
    /**
     * The same key is used for the creation arguments and for the saved instance state.
     */
    private static final String EXTRA_CATEGORY_KEY = "extra_category_key";
    private Category cat;

    /**
     * Only this factory supplies the argument that getNecessaryArguments reads; a fragment built
     * any other way has no category.
     */
    public static Fragment getInstance(Category cat) {
        JokesInCategoryListFragment fr = new JokesInCategoryListFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CATEGORY_KEY, cat);
        fr.setArguments(args);
        return fr;
    }

    @Override
    protected void getNecessaryArguments(Bundle savedInstanceState) {
        // The arguments are used on first creation and the saved copy afterwards; either way cat
        // must be set before the base class builds the adapter or loader.
        if (savedInstanceState == null) {
            cat = getArguments().getParcelable(EXTRA_CATEGORY_KEY);
        } else {
            cat = savedInstanceState.getParcelable(EXTRA_CATEGORY_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so getNecessaryArguments can restore it after recreation.
        outState.putParcelable(EXTRA_CATEGORY_KEY, cat);
    }

    @Override
    protected int makeLoaderId() {
        return LOADER_ID;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_8);
        getListView().setPadding(0, padding, 0, padding);
        getListView().setClipToPadding(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).onCategoryAttached(cat.getTitle());
        try {
            MixpanelAPI mixpanel = ((MainActivity) getActivity()).getMixpanelTracker();
            JSONObject obj = new JSONObject();
            // Tagged with the category's title, unlike the fixed label in the feed list.
            obj.put("category", cat.getTitle());
            mixpanel.track("CATEGORIES_SHOW_SUCCESS", obj);
            mixpanel.track("CATEGORIES_CROSS_SUCCESS", obj);

            ((MainActivity) getActivity()).getGATracker().send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("CATEGORIES_SHOW_SUCCESS").build());
            ((MainActivity) getActivity()).getGATracker().send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("CATEGORIES_CROSS_SUCCESS").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Loader<Cursor> createLoader() {
        String orderBy;
        if (mSortOrder.equals("popular")) {
            orderBy = PopularFeedQuery.ORDER_BY;
        } else {
            orderBy = LatestFeedQuery.ORDER_BY;
        }
        // The URI carries the category id, so the cursor holds only that category's jokes.
        return new CursorLoader(getActivity(), JokesContract.Jokes.buildJokeUriByCategoryId(cat.getId()), null, null, null, orderBy);
    }

    /**
     * Uses the same integer division as the feed: the ListView total, header included, divided by
     * ITEMS_PER_PAGE gives the page index for this category.
     */
    @Override
    protected void requestMoreData(int itemsCount, String order) {
        ((BaseActivity) getActivity()).getIoApi().getJokesByCategoryId(cat.getId(), itemsCount / Config.ITEMS_PER_PAGE, order);
    }

    /**
     * Asks for this category's first page in the given order.
     */
    @Override
    protected void requestFirstPackOfData(String order) {
        ((BaseActivity) getActivity()).getIoApi().getFirstJokesByCategoryId(cat.getId(), order);
    }
}
