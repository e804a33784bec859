/*
 * An immutable category with an id, a title and an item count. It can become insert values, be
 * written to and read from a Parcel, and be built from a cursor row. Each of these forms writes
 * and reads the same three fields.
 */
package com.lorvator.joke.model;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvator.joke.provider.JokesContract;

/**
 * Category row model: written to the CATEGORIES table under its server id and passed to the
 * category list as a Parcelable.
 */
public class Category implements PersistableModel, Parcelable {

    /**
     * The server's id, stored as the table's ID column.
     */
    private final long id;

    private final String title;

    /**
     * The number of items as reported by the server.
     */
    private final long itemsCount;

    public Category(long id, String title, long itemsCount) {
        this.id = id;
        this.title = title;
        this.itemsCount = itemsCount;
    }

    @Override
    public void buildContentProviderOperation(ContentProviderOperation.Builder builder) {
        // Supplies the three column values for the insert that IoApi.persist builds.
        builder.withValue(JokesContract.Categories.ID, id);
        builder.withValue(JokesContract.Categories.TITLE, title);
        builder.withValue(JokesContract.Categories.ITEMS_COUNT, itemsCount);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Uri getContentItemUri() {
        return JokesContract.Categories.buildCategoryUri(id);
    }

    @Override
    public Uri getContentDirUri() {
        return JokesContract.Categories.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, which reads the id, then the title, then the
        // count.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(itemsCount);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source.readLong(), source.readString(), source.readLong());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public static Category fromCursor(Cursor cursor) {
        // The cursor must sit on a row that has all three columns, as the MainActivity loader's
        // all-column query does.
        return new Category(cursor.getLong(cursor.getColumnIndex(JokesContract.Categories.ID)),
                cursor.getString(cursor.getColumnIndex(JokesContract.Categories.TITLE)),
                cursor.getLong(cursor.getColumnIndex(JokesContract.Categories.ITEMS_COUNT)));
    }
}
