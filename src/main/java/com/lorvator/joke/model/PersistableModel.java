/*
 * Lets a model fill a batch operation with its columns and name its item and directory URIs.
 */
package com.lorvator.joke.model;

import android.content.ContentProviderOperation;
import android.net.Uri;

public interface PersistableModel {

    void buildContentProviderOperation(ContentProviderOperation.Builder builder);

    long getId();

    Uri getContentItemUri();

    Uri getContentDirUri();
}
