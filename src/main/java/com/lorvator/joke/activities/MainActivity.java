/*
 * A navigation drawer whose first entry is the feed and whose other entries are the categories
 * from the provider, above a container holding the chosen list fragment. On a fresh start the
 * activity shows the feed, asks IoApi to refresh the categories and counts the launch. A
 * CursorLoader on the categories table refills the drawer each time it delivers a cursor. Drawer
 * positions map onto mCategories with an offset of one. The activity also owns the analytics
 * trackers and the interstitial ad, which its fragments reach through the getters and
 * showInterstitial.
 */
package com.lorvator.joke.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorvator.joke.BaseActivity;
import com.lorvator.joke.R;
import com.lorvator.joke.fragments.AppRatingDialogFragment;
import com.lorvator.joke.fragments.BaseListFragment;
import com.lorvator.joke.fragments.FeedListFragment;
import com.lorvator.joke.fragments.JokesInCategoryListFragment;
import com.lorvator.joke.model.Category;
import com.lorvator.joke.provider.JokesContract;
import com.lorvator.joke.utils.Config;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a navigation drawer with the feed (section 1) and the server's categories above
 * the list fragment that is picked.
 */
public class MainActivity extends BaseActivity implements BaseListFragment.InterstitialListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * The launch, counted under Config.APP_LAUNCH_COUNT, at which the rate-the-app dialog shows.
     */
    public static final int RATE_APP_LAUNCH_COUNT = 5;

    /**
     * Differs from the list fragments' loader ids, as they share this activity's loader manager.
     */
    private static final int CATEGORIES_LOADER_ID = 1002;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayAdapter<String> mDrawerAdapter;
    /**
     * Kept in drawer order but shifted by one, because drawer position 0 is the feed.
     */
    private final List<Category> mCategories = new ArrayList<>();
    private MixpanelAPI mMixpanel;
    private Tracker mTracker;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first so that BaseActivity creates the IoApi before getIoApi is used below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMixpanel = MixpanelAPI.getInstance(this, Config.MIXPANEL_TOKEN);
        mTracker = GoogleAnalytics.getInstance(this).newTracker(Config.GA_TRACKING_ID);
        mInterstitialAd = new InterstitialAd(this);
        // The first ad is requested up front so that one may be ready when showInterstitial is
        // first called.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer starts with the feed only; onLoadFinished adds the categories.
        mDrawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mDrawerAdapter.add(getString(R.string.title_section1));
        ListView drawerList = findViewById(R.id.navigation_drawer);
        drawerList.setAdapter(mDrawerAdapter);
        drawerList.setOnItemClickListener(this);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation, initLoader reconnects to the existing loader instead of starting a new
        // query.
        getSupportLoaderManager().initLoader(CATEGORIES_LOADER_ID, null, this);

        // Only on a fresh start: after recreation the fragment manager restores the shown list,
        // and the launch is not counted twice.
        if (savedInstanceState == null) {
            showList(FeedListFragment.getInstance());
            getIoApi().getCategories();
            countLaunch();
        }
    }

    private void countLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // For example, a stored count of 4 becomes 5, which equals RATE_APP_LAUNCH_COUNT, so the
        // dialog shows; later launches go past 5, so the equality never matches again.
        int launches = prefs.getInt(Config.APP_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(Config.APP_LAUNCH_COUNT, launches).apply();
        if (launches == RATE_APP_LAUNCH_COUNT) {
            new AppRatingDialogFragment().show(getSupportFragmentManager(), "rate_app");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the state is restored, so the drawer indicator matches whether the drawer
        // is open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes clicks on the home button to open or close the drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the feed; position n shows mCategories[n - 1], so clicking position 2
        // opens the second category.
        showList(position == 0 ? FeedListFragment.getInstance()
                : JokesInCategoryListFragment.getInstance(mCategories.get(position - 1)));
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private void showList(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Only section 1 sets a title; other numbers leave the title as it is.
     */
    public void onSectionAttached(int number) {
        if (number == 1) {
            setTitle(R.string.title_section1);
        }
    }

    public void onCategoryAttached(String title) {
        setTitle(title);
    }

    public MixpanelAPI getMixpanelTracker() {
        return mMixpanel;
    }

    public Tracker getGATracker() {
        return mTracker;
    }

    @Override
    public void showInterstitial() {
        boolean adsDisabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(Config.ADS_DISABLED, false);
        // Nothing is shown while ads are off or before an ad has loaded; after an ad is shown, the
        // next one is requested.
        if (!adsDisabled && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all columns, sorted by category id, which sets the drawer order.
        return new CursorLoader(this, JokesContract.Categories.CONTENT_URI, null, null, null,
                JokesContract.Categories.ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Both lists are rebuilt from scratch on every load, so repeated loads never duplicate
        // entries.
        mCategories.clear();
        mDrawerAdapter.clear();
        mDrawerAdapter.add(getString(R.string.title_section1));
        // A loader kept across recreation hands back the cursor that was already read.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            Category category = Category.fromCursor(data);
            mCategories.add(category);
            mDrawerAdapter.add(category.getTitle());
        }
    }

    /**
     * The adapter keeps only copied titles, not the cursor, so nothing needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
