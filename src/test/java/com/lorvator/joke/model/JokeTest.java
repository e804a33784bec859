/*
 * Checks that a Joke keeps each of its fields through two round trips: being written to a Parcel
 * and read back, and being inserted through the provider and read back from the FullJokes view.
 * joke() builds a sample with fields set, and assertSameJoke compares the values of the nine
 * getters one by one.
 */
package com.lorvator.joke.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.lorvator.joke.provider.JokesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JokeTest {

    /**
     * The disliked flag is left at its default, yet it is still compared, so both its write and
     * its read are covered.
     */
    private static Joke joke(Date createdAt) {
        Joke joke = new Joke();
        joke.setId(42);
        joke.setCreatedAt(createdAt);
        joke.setContent("A joke");
        joke.setCategoryId(7);
        joke.setLikesCount(12);
        joke.setDislikesCount(5);
        joke.setLikedByCurrentUser(true);
        joke.setWebsiteUrl("http://localhost/42");
        return joke;
    }

    private static void assertSameJoke(Joke expected, Joke actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getCreatedAt(), actual.getCreatedAt());
        assertEquals(expected.getContent(), actual.getContent());
        assertEquals(expected.getCategoryId(), actual.getCategoryId());
        assertEquals(expected.getLikesCount(), actual.getLikesCount());
        assertEquals(expected.getDislikesCount(), actual.getDislikesCount());
        assertEquals(expected.isLikedByCurrentUser(), actual.isLikedByCurrentUser());
        assertEquals(expected.isDislikedByCurrentUser(), actual.isDislikedByCurrentUser());
        assertEquals(expected.getWebsiteUrl(), actual.getWebsiteUrl());
    }

    @Test
    public void parcelsEveryFieldAndAMissingDate() {
        // The copy with a null date checks that a missing date comes back as null, not as some
        // default time.
        for (Joke joke : new Joke[]{joke(new Date(1700000000000L)), joke(null)}) {
            Parcel parcel = Parcel.obtain();
            joke.writeToParcel(parcel, 0);
            // The position is rewound, because reading starts where writing stopped.
            parcel.setDataPosition(0);
            assertSameJoke(joke, Joke.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    @Test
    public void insertFillsTheRowAndFullJokesReadsItBack() throws Exception {
        Joke joke = joke(new Date(1700000000000L));
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(joke.getContentDirUri());
        // buildContentProviderOperation fills the insert's values from the joke.
        joke.buildContentProviderOperation(builder);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(builder.build());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The batch result must carry the joke's own item URI, built from id 42.
        assertEquals(joke.getContentItemUri(), resolver.applyBatch(JokesContract.CONTENT_AUTHORITY, operations)[0].uri);
        ContentValues like = new ContentValues();
        like.put(JokesContract.LocalLikes.JOKE_ID, 42);
        like.put(JokesContract.LocalLikes.LIKED_BY_CURRENT_USER, 1);
        // The user's like is stored in the local likes table, not in the joke row; FullJokes must
        // join it back so that isLikedByCurrentUser comes out true.
        resolver.insert(JokesContract.LocalLikes.CONTENT_URI, like);

        try (Cursor cursor = resolver.query(JokesContract.FullJokes.buildJokeUri(42), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The expected rating of 7 is 12 likes minus 5 dislikes.
            assertEquals(7, cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes.RATING)));
            assertSameJoke(joke, Joke.fromCursor(cursor));
        }
    }
}
