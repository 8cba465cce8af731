/*
 * Loads every image row from external MediaStore through a CursorLoader and turns it into a flat
 * list of images plus one folder entry per distinct bucket id. onCreate starts the loader,
 * onCreateLoader builds the query for that id, and onLoadFinished rebuilds both collections each
 * time the loader delivers a cursor.
 */
package com.peldatia.locker.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.peldatia.locker.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.photo_picker)
public class PhotoPickerActivity extends RoboFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int URL_LOADER = 0;

    /**
     * The order of these columns fixes the indices read in onLoadFinished: 0 is the id, 1 the
     * bucket id, 2 the bucket name and 3 the file path.
     */
    final String[] PROJECTIONS = {MediaStore.Images.Media._ID,
                                    MediaStore.Images.Media.BUCKET_ID,
                                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                    MediaStore.Images.Media.DATA};

    @InjectView(R.id.picker_navigator)
    private GridView navigator;


    private List<MediaImage> mediaImages = new ArrayList<MediaImage>();

    /**
     * Keyed by bucket id, so each bucket appears once however many images it holds.
     */
    private SparseArray<MediaFolder> mediaFolders = new SparseArray<MediaFolder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initLoader reuses a loader that already exists with this id, for example after a
        // configuration change, instead of starting a new query.
        getSupportLoaderManager().initLoader(URL_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // Any id other than URL_LOADER yields a null loader.
        switch (loader) {
            case URL_LOADER:
                // No selection, arguments or sort order, so every image on external storage comes
                // back in the provider's default order.
                cursorLoader = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTIONS, null, null, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new cursor holds every image again, so the collections are refilled from it; an empty
        // cursor leaves both empty.
        mediaImages.clear();
        mediaFolders.clear();
        if(cursor.getCount() > 0) {
            // Column indices are looked up by name once per cursor, not once per row.
            int idColumn = cursor.getColumnIndex(PROJECTIONS[0]);
            int bucketIdColumn = cursor.getColumnIndex(PROJECTIONS[1]);
            int bucketDisplayNameColumn = cursor.getColumnIndex(PROJECTIONS[2]);
            int filePathColumn = cursor.getColumnIndex(PROJECTIONS[3]);

            // The loop runs from the first row until the cursor is past the last one; moveToNext
            // at the end of each pass advances it.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                MediaImage mediaImage = new MediaImage();
                mediaImage.id = cursor.getInt(idColumn);
                mediaImage.bucketId = cursor.getInt(bucketIdColumn);
                mediaImage.filePath = cursor.getString(filePathColumn);
                mediaImages.add(mediaImage);

                Ln.d("media image path : %s", mediaImage.filePath);

                // 처음 나오는 bucket이면 폴더로 등록
                if(mediaFolders.get(mediaImage.bucketId) == null) {
                    MediaFolder mediaFolder = new MediaFolder();
                    mediaFolder.bucketId = mediaImage.bucketId;
                    // A folder takes its name from the first image of its bucket; later images of
                    // the same bucket are only added to mediaImages.
                    mediaFolder.bucketName = cursor.getString(bucketDisplayNameColumn);
                    mediaFolders.put(mediaFolder.bucketId, mediaFolder);

                    Ln.d("media folder : %s", mediaFolder.bucketName);
                }

                cursor.moveToNext();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Holds the fields copied from one cursor row; MediaFolder keeps only a bucket id and its
     * display name.
     */
    static class MediaImage {
        int id;
        int bucketId;
        String filePath;
    }

    static class MediaFolder {
        int bucketId;
        String bucketName;
    }

    class NavigatorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
