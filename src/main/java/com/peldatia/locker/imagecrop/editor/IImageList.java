/*
 * Declares a Parcelable, index-addressable list of IImage entries that is opened with a
 * ContentResolver, queried by position, image or Uri, trimmed by removal, and ended with
 * deactivate or close; checkThumbnail is the only declared method that may throw IOException.
 */
package com.peldatia.locker.imagecrop.editor;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    public abstract void open(ContentResolver cr);

    public abstract int getCount();

    public abstract boolean isEmpty();

    public abstract IImage getImageAt(int i);

    public abstract int getImageIndex(IImage iImage);

    public abstract IImage getImageForUri(Uri uri);

    public abstract HashMap<String, String> getBucketIds();

    public abstract void checkThumbnail(int i) throws IOException;

    public abstract boolean removeImage(IImage iImage);

    public abstract boolean removeImageAt(int i);

    public abstract void deactivate();

    public abstract void close();
}
