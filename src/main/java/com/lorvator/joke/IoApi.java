/*
 * Fetches jokes and categories from an HTTP server, stores them through the content resolver, and
 * posts app comments. Each public method queues a Runnable on the shared single-thread EXECUTOR,
 * so the requests run one after another in the order they were made, off the main thread.
 * request() builds the server address from a preference each time it is called and returns the
 * reply body. The JSON is turned into PersistableModel objects, and persist() inserts them in one
 * batch. Only joke page fetches broadcast their outcome, restricted to this app's package;
 * category and comment failures are only logged.
 */
package com.lorvator.joke;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorvator.joke.model.Category;
import com.lorvator.joke.model.Joke;
import com.lorvator.joke.model.PersistableModel;
import com.lorvator.joke.provider.JokesContract;
import com.lorvator.joke.utils.Config;
import com.lorvator.joke.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the jokes server. Every call runs on one background thread in the order made; a page
 * of jokes is written into JokesProvider in one batch and announced by a broadcast:
 * ACTION_NOTIFY_SUCCESS with whether more pages exist, or ACTION_NOTIFY_ERROR.
 */
public class IoApi {

    /**
     * The tag is the class's simple name.
     */
    private static final String TAG = LogUtils.makeLogTag(IoApi.class);

    public static final String ACTION_NOTIFY_SUCCESS = "com.lorvator.jokeACTION_NOTIFY_SUCCESS";
    public static final String ACTION_NOTIFY_ERROR = "com.lorvator.jokeACTION_NOTIFY_ERROR";
    /**
     * On a success broadcast this extra holds the server's has_more flag; an error broadcast
     * carries no extra.
     */
    public static final String ACTION_EXTRA_KEY = "action_extra_key";

    /**
     * The server's address: this preference when set, else the jokes_server_url resource.
     */
    public static final String PREF_KEY_SERVER_URL = "pref_key_server_url";

    /**
     * Package-private so that the tests can wait for the calls made so far.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Used for preferences, resources, the content resolver and broadcasts; BaseActivity passes
     * the application context, so this outlives any one activity.
     */
    private final Context mContext;

    public IoApi(Context context) {
        mContext = context;
    }

    /**
     * Page numbers start at 0, so the first page is page 0.
     */
    public void getFirstJokesFeed(String order) {
        getJokesFeed(0, order);
    }

    public void getJokesFeed(long page, String order) {
        // Only the order is encoded, because it is free text; for example, page 2 with order "a b"
        // gives "page=2&order=a%20b".
        fetchJokes("page=" + page + "&order=" + Uri.encode(order));
    }

    public void getFirstJokesByCategoryId(long categoryId, String order) {
        getJokesByCategoryId(categoryId, 0, order);
    }

    public void getJokesByCategoryId(long categoryId, long page, String order) {
        // For example, category 7, page 1 and order "x" give "category=7&page=1&order=x".
        fetchJokes("category=" + categoryId + "&page=" + page + "&order=" + Uri.encode(order));
    }

    /**
     * Writes the server's categories into the CATEGORIES table. No broadcast: the lists take
     * ACTION_NOTIFY_SUCCESS as the answer to their own page request.
     */
    public void getCategories() {
        // Runs on the same queue as the joke fetches, so it starts only after the calls queued
        // before it have finished.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A reply that is not a JSON array throws JSONException, which is caught
                    // below.
                    JSONArray array = new JSONArray(request("categories?lang=" + lang(), null));
                    ArrayList<PersistableModel> categories = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // One missing key in any element throws for the whole reply, so no partial
                        // category list is ever persisted.
                        categories.add(new Category(o.getLong("id"), o.getString("title"), o.getLong("items_count")));
                    }
                    if (!persist(categories)) {
                        LogUtils.LOGW(TAG, "categories not saved");
                    }
                } catch (IOException | JSONException e) {
                    LogUtils.LOGW(TAG, "categories: " + e);
                }
            }
        });
    }

    public void sendAppComment(final String email, final String comment, final int rating) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passing a form makes this a POST; the reply body is read and dropped, so
                    // only a network error or a non-200 status is noticed.
                    request("comments", "email=" + Uri.encode(email) + "&comment=" + Uri.encode(comment)
                            + "&rating=" + rating + "&lang=" + lang());
                } catch (IOException e) {
                    LogUtils.LOGW(TAG, "comment not sent: " + e);
                }
            }
        });
    }

    private void fetchJokes(final String query) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The intent starts as the error broadcast, so any exception or failed batch ends
                // in an error broadcast.
                Intent intent = new Intent(ACTION_NOTIFY_ERROR);
                try {
                    // For example, the query "page=0&order=x" becomes
                    // "jokes?page=0&order=x&per_page=" followed by Config.ITEMS_PER_PAGE, then
                    // "&lang=" and the locale.
                    JSONObject page = new JSONObject(request("jokes?" + query
                            + "&per_page=" + Config.ITEMS_PER_PAGE + "&lang=" + lang(), null));
                    JSONArray array = page.getJSONArray("jokes");
                    ArrayList<PersistableModel> jokes = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        jokes.add(jokeFromJson(array.getJSONObject(i)));
                    }
                    // Success is only announced after the batch is written, so the rows are
                    // already in the provider when the broadcast goes out.
                    if (persist(jokes)) {
                        intent = new Intent(ACTION_NOTIFY_SUCCESS)
                                .putExtra(ACTION_EXTRA_KEY, page.getBoolean("has_more"));
                    }
                } catch (IOException | JSONException e) {
                    LogUtils.LOGW(TAG, "jokes?" + query + ": " + e);
                }
                // Sent on every path, success or error, and limited by setPackage to this app's
                // receivers.
                mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
            }
        });
    }

    /**
     * created_at is read as milliseconds since the epoch, as Date(long) expects; a missing key
     * throws JSONException.
     */
    private static Joke jokeFromJson(JSONObject o) throws JSONException {
        Joke joke = new Joke();
        joke.setId(o.getLong("id"));
        joke.setCreatedAt(new Date(o.getLong("created_at")));
        joke.setContent(o.getString("content"));
        joke.setCategoryId(o.getLong("category_id"));
        joke.setLikesCount(o.getLong("likes"));
        joke.setDislikesCount(o.getLong("dislikes"));
        return joke;
    }

    /**
     * Inserts the models in one batch: all of them or, when the batch fails, none.
     */
    private boolean persist(ArrayList<PersistableModel> models) {
        // One insert per model, aimed at the model's own directory URI, with the values filled in
        // by the model itself.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (PersistableModel model : models) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(model.getContentDirUri());
            model.buildContentProviderOperation(builder);
            operations.add(builder.build());
        }
        try {
            // An empty list still applies and returns true, so an empty page counts as success.
            mContext.getContentResolver().applyBatch(JokesContract.CONTENT_AUTHORITY, operations);
            return true;
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "batch failed: " + e);
            return false;
        }
    }

    private String lang() {
        // The locale is encoded so it can go straight into a query string.
        return Uri.encode(Config.getJokesLocale(mContext));
    }

    /**
     * GETs the path, or POSTs the form when one is given, and returns the reply's body.
     */
    private String request(String path, String form) throws IOException {
        String base = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_KEY_SERVER_URL, mContext.getString(R.string.jokes_server_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // A connect or read that takes longer than 10 seconds surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (form != null) {
                // Enabling output turns the request into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8, whatever the reply's headers say.
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including thrown exceptions, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
