package com.lorvator.joke.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class JokesContract {

    /**
     * JokesProvider registers its UriMatcher patterns under this same constant, so changing it
     * moves every URI at once.
     */
    public static final String CONTENT_AUTHORITY = "com.lorvator.joke";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_CATEGORIES = "categories";

    private static final String PATH_JOKES = "jokes";
    /**
     * Path for jokes filtered by category, used as jokes_in_category/{categoryId}.
     */
    private static final String PATH_JOKES_IN_CATEGORY = "jokes_in_category";

    private static final String PATH_PAYMENTS = "payments";

    private static final String PATH_QUOTES = "quotes";

    /**
     * Path answered from the database view that joins jokes with the local like flags.
     */
    private static final String PATH_FULL_JOKES = "full_jokes";

    private static final String PATH_LOCAL_LIKES = "local_likes";

    interface CategoryColumns {
        /**
         * Server category id, kept apart from BaseColumns._ID, which the categories table uses as
         * its own autoincrement key.
         */
        String ID = "id";
        String TITLE = "title";
        String ITEMS_COUNT = "items_count";
    }

    interface JokeColumns {
        /**
         * Joke rows reuse _ID for the server-side joke id instead of a local key.
         */
        String ID = BaseColumns._ID;
        String CREATED_AT = "created_at";
        String CONTENT = "content";
        String LIKES_COUNT = "likes_count";
        String DISLIKES_COUNT = "dislikes_count";
        /**
         * Derived column that Joke writes as likes minus dislikes.
         */
        String RATING = "rating";
        String CATALOG_CATEGORY_ID = "catalog_category_id";

        String WEBSITE_URL = "website_url";
    }

    interface LocalLikesColumns {
        String JOKE_ID = "joke_id";
        String LIKED_BY_CURRENT_USER = "liked_by_current_user";
        String DISLIKED_BY_CURRENT_USER = "disliked_by_current_user";
    }

    interface PaymentColumns {
        String NAME = "name";
        String SKU = "sku";
        String IS_SINGLE_PAYMENT = "is_single_payment";
    }

    interface QuoteColumns {
        String CREATED_AT = "created_at";
        String CONTENT = "content";
        String LIKES_COUNT = "likes_count";
        String CATALOG_CATEGORY_ID = "catalog_category_id";
    }

    private JokesContract() {
    }

    public static class Categories implements CategoryColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();

        public static Uri buildCategoryUri(long categoryId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(categoryId)).build();
        }

        /**
         * Reads path segment index 1, so categories/42 gives 42. JokesProvider also uses it on
         * jokes_in_category/42, where the id sits in the same position. A non-numeric segment
         * makes Long.parseLong throw NumberFormatException.
         */
        public static long getCategoryId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }

    public static class Jokes implements JokeColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOKES).build();
        /**
         * Base URI for per-category joke lists; JokesProvider notifies it when jokes or likes
         * change.
         */
        public static final Uri SUBCONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOKES_IN_CATEGORY).build();

        public static Uri buildJokeUri(long jokeId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(jokeId)).build();
        }

        public static Uri buildJokeUriByCategoryId(long categoryId) {
            // Builds jokes_in_category/{categoryId}, which the provider answers from the jokes
            // view filtered on catalog_category_id.
            return SUBCONTENT_URI.buildUpon().appendPath(Long.toString(categoryId)).build();
        }

        public static long getJokeId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }

    public static class Quotes implements JokeColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_QUOTES).build();

        public static Uri buildQuoteUri(long quoteId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(quoteId)).build();
        }

        public static long getQuoteId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }

    /**
     * Implements both joke and local-like columns because its URIs are answered from the joined
     * view, which carries both sets.
     */
    public static class FullJokes implements JokeColumns, LocalLikesColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FULL_JOKES).build();

        public static Uri buildJokeUri(long jokeId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(jokeId)).build();
        }

        public static Uri buildJokeUriByCategoryId(long categId) {
            return Categories.CONTENT_URI.buildUpon().appendPath(Long.toString(categId))
                    .appendPath(PATH_JOKES).build();
        }

        public static long getJokeId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }

    public static class LocalLikes implements LocalLikesColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCAL_LIKES).build();

        /**
         * The appended id is the likes table's own _ID, not the joke id; JokesProvider.insert
         * returns this URI with the row id that SQLite assigned.
         */
        public static Uri buildLikeUri(long likeId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(likeId)).build();
        }

        public static long getLikeId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }

    public static class Payments implements PaymentColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_PAYMENTS).build();

        public static Uri buildPaymentUri(long paymentId) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(paymentId)).build();
        }

        public static long getPaymentId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
    }
}
