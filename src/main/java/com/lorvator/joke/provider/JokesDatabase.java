/*
 * Creates the SQLite schema behind JokesProvider: tables for categories, jokes, local likes,
 * quotes and payments, plus a view that joins each joke with the current user's like flags. Table
 * and view names live here, while column names come from JokesContract, so both sides must agree.
 * The whole schema is built in onCreate at version 1. onUpgrade is empty, so raising
 * DATABASE_VERSION by itself alters no existing database.
 */
package com.lorvator.joke.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class JokesDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jokes.db";

    private static final int VER_LAUNCH = 1;

    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether to call
     * onCreate or onUpgrade.
     */
    private static final int DATABASE_VERSION = VER_LAUNCH;

    interface Tables {
        String CATEGORIES = "CATEGORIES";
        String JOKES = "JOKES";
        String LOCAL_LIKES = "LOCAL_LIKES";
        String QUOTES = "QUOTES";
        String PAYMENTS = "PAYMENTS";
    }

    interface Views {
        /**
         * JokesProvider reads from this view for full_jokes and jokes_in_category URIs. Because
         * the join is LEFT OUTER, jokes with no local likes row still appear, with null flag
         * columns.
         */
        String JOKES = "JOKES_VIEW";
    }

    public JokesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Category rows keep a local autoincrement _ID, and the server id goes in ID. UNIQUE on ID
        // with ON CONFLICT REPLACE means inserting a category that is already stored deletes the
        // old row and inserts the new one, which gets a fresh _ID unless one is supplied.
        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + JokesContract.CategoryColumns.ID + " INTEGER NOT NULL,"
                + JokesContract.CategoryColumns.TITLE + " TEXT NOT NULL,"
                + JokesContract.CategoryColumns.ITEMS_COUNT + " INTEGER,"

                + "UNIQUE (" + JokesContract.CategoryColumns.ID + ") ON CONFLICT REPLACE)");

        // Jokes use the server id as _ID with no autoincrement, so a repeated _ID replaces the
        // whole stored row.
        db.execSQL("CREATE TABLE " + Tables.JOKES + " ("
                        + BaseColumns._ID + " INTEGER NOT NULL,"
                        + JokesContract.JokeColumns.CREATED_AT + " INTEGER NOT NULL,"
                        + JokesContract.JokeColumns.CONTENT + " TEXT NOT NULL,"
                        + JokesContract.JokeColumns.WEBSITE_URL + " TEXT,"

                        + JokesContract.JokeColumns.LIKES_COUNT + " INTEGER,"
                        + JokesContract.JokeColumns.DISLIKES_COUNT + " INTEGER,"
                        + JokesContract.JokeColumns.RATING + " INTEGER,"

                        + JokesContract.JokeColumns.CATALOG_CATEGORY_ID + " INTEGER,"

                        + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)"
        );

        // One row per joke: a second insert for the same joke_id replaces the first, so the latest
        // flags win. Both flags default to 0 when not supplied.
        db.execSQL("CREATE TABLE " + Tables.LOCAL_LIKES + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                        + JokesContract.LocalLikesColumns.LIKED_BY_CURRENT_USER + " INTEGER DEFAULT 0,"
                        + JokesContract.LocalLikesColumns.DISLIKED_BY_CURRENT_USER + " INTEGER DEFAULT 0,"
                        + JokesContract.LocalLikesColumns.JOKE_ID + " INTEGER NOT NULL,"

                        + "UNIQUE (" + JokesContract.LocalLikesColumns.JOKE_ID + ") ON CONFLICT REPLACE)"
        );

        // Jokes joined with the current user's local like/dislike flags
        db.execSQL("CREATE VIEW " + Views.JOKES + " AS " +
                        "SELECT "
                        + Tables.JOKES + ".*,"
                        + JokesContract.LocalLikesColumns.LIKED_BY_CURRENT_USER + ", "
                        + JokesContract.LocalLikesColumns.DISLIKED_BY_CURRENT_USER
                        + " FROM " + Tables.JOKES
                        + " LEFT OUTER JOIN " + Tables.LOCAL_LIKES
                        + " ON " + Tables.LOCAL_LIKES + "." + JokesContract.LocalLikesColumns.JOKE_ID
                        + " = " + Tables.JOKES + "." + BaseColumns._ID
        );

        // _ID is INTEGER PRIMARY KEY, so a supplied id becomes the rowid, and a repeated id
        // replaces the row.
        db.execSQL("CREATE TABLE " + Tables.QUOTES + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                        + JokesContract.QuoteColumns.CREATED_AT + " INTEGER NOT NULL,"
                        + JokesContract.QuoteColumns.CONTENT + " TEXT NOT NULL,"

                        + JokesContract.QuoteColumns.LIKES_COUNT + " INTEGER NOT NULL,"

                        + JokesContract.QuoteColumns.CATALOG_CATEGORY_ID + " INTEGER,"

                        + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)"
        );

        // Payments are keyed the same way as quotes, and every column besides the key is required.
        db.execSQL("CREATE TABLE " + Tables.PAYMENTS + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY,"

                        + JokesContract.PaymentColumns.NAME + " TEXT NOT NULL,"
                        + JokesContract.PaymentColumns.SKU + " TEXT NOT NULL,"
                        + JokesContract.PaymentColumns.IS_SINGLE_PAYMENT + " INTEGER NOT NULL,"

                        + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
