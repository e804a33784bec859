/*
 * Serves the jokes database as a ContentProvider. A UriMatcher turns each incoming URI into an
 * integer code. buildSimpleSelection maps that code to a table or view plus an id filter, and
 * query, update and delete add the caller's selection before running it through SelectionBuilder.
 * insert has its own switch, accepts only some directory URIs and returns the URI of the new row.
 * After writes it calls notifyChange on the URI used and, for joke and like changes, on related
 * joke URIs, so cursors registered by query reload; applyBatch runs a list of operations in one
 * transaction on the shared database helper.
 */
package com.lorvator.joke.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorvator.joke.utils.LogUtils;
import com.lorvator.joke.utils.SelectionBuilder;

import java.util.ArrayList;

public class JokesProvider extends ContentProvider {

    /**
     * Match codes: each URI pattern registered in buildUriMatcher maps to one of them, and
     * buildSimpleSelection, insert and update switch on them, so each must stay distinct.
     */
    private static final int CATEGORIES = 100;

    private static final int CATEGORIES_ID = 101;

    private static final int CATEGORIES_ID_JOKES = 102;

    private static final int JOKES = 200;

    private static final int JOKES_ID = 201;

    private static final int QUOTES = 300;

    private static final int QUOTES_ID = 301;

    private static final int PAYMENTS = 400;

    private static final int PAYMENTS_ID = 401;

    private static final int FULL_JOKES = 500;

    private static final int FULL_JOKES_ID = 501;

    private static final int LOCAL_LIKES = 600;

    private static final int LOCAL_LIKES_ID = 601;

    private static final String TAG = LogUtils.makeLogTag(JokesProvider.class);

    /**
     * Built once when the class loads and shared by every call. Unknown URIs match as NO_MATCH,
     * which lands in the default branches.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private JokesDatabase mOpenHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = JokesContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "categories", CATEGORIES);
        // The '#' wildcard matches one numeric segment, so categories/abc does not match this
        // pattern.
        matcher.addURI(authority, "categories/#", CATEGORIES_ID);

        matcher.addURI(authority, "jokes", JOKES);
        matcher.addURI(authority, "jokes/#", JOKES_ID);

        // The category id is the second path segment here, so buildSimpleSelection can parse it
        // with Categories.getCategoryId.
        matcher.addURI(authority, "jokes_in_category/#", CATEGORIES_ID_JOKES);

        matcher.addURI(authority, "quotes", QUOTES);
        matcher.addURI(authority, "quotes/#", QUOTES_ID);

        matcher.addURI(authority, "payments", PAYMENTS);
        matcher.addURI(authority, "payments/#", PAYMENTS_ID);

        matcher.addURI(authority, "full_jokes", FULL_JOKES);
        matcher.addURI(authority, "full_jokes/#", FULL_JOKES_ID);

        matcher.addURI(authority, "local_likes", LOCAL_LIKES);
        matcher.addURI(authority, "local_likes/#", LOCAL_LIKES_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; SQLiteOpenHelper opens or creates the file on the first
        // getReadableDatabase or getWritableDatabase call. Returning true tells Android the
        // provider loaded.
        mOpenHelper = new JokesDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // Throws UnsupportedOperationException for an unknown URI before any SQL runs.
        SelectionBuilder builder = buildSimpleSelection(uri, match);
        // The caller's selection and arguments are added to the builder after the URI's own id
        // filter.
        Cursor cursor = builder.where(selection, selectionArgs)
                .query(db, projection, sortOrder);

        // Registers the cursor for changes on the exact URI queried, so the notifyChange calls in
        // the write methods are what make it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Shared by query, update and delete so that a URI names the same rows for each. For
     * full_jokes/15 it selects JOKES_VIEW rows whose _ID is 15; for jokes_in_category/3 it selects
     * view rows whose catalog_category_id is 3.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, int match) {
        String id;
        SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CATEGORIES: {
                builder = builder.table(JokesDatabase.Tables.CATEGORIES);
                break;
            }
            case CATEGORIES_ID: {
                id = Long.toString(JokesContract.Categories.getCategoryId(uri));
                builder = builder.table(JokesDatabase.Tables.CATEGORIES)
                        .where(JokesContract.Categories.ID + "=?", id);
                break;
            }
            case CATEGORIES_ID_JOKES: {
                id = Long.toString(JokesContract.Categories.getCategoryId(uri));
                // Reads from the view, so these rows carry the like flags that Joke.fromCursor
                // reads.
                builder = builder.table(JokesDatabase.Views.JOKES)
                        .where(JokesContract.Jokes.CATALOG_CATEGORY_ID + "=?", id);
                break;
            }
            case JOKES:
                builder = builder.table(JokesDatabase.Tables.JOKES);
                break;
            case JOKES_ID: {
                id = Long.toString(JokesContract.Jokes.getJokeId(uri));
                builder = builder.table(JokesDatabase.Tables.JOKES)
                        .where(JokesContract.Jokes.ID + "=?", id);
                break;
            }
            case QUOTES:
                builder = builder.table(JokesDatabase.Tables.QUOTES);
                break;
            case QUOTES_ID: {
                id = Long.toString(JokesContract.Quotes.getQuoteId(uri));
                builder = builder.table(JokesDatabase.Tables.QUOTES)
                        .where(JokesContract.Quotes.ID + "=?", id);
                break;
            }
            case PAYMENTS:
                builder = builder.table(JokesDatabase.Tables.PAYMENTS);
                break;
            case PAYMENTS_ID: {
                id = Long.toString(JokesContract.Payments.getPaymentId(uri));
                builder = builder.table(JokesDatabase.Tables.PAYMENTS)
                        .where(JokesContract.Payments._ID + "=?", id);
                break;
            }
            case FULL_JOKES:
                builder = builder.table(JokesDatabase.Views.JOKES);
                break;
            case FULL_JOKES_ID: {
                id = Long.toString(JokesContract.FullJokes.getJokeId(uri));
                builder = builder.table(JokesDatabase.Views.JOKES)
                        .where(JokesContract.FullJokes.ID + "=?", id);
                break;
            }
            case LOCAL_LIKES:
                builder = builder.table(JokesDatabase.Tables.LOCAL_LIKES);
                break;
            case LOCAL_LIKES_ID: {
                id = Long.toString(JokesContract.LocalLikes.getLikeId(uri));
                builder = builder.table(JokesDatabase.Tables.LOCAL_LIKES)
                        .where(JokesContract.LocalLikes._ID + "=?", id);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return builder;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri retUri;

        switch (match) {
            case CATEGORIES: {
                db.insertOrThrow(JokesDatabase.Tables.CATEGORIES, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI uses the server category id from values, so values must contain
                // ID.
                retUri = JokesContract.Categories.buildCategoryUri(
                        values.getAsLong(JokesContract.Categories.ID));
                break;
            }
            case JOKES: {
                // insertOrThrow raises SQLException on a constraint failure instead of returning
                // -1. A repeated unique key does not fail here, because these tables replace on
                // conflict.
                db.insertOrThrow(JokesDatabase.Tables.JOKES, null, values);
                getContext().getContentResolver().notifyChange(uri, null);

                // Notifies the category list of the new joke, for example jokes_in_category/3 for
                // catalog_category_id 3, so values must contain that column.
                Uri inCategoryUri = JokesContract.Jokes.buildJokeUriByCategoryId(values.getAsLong(JokesContract.Jokes.CATALOG_CATEGORY_ID));
                getContext().getContentResolver().notifyChange(inCategoryUri, null);

                getContext().getContentResolver().notifyChange(JokesContract.FullJokes.CONTENT_URI, null);

                LogUtils.LOGD(TAG, "notify change insert FullJokes.CONTENT_URI");

                // Built from the id in values, since the jokes table takes _ID from the caller.
                retUri = JokesContract.Jokes.buildJokeUri(
                        values.getAsLong(JokesContract.Jokes.ID));
                break;
            }
            case QUOTES: {
                db.insertOrThrow(JokesDatabase.Tables.QUOTES, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retUri = JokesContract.Quotes.buildQuoteUri(
                        values.getAsLong(JokesContract.Quotes.ID));
                break;
            }
            case PAYMENTS: {
                db.insertOrThrow(JokesDatabase.Tables.PAYMENTS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retUri = JokesContract.Payments.buildPaymentUri(
                        values.getAsLong(JokesContract.Payments._ID));
                break;
            }
            case LOCAL_LIKES: {
                // Unlike the other cases, the returned URI uses the rowid that SQLite assigned,
                // because likes rows get an autoincrement _ID.
                long id = db.insertOrThrow(JokesDatabase.Tables.LOCAL_LIKES, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // Like flags show up through JOKES_VIEW, so joke list and full_jokes observers are
                // notified as well as the likes URI.
                getContext().getContentResolver().notifyChange(JokesContract.Jokes.SUBCONTENT_URI, null);
                getContext().getContentResolver().notifyChange(JokesContract.Jokes.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(JokesContract.FullJokes.CONTENT_URI, null);
                retUri = JokesContract.LocalLikes.buildLikeUri(id);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int retVal;
        SelectionBuilder builder = buildSimpleSelection(uri, match);
        // Returns the number of rows deleted; only the URI passed in is notified.
        retVal = builder.where(selection, selectionArgs)
                .delete(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int retVal;
        SelectionBuilder builder = buildSimpleSelection(uri, match);
        // Returns the number of rows changed.
        retVal = builder.where(selection, selectionArgs)
                .update(db, values);
        getContext().getContentResolver().notifyChange(uri, null);

        // Joke rows are also read through JOKES_VIEW, so the category list base URI and full_jokes
        // are notified as well.
        if (match == CATEGORIES_ID_JOKES || match == JOKES || match == JOKES_ID) {
            getContext().getContentResolver().notifyChange(JokesContract.Jokes.SUBCONTENT_URI, null);
            getContext().getContentResolver().notifyChange(JokesContract.FullJokes.CONTENT_URI, null);
            LogUtils.LOGD(TAG, "notify change update FullJokes.CONTENT_URI");
        }

        // For a single likes row, the joke URIs are notified only when values include
        // catalog_category_id.
        if (match == LOCAL_LIKES_ID) {
            if (values.containsKey(JokesContract.Jokes.CATALOG_CATEGORY_ID)) {
                getContext().getContentResolver().notifyChange(JokesContract.Jokes.SUBCONTENT_URI, null);
                getContext().getContentResolver().notifyChange(JokesContract.FullJokes.CONTENT_URI, null);
                LogUtils.LOGD(TAG, "notify change update FullJokes.CONTENT_URI");
            }
        }
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results = null;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The transaction starts before any operation, so the batch commits or rolls back as a
        // unit. Each operation calls back into this provider, which takes its database from the
        // same helper on the same thread and so joins this transaction.
        db.beginTransaction();

        try {
            int size = operations.size();
            results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // Passing results and i lets an operation use back references to ids produced by
                // earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Marks the work to commit: endTransaction in finally commits if this line ran and
            // rolls back otherwise.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure rolls back every operation, because setTransactionSuccessful was never
            // reached, and reaches the caller as the declared exception.
            throw new OperationApplicationException(e);
        } finally {
            db.endTransaction();
        }

        return results;
    }
}
