/*
 * Holds one joke as stored by the provider: its server id, creation time, text, category, like and
 * dislike counts, the current user's like and dislike flags and a website link. It moves between
 * three forms. fromCursor reads it from a provider query, and buildContentProviderOperation writes
 * it into a batch operation for JokesProvider. writeToParcel and the private Parcel constructor
 * carry it between Android components. The two current-user flags are read from the cursor but not
 * written by buildContentProviderOperation, because they live in the separate local likes table
 * and reach queries only through the joined view.
 */
package com.lorvator.joke.model;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.lorvator.joke.provider.JokesContract;
import com.lorvator.joke.utils.LogUtils;

import java.util.Date;

public class Joke implements PersistableModel, Parcelable {

    private static final String TAG = LogUtils.makeLogTag(Joke.class);

    /**
     * Server-side identifier that is written straight to _ID. The JOKES table keeps _ID unique
     * with ON CONFLICT REPLACE, so writing the same id again replaces the stored row.
     */
    private long id;

    /**
     * Null after the no-arg constructor until set, and after unparcelling a -1 timestamp;
     * buildContentProviderOperation calls getTime on it, so it must be set before that call.
     */
    private Date createdAt;

    private String content;

    private long categoryId;

    /**
     * Filled only by fromCursor, which sets it to true when the view's column holds a value
     * greater than 0.
     */
    private boolean likedByCurrentUser;

    private long likesCount;

    private boolean dislikedByCurrentUser;

    private long dislikesCount;

    private String websiteUrl;

    public Joke() {
    }

    @Override
    public void buildContentProviderOperation(ContentProviderOperation.Builder builder) {
        // _ID carries the server id, so the row keeps the joke's own id rather than one chosen by
        // the database.
        builder.withValue(BaseColumns._ID, id);
        // Stored as epoch milliseconds; fromCursor turns the same long back into a Date.
        builder.withValue(JokesContract.Jokes.CREATED_AT, createdAt.getTime());
        builder.withValue(JokesContract.Jokes.CONTENT, content);
        builder.withValue(JokesContract.Jokes.CATALOG_CATEGORY_ID, categoryId);
        builder.withValue(JokesContract.Jokes.LIKES_COUNT, likesCount);
        builder.withValue(JokesContract.Jokes.DISLIKES_COUNT, dislikesCount);
        // Rating has no field of its own and is derived here: 12 likes and 5 dislikes give a
        // stored rating of 7.
        builder.withValue(JokesContract.Jokes.RATING, likesCount - dislikesCount);
        builder.withValue(JokesContract.Jokes.WEBSITE_URL, websiteUrl);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Uri getContentItemUri() {
        return JokesContract.Jokes.buildJokeUri(id);
    }

    @Override
    public Uri getContentDirUri() {
        return JokesContract.Jokes.CONTENT_URI;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(long likesCount) {
        this.likesCount = likesCount;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isLikedByCurrentUser() {
        return likedByCurrentUser;
    }

    public void setLikedByCurrentUser(boolean likedByCurrentUser) {
        this.likedByCurrentUser = likedByCurrentUser;
    }

    public boolean isDislikedByCurrentUser() {
        return dislikedByCurrentUser;
    }

    public void setDislikedByCurrentUser(boolean dislikedByCurrentUser) {
        this.dislikedByCurrentUser = dislikedByCurrentUser;
    }

    public long getDislikesCount() {
        return dislikesCount;
    }

    public void setDislikesCount(long dislikesCount) {
        this.dislikesCount = dislikesCount;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // A null createdAt is written as -1, and the Parcel constructor maps -1 back to null.
        dest.writeLong(this.createdAt != null ? this.createdAt.getTime() : -1);
        dest.writeString(this.content);
        dest.writeLong(this.categoryId);
        dest.writeLong(this.likesCount);
        dest.writeLong(this.dislikesCount);
        // Booleans travel as the ints 1 or 0, and reading treats any value above 0 as true.
        dest.writeInt(this.likedByCurrentUser ? 1 : 0);
        dest.writeInt(this.dislikedByCurrentUser ? 1 : 0);
        dest.writeString(this.websiteUrl);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Changing one order without
     * the other shifts every later field.
     */
    private Joke(Parcel in) {
        this.id = in.readLong();
        long tmpCreatedAt = in.readLong();
        this.createdAt = tmpCreatedAt == -1 ? null : new Date(tmpCreatedAt);
        this.content = in.readString();
        this.categoryId = in.readLong();
        this.likesCount = in.readLong();
        this.dislikesCount = in.readLong();
        this.likedByCurrentUser = in.readInt() > 0;
        this.dislikedByCurrentUser = in.readInt() > 0;
        this.websiteUrl = in.readString();
    }

    /**
     * Parcelable factory that Android uses to rebuild a Joke, or an array of them, from a Parcel.
     */
    public static final Creator<Joke> CREATOR = new Creator<Joke>() {
        @Override
        public Joke createFromParcel(Parcel source) {
            return new Joke(source);
        }

        @Override
        public Joke[] newArray(int size) {
            return new Joke[size];
        }
    };

    /**
     * Needs a cursor already positioned on a row that includes the view's two local-like columns,
     * as the full_jokes and jokes_in_category queries of JokesProvider return; rows of the plain
     * jokes table lack them.
     */
    public static Joke fromCursor(Cursor cursor) {
        Joke joke = new Joke();
        joke.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        joke.setCreatedAt(new Date(cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes.CREATED_AT))));
        joke.setContent(cursor.getString(cursor.getColumnIndex(JokesContract.Jokes.CONTENT)));
        joke.setCategoryId(cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes.CATALOG_CATEGORY_ID)));
        joke.setLikesCount(cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes.LIKES_COUNT)));
        joke.setDislikesCount(cursor.getLong(cursor.getColumnIndex(JokesContract.Jokes.DISLIKES_COUNT)));
        joke.setLikedByCurrentUser(cursor.getInt(cursor.getColumnIndex(JokesContract.FullJokes.LIKED_BY_CURRENT_USER)) > 0);
        joke.setDislikedByCurrentUser(cursor.getInt(cursor.getColumnIndex(JokesContract.FullJokes.DISLIKED_BY_CURRENT_USER)) > 0);
        joke.setWebsiteUrl(cursor.getString(cursor.getColumnIndex(JokesContract.Jokes.WEBSITE_URL)));
        return joke;
    }
}
