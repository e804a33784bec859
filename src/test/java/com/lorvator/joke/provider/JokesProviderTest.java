/*
 * Exercises the jokes content provider through the ContentResolver under Robolectric. The tests
 * cover inserts and queries on categories, jokes, local likes and the FullJokes view, and updates
 * and deletes that add the caller's selection. They also cover which URIs each write notifies, in
 * order, batches that succeed or fail as a whole, and the refusal of unknown URIs or of writes to
 * the view. joke() builds a joke row, and ids() reads back the ids a URI returns.
 */
package com.lorvator.joke.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JokesProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues joke(long id, long categoryId, String content) {
        ContentValues values = new ContentValues();
        values.put(JokesContract.Jokes._ID, id);
        // The creation time follows the id, so every row gets a distinct value.
        values.put(JokesContract.Jokes.CREATED_AT, 1000L * id);
        values.put(JokesContract.Jokes.CONTENT, content);
        values.put(JokesContract.Jokes.CATALOG_CATEGORY_ID, categoryId);
        return values;
    }

    private List<Long> ids(Uri uri) {
        List<Long> ids = new ArrayList<>();
        // The rows are sorted by _ID, so the returned list has a fixed order to compare against.
        try (Cursor cursor = resolver.query(uri, null, null, null, JokesContract.Jokes._ID)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes._ID)));
            }
        }
        return ids;
    }

    @Test
    public void insertsAndQueriesCategoriesJokesAndLikes() {
        ContentValues category = new ContentValues();
        category.put(JokesContract.Categories.ID, 7);
        category.put(JokesContract.Categories.TITLE, "Animals");
        // The insert must return the item URI of the new category, built from its id 7.
        assertEquals(JokesContract.Categories.buildCategoryUri(7),
                resolver.insert(JokesContract.Categories.CONTENT_URI, category));
        try (Cursor cursor = resolver.query(JokesContract.Categories.buildCategoryUri(7), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Animals", cursor.getString(cursor.getColumnIndex(JokesContract.Categories.TITLE)));
        }

        assertEquals(JokesContract.Jokes.buildJokeUri(1), resolver.insert(JokesContract.Jokes.CONTENT_URI, joke(1, 7, "one")));
        resolver.insert(JokesContract.Jokes.CONTENT_URI, joke(2, 8, "two"));
        ContentValues like = new ContentValues();
        like.put(JokesContract.LocalLikes.JOKE_ID, 1);
        like.put(JokesContract.LocalLikes.LIKED_BY_CURRENT_USER, 1);
        Uri likeUri = resolver.insert(JokesContract.LocalLikes.CONTENT_URI, like);
        // The like URI carries the new row's id, and querying it must return that row alone.
        assertEquals(Arrays.asList(JokesContract.LocalLikes.getLikeId(likeUri)), ids(likeUri));

        // FullJokes lists both jokes: joke 1 joined to its like row reads 1, and joke 2, which has
        // no like row, reads 0.
        try (Cursor cursor = resolver.query(JokesContract.FullJokes.CONTENT_URI, null, null, null, "_id")) {
            int liked = cursor.getColumnIndex(JokesContract.FullJokes.LIKED_BY_CURRENT_USER);
            assertTrue(cursor.moveToNext());
            assertEquals(1, cursor.getInt(liked));
            assertTrue(cursor.moveToNext());
            assertEquals(0, cursor.getInt(liked));
        }
        // The category URI for 7 must return only joke 1, since joke 2 is in category 8.
        assertEquals(Arrays.asList(1L), ids(JokesContract.Jokes.buildJokeUriByCategoryId(7)));
        assertEquals(Arrays.asList(2L), ids(JokesContract.FullJokes.buildJokeUri(2)));
    }

    @Test
    public void updatesAndDeletesWithTheCallersSelection() {
        resolver.insert(JokesContract.Jokes.CONTENT_URI, joke(1, 7, "one"));
        resolver.insert(JokesContract.Jokes.CONTENT_URI, joke(2, 7, "two"));
        ContentValues content = new ContentValues();
        content.put(JokesContract.Jokes.CONTENT, "changed");
        // The caller's selection is joined to the id from the URI: joke 1 holds "one", so CONTENT
        // = 'two' matches nothing and 0 rows change.
        assertEquals(0, resolver.update(JokesContract.Jokes.buildJokeUri(1), content,
                JokesContract.Jokes.CONTENT + "=?", new String[]{"two"}));
        // With no selection of the caller's, the id from the URI alone picks the row.
        assertEquals(1, resolver.update(JokesContract.Jokes.buildJokeUri(1), content, null, null));
        try (Cursor cursor = resolver.query(JokesContract.Jokes.buildJokeUri(1), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("changed", cursor.getString(cursor.getColumnIndex(JokesContract.Jokes.CONTENT)));
        }
        // On the directory URI, only the caller's selection applies, so only joke 2 is deleted.
        assertEquals(1, resolver.delete(JokesContract.Jokes.CONTENT_URI, JokesContract.Jokes.CONTENT + "=?", new String[]{"two"}));
        assertEquals(Arrays.asList(1L), ids(JokesContract.Jokes.CONTENT_URI));
    }

    @Test
    public void writesNotifyTheListsThatShowThem() {
        resolver.insert(JokesContract.Jokes.CONTENT_URI, joke(1, 7, "one"));
        // The insert must notify these three URIs, in this order, as notifications 0 to 2.
        assertNotified(0, JokesContract.Jokes.CONTENT_URI,
                JokesContract.Jokes.buildJokeUriByCategoryId(7), JokesContract.FullJokes.CONTENT_URI);

        resolver.update(JokesContract.Jokes.buildJokeUri(1), joke(1, 7, "changed"), null, null);
        // The update follows with three more, from index 3: the item URI, the SUBCONTENT URI and
        // the view.
        assertNotified(3, JokesContract.Jokes.buildJokeUri(1),
                JokesContract.Jokes.SUBCONTENT_URI, JokesContract.FullJokes.CONTENT_URI);

        ContentValues like = new ContentValues();
        like.put(JokesContract.LocalLikes.JOKE_ID, 1);
        resolver.insert(JokesContract.LocalLikes.CONTENT_URI, like);
        // A like insert then notifies four URIs, from index 6, including the jokes and FullJokes
        // lists that show like state.
        assertNotified(6, JokesContract.LocalLikes.CONTENT_URI,
                JokesContract.Jokes.SUBCONTENT_URI, JokesContract.Jokes.CONTENT_URI, JokesContract.FullJokes.CONTENT_URI);
    }

    /** The notifications since the first'th, in order. */
    private void assertNotified(int first, Uri... uris) {
        List<Uri> notified = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            notified.add(n.uri);
        }
        // Only the notifications from the first'th on are compared, and their order must match
        // exactly.
        assertEquals(Arrays.asList(uris), notified.subList(first, notified.size()));
    }

    @Test
    public void applyBatchIsAllOrNothing() throws Exception {
        ArrayList<ContentProviderOperation> good = new ArrayList<>();
        good.add(ContentProviderOperation.newInsert(JokesContract.Jokes.CONTENT_URI).withValues(joke(1, 7, "one")).build());
        good.add(ContentProviderOperation.newInsert(JokesContract.Jokes.CONTENT_URI).withValues(joke(2, 7, "two")).build());
        // One result comes back for each of the two inserts.
        assertEquals(2, resolver.applyBatch(JokesContract.CONTENT_AUTHORITY, good).length);

        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        failing.add(ContentProviderOperation.newInsert(JokesContract.Jokes.CONTENT_URI).withValues(joke(3, 7, "three")).build());
        // CONTENT is NOT NULL: the second insert fails, and the first is rolled back with it.
        failing.add(ContentProviderOperation.newInsert(JokesContract.Jokes.CONTENT_URI).withValues(joke(4, 7, null)).build());
        try {
            resolver.applyBatch(JokesContract.CONTENT_AUTHORITY, failing);
            fail("a failed batch passed");
        } catch (OperationApplicationException expected) {
        }
        // Joke 3 is gone with the failed batch, so only the first batch's jokes 1 and 2 remain.
        assertEquals(Arrays.asList(1L, 2L), ids(JokesContract.Jokes.CONTENT_URI));
    }

    @Test
    public void unknownUrisAreRefused() {
        try {
            // A path the provider does not know must raise UnsupportedOperationException rather
            // than return an empty cursor.
            resolver.query(Uri.parse("content://" + JokesContract.CONTENT_AUTHORITY + "/unknown"), null, null, null, null);
            fail("unknown uri queried");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // FullJokes is read-only, so an insert into it is refused the same way.
            resolver.insert(JokesContract.FullJokes.CONTENT_URI, joke(1, 7, "one"));
            fail("inserted into a view");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
