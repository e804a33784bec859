package com.lorvator.joke.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvator.joke.IoApi;
import com.lorvator.joke.R;
import com.lorvator.joke.adapters.FeedAdsAdapter;
import com.lorvator.joke.model.Joke;
import com.lorvator.joke.utils.Config;
import com.lorvator.joke.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        SortingStateHandler, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = LogUtils.makeLogTag(BaseListFragment.class);

    /**
     * Built once in onCreate over mJokes, so onItemsChanged must refill that same list rather than
     * replace it.
     */
    private ListAdapter mAdapter;
    /**
     * Either "latest" or "popular"; subclasses read it in createLoader, and it is passed with
     * every network request.
     */
    protected String mSortOrder = "latest";
    /**
     * Set from each success broadcast; once false, onScroll stops asking for more pages.
     */
    private boolean mHasMore = true;
    /**
     * True from a requestMoreData call until the next success or error broadcast, so fast
     * scrolling does not fire duplicate page requests.
     */
    private boolean mUpdateInProgress;
    /**
     * Marks that a sort change destroyed the loader; the next broadcast recreates it.
     */
    private boolean mPendingFetchInProgress = false;
    private BroadcastReceiver mReceiver;
    private View mHeader;
    private AdView mFloatingAdView;
    private View mFloatingBannerContainer;
    private InterstitialListener mInterstitialListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than on the first interstitial.
        if (!(activity instanceof InterstitialListener)) {
            throw new ClassCastException("activity must implement InterstitialListener");
        }
        mInterstitialListener = (InterstitialListener) activity;
    }

    private List<Joke> mJokes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before createAdapter, so subclasses can read their arguments before anything else
        // uses them.
        getNecessaryArguments(savedInstanceState);
        mAdapter = createAdapter();
        setHasOptionsMenu(true);
    }

    protected void getNecessaryArguments(Bundle savedInstanceState) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListFragment's own root is cast to ViewGroup so the banner can be added to it as a
        // child.
        final ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mFloatingBannerContainer = LayoutInflater.from(getActivity()).inflate(R.layout.ad_header, container, false);
        // Read only when the view is built; ads being disabled later is handled in
        // onSharedPreferenceChanged.
        boolean isAdsDisabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Config.ADS_DISABLED, false);
        if (!isAdsDisabled) {
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setBackgroundResource(R.color.background_material_light);
            mFloatingAdView = mFloatingBannerContainer.findViewById(R.id.header_ad_view);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("6F4BE19F8308DA429335C03EE951085F")
                    .addTestDevice("D16C025E66CB63737C8F2D59B561EF3C")
                    .build();
            mFloatingAdView.loadAd(adRequest);
            mFloatingAdView.setBackgroundResource(R.color.background_material_light);
            // When ads are disabled the banner is inflated but never added, and mFloatingAdView
            // stays null.
            v.addView(mFloatingBannerContainer);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing the adapter lets attemptSetHeader see null and add the header first, since
        // ListView needs headers added before the adapter on older platform versions.
        setListAdapter(null); //reset adapter
        attemptSetHeader();
        setListAdapter(mAdapter);
        getListView().setOnScrollListener(this);

        LoaderManager manager = getActivity().getSupportLoaderManager();
        // A loader with this id survives view recreation; restarting it delivers a fresh cursor to
        // this instance, otherwise a new one is created.
        Loader<Cursor> loader = manager.getLoader(makeLoaderId());
        if (loader != null) {
            manager.restartLoader(makeLoaderId(), null, this);
        } else {
            manager.initLoader(makeLoaderId(), null, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sorting_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_sort:
                // The popup is anchored to the action bar item's view.
                View menuView = getActivity().findViewById(R.id.menu_action_sort);
                PopupMenu popup = new PopupMenu(getActivity(), menuView);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.sorting_menu_overflow);
                popup.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SortState state;
        switch (item.getItemId()) {
            case R.id.menu_action_sort_last:
                state = SortState.SORT_LATEST;
                break;
            case R.id.menu_action_sort_popular:
                state = SortState.SORT_POPULAR;
                break;
            default:
                state = SortState.SORT_LATEST;
                break;
        }
        onSortStateChanged(state);
        return true;
    }

    private void attemptSetHeader() {
        boolean isAdsDisabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Config.ADS_DISABLED, false);
        if (!isAdsDisabled) {
            // Only adds the header while no adapter is set, which is the state onViewCreated
            // leaves just before this call.
            if (getListAdapter() == null) {
                mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_header, getListView(), false);
                getListView().addHeaderView(mHeader);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor is ignored, so the list keeps showing its previous jokes.
        if (data.getCount() != 0) {
            onItemsChanged(data);
            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Refills mJokes in place from every row of the cursor, keeping the adapter's list reference
     * valid.
     */
    protected void onItemsChanged(Cursor data) {
        mJokes.clear();
        while (data.moveToNext()) {
            mJokes.add(Joke.fromCursor(data));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for the first page each time the fragment starts, in the current sort order.
        requestFirstPackOfData(mSortOrder);
        //Register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(IoApi.ACTION_NOTIFY_ERROR);
        filter.addAction(IoApi.ACTION_NOTIFY_SUCCESS);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (IoApi.ACTION_NOTIFY_ERROR.equals(intent.getAction())) {
                        onError();
                    } else if (IoApi.ACTION_NOTIFY_SUCCESS.equals(intent.getAction())) {
                        // The extra defaults to true, so a success broadcast without it keeps
                        // paging enabled.
                        boolean hasMore = intent.getBooleanExtra(IoApi.ACTION_EXTRA_KEY, true);
                        onSuccess(hasMore);
                    }
                }
            }
        };
        // Registered here and unregistered in onStop, so broadcasts sent while stopped are not
        // seen.
        getActivity().registerReceiver(mReceiver, filter);
        //Register preference change listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //Unregister receiver
        getActivity().unregisterReceiver(mReceiver);
        //Unregister preference change listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called from onCreateLoader; subclasses build the query from mSortOrder.
     */
    protected abstract Loader<Cursor> createLoader();

    /**
     * Must stay the same for each subclass instance, because the activity-wide LoaderManager looks
     * the loader up by this id.
     */
    protected abstract int makeLoaderId();

    /**
     * itemsCount is the ListView's total, which includes the ad header when it is present.
     */
    protected abstract void requestMoreData(final int itemsCount, String order);

    protected abstract void requestFirstPackOfData(String order);

    private ListAdapter createAdapter() {
        return new FeedAdsAdapter(getActivity(), mJokes);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Item sums that have already triggered an interstitial, so scrolling back and forth past the
     * same mark shows it once.
     */
    private List<Integer> mPassedIndexes = new ArrayList<>();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //Show an interstitial once per every 100 scrolled items
        if (((firstVisibleItem + visibleItemCount) % 100 == 0) && (firstVisibleItem + visibleItemCount != 0)) {
            // With firstVisibleItem 95 and visibleItemCount 5 the sum is 100, so the interstitial
            // shows; it shows again at 200.
            if (!mPassedIndexes.contains(firstVisibleItem + visibleItemCount)) {
                mPassedIndexes.add(firstVisibleItem + visibleItemCount);
                mInterstitialListener.showInterstitial();
            }
        }
        LogUtils.LOGD(TAG, "totalItemCount = " + totalItemCount + "; firstVisibleItem = " + firstVisibleItem + "; visibleItemCount " + visibleItemCount);
        LogUtils.LOGD(TAG, "mHasMore = " + mHasMore + "; mUpdateInProgress = " + mUpdateInProgress);
        // With totalItemCount 50, firstVisibleItem 38 and visibleItemCount 5, there are 7 items
        // left, which is below 10, so a page is requested. A total of 0 means no data yet, and no
        // request is sent.
        if (totalItemCount - (firstVisibleItem + visibleItemCount) < 10 && !mUpdateInProgress && totalItemCount != 0 && mHasMore) {
            //request more data
            LogUtils.LOGD(TAG, "requestMoreData");
            requestMoreData(totalItemCount, mSortOrder);
            mUpdateInProgress = true;
        }
    }

    /**
     * Besides updating the paging flags, this recreates the loader after a sort change, so the new
     * order is queried once its first page is answered.
     */
    protected void onSuccess(boolean hasMore) {
        LogUtils.LOGW(TAG, "onSuccess hasMore = " + hasMore);
        mHasMore = hasMore;
        mUpdateInProgress = false;
        if (mPendingFetchInProgress) {
            restartLoader();
            mPendingFetchInProgress = false;
        }
    }

    protected void onError() {
        // Clears the busy flag so the next scroll can retry. mHasMore is left unchanged. After a
        // sort change the loader is recreated anyway, so the saved jokes show in the new order.
        mUpdateInProgress = false;
        if (mPendingFetchInProgress) {
            restartLoader();
            mPendingFetchInProgress = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the switch to ads disabled is handled; turning ads back on does nothing until the
        // view is rebuilt.
        if (key != null) {
            if (key.equals(Config.ADS_DISABLED)) {
                if (sharedPreferences.getBoolean(Config.ADS_DISABLED, false)) {
                    //Remove header view from list
                    if (getListView() != null) {
                        getListView().removeHeaderView(mHeader);
                    }
                    //Refresh the list
                    if (getListAdapter() != null) {
                        ((FeedAdsAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                    //Hide and destroy ad float
                    mFloatingBannerContainer.setVisibility(View.GONE);
                    mFloatingAdView.pause();
                    mFloatingAdView.destroy();
                }
            }
        }
    }

    @Override
    public void onSortStateChanged(SortState state) {
        String newSortOrder;
        switch (state) {
            case SORT_LATEST:
                newSortOrder = "latest";
                break;
            case SORT_POPULAR:
                newSortOrder = "popular";
                break;
            default:
                newSortOrder = "latest";
                break;
        }
        // Choosing the current order again does nothing. Otherwise the loader is dropped until
        // onSuccess or onError sees the answer for the new first page.
        if (!newSortOrder.equals(mSortOrder)) {
            mSortOrder = newSortOrder;
            LoaderManager manager = getActivity().getSupportLoaderManager();
            // Dropping the loader keeps cursors in the old order from reaching the list while the
            // new first page loads.
            manager.destroyLoader(makeLoaderId());
            requestFirstPackOfData(mSortOrder);
            mPendingFetchInProgress = true;
        }
    }

    /**
     * After destroyLoader, initLoader creates a new loader through createLoader, which reads the
     * current mSortOrder.
     */
    private void restartLoader() {
        LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.initLoader(makeLoaderId(), null, BaseListFragment.this);
    }

    /**
     * Subclasses use this for the latest order, sorting by _id descending.
     */
    interface LatestFeedQuery {
        String ORDER_BY = "_id DESC";
    }

    /**
     * Subclasses use this for the popular order, sorting by rating descending.
     */
    interface PopularFeedQuery {
        String ORDER_BY = "rating DESC";
    }

    /**
     * Implemented by the host activity; called once for each new 100-item mark.
     */
    public interface InterstitialListener {

        public void showInterstitial();
    }
}
