/*
 * Lets the user manage the photos the lock screen cycles through, shown as a grid of theme
 * drawables and user photos with checkboxes and remove buttons. New photos are added in steps:
 * goToGallery opens the picker, onActivityResult passes the picked Uri to startImageCropActivity,
 * which records outputImageFile and opens the crop screen. PhotoSaveTask then writes a
 * quarter-size thumbnail in the background and registers the cropped file with wallpaperManager.
 * The adapter reads wallpaperManager directly on every bind, so each edit is followed by
 * notifyDataSetChanged. Every edit sets changed, which onStop consumes to advance the wallpaper
 * and fire OnThemeSettingChangedEvent.
 */
package com.peldatia.locker.theme.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.imagecrop.ImageCropActivity;
import com.peldatia.locker.imagecrop.editor.ShapeHelper;
import com.peldatia.locker.product.GoLineDecoActivity;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeResource;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContentDisplayOptionsBuilder;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.StorageUtils;
import com.peldatia.locker.wallpaper.WallpaperManager;
import com.peldatia.locker.wallpaper.WallpaperManager.FavouritePhoto;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class WallpaperSettingFragment extends LockScreenSettingFragment {
	/**
	 * Upper bound applied in getCount; 126 is 42 full rows of SLOT_PER_ROW.
	 */
	public static final int MAX_IMAGE_NUM = 126;

	public static final String LINE_DECO_PACKAGE_NAME = "com.peldatia.android.linedeco";
	/**
	 * Lower bound in getCount, so the grid shows at least one row even when wallpaperManager is
	 * empty.
	 */
	private static final int MIN_SLOT_NUM = 3;
	private static final int SLOT_PER_ROW = 3;
	private static final int REQ_PICK_PHOTO = 501;
	/**
	 * Equals 502, so onActivityResult can tell the crop result apart from the pick result (501).
	 */
	private static final int REQ_CROP_PHOTO = REQ_PICK_PHOTO + 1;
	public static final String EXTERNAL_OUTPUT_FILE_NAME_PREFIX = "ext_";

	public static WallpaperSettingFragment newInstance(){
		return new WallpaperSettingFragment();
	}

    @Inject
    private EventManager eventManager;

    @Inject
    private FragmentManager fragmentManager;
    
	@Inject
	private WallpaperManager wallpaperManager;

	@InjectView(R.id.photo_add_button)
	private ImageButton photoAddButton;

	@InjectView(R.id.photo_reset_button)
	private ImageButton photoResetButton;

	@InjectView(R.id.photo_thumbs)
	private GridView photoThumbs;

	private PhotoPreferenceAdapter adapter;

	@Inject
	private ThemeManager themeManager;

	private LayoutInflater layoutInflater;

	private ThemeResource themeResources;

	private DisplayImageOptions thumbDisplayOptions;

	/**
	 * Set by reset, toggle, remove and save; read and cleared in onStop, so several edits produce
	 * one wallpaper advance and one event.
	 */
	private boolean changed = false;
	/**
	 * Filled once in onCreateView; adjustSize uses its height-to-width ratio to size every tile.
	 */
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Assigned just before the crop screen is launched; onActivityResult only saves it if the crop
	 * result is OK and the file exists.
	 */
	private File outputImageFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The wrapped inflater is kept because the adapter reuses it to inflate every grid tile.
		this.layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		return layoutInflater.inflate(R.layout.photo_preferences, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must be set before init attaches the adapter, since configurePhotoView draws theme tiles
		// from it.
		this.themeResources = themeManager.getThemeResources();
		enableComponent();
		init();
	}


	/**
	 * Toggles the GoLineDecoActivity component based on whether the package is installed: false
	 * when it is, true when it is not. The flag's meaning is defined by LockUtils.
	 */
	private void enableComponent() {
		if(getActivity() == null) return;
		final PackageManager pm = getActivity().getPackageManager();
		if (isInstalledPackage(pm, LINE_DECO_PACKAGE_NAME)) {
			LockUtils.enableComponent(getActivity(), pm, GoLineDecoActivity.class, false);
		} else {
			LockUtils.enableComponent(getActivity(), pm, GoLineDecoActivity.class, true);
		}
	}
    
	private void init() {
		thumbDisplayOptions = ContentDisplayOptionsBuilder.buildMemCacheOptions();
		photoAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToGallery();
			}
		});
		photoResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wallpaperManager.resetPhotos(getActivity(), themeManager);
				adapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getResources().getString(R.string.msg_wallpaper_reset), Toast.LENGTH_LONG).show();
				changed = true;
			}
		});

		// adapter
		adapter = new PhotoPreferenceAdapter();
		photoThumbs.setAdapter(adapter);
		photoThumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Empty filler tiles ignore taps, the add tile opens the picker, and photo tiles
				// toggle their enabled state.
				if (adapter.getItemViewType(position) != PhotoPreferenceAdapter.TYPE_EMPTY) { // except for empty item
					if(adapter.getItemViewType(position) == PhotoPreferenceAdapter.TYPE_ADD) { // add item
						goToGallery();
					} else { // enable, disable
						CheckBox enableCheckView = (CheckBox) view.findViewById(R.id.enable_check_view);
						// The new state is read from the tile's checkbox rather than the item, and
						// the opposite value is stored.
						boolean isCurrentlyChecked = enableCheckView.isChecked();
						// Keeps at least one photo enabled: with one enabled photo, tapping that
						// checked tile only shows a toast.
						if( wallpaperManager.getEnablePhotoCount() == 1 && isCurrentlyChecked ) { // enable only one image
							Toast.makeText(getActivity(), R.string.widget_wallpaper_photo_empty_message, Toast.LENGTH_SHORT).show();
						} else {
							wallpaperManager.updateEnabled(getActivity(), themeManager, position, !isCurrentlyChecked);
							adapter.notifyDataSetChanged();
							changed = true;
						}
					}
				}
			}
		});

		// Scrolls to position size() - 1, which getItemViewType treats as the add tile.
		photoThumbs.smoothScrollToPosition(wallpaperManager.size() - 1);
	}

    private void goToGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        // API 11 from
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            photoPickerIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        }
        startActivityForResult(photoPickerIntent, REQ_PICK_PHOTO);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the grid after returning from the picker or crop screens, since the adapter
		// holds no copy of the data.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs only if something was edited; the flag is cleared afterward so the next stop does
		// not repeat the work.
		if(changed) {
			wallpaperManager.nextImage(themeManager.getThemeResources(), getActivity());
			eventManager.fire(new OnThemeSettingChangedEvent());
			changed = false;
		}

		// Drops cached thumbnails once the screen is no longer visible.
		ImageLoader.getInstance().clearMemoryCache();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// crop returned result code 2: pick again
		if(resultCode == 2 && requestCode == REQ_CROP_PHOTO) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, REQ_PICK_PHOTO);
		}

		// normal process
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQ_PICK_PHOTO && data != null) { // pick
				Uri uri = data.getData();
				if(uri != null) {
					startImageCropActivity(uri);
				}
			}

			// The crop screen writes to outputImageFile, so the result Intent is not read here.
			if(requestCode == REQ_CROP_PHOTO && outputImageFile != null && outputImageFile.exists()) { // crop
				new PhotoSaveTask(getActivity(), outputImageFile).execute();
			}
		}
	}

	public void startImageCropActivity(Uri src) {
		Intent intent = new Intent(getActivity(), ImageCropActivity.class);
		intent.setData(src);
		// The timestamp file name is later reused by StorageUtils to name the matching thumbnail.
		String fileName = System.currentTimeMillis() + ".png";
		outputImageFile = new File(StorageUtils.getPictureStorageDir(getActivity()), fileName);
		intent.putExtra("outputImageFile", outputImageFile);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int statusHeight = getStatusBarHeight();
		// The output size is the screen minus the status bar, and the aspect ratio matches it. For
		// example, 1080x1920 with a 75 px bar gives 1080x1845.
		intent.putExtra("outputX", dm.widthPixels); // output 결과물 crop 폭
		intent.putExtra("outputY", dm.heightPixels - statusHeight); // output 결과물 crop 높이
		intent.putExtra("aspectX", dm.widthPixels);  // x:y crop 비율
		intent.putExtra("aspectY", dm.heightPixels - statusHeight);
		intent.putExtra("cropGuideInitScale", 1.0f); // crop moving guide 크기
		intent.putExtra("cropShape", ShapeHelper.SHAPE_RECTANGLE);
		startActivityForResult(intent, REQ_CROP_PHOTO);
	}

	// crop - statusbar height
	public int getStatusBarHeight() {
		// Stays 0 when the system does not define status_bar_height, so the crop then uses the
		// full screen height.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	class PhotoPreferenceAdapter extends BaseAdapter {
		private static final int TYPE_NORMAL = 0;
		private static final int TYPE_EMPTY = 1;
		private static final int TYPE_ADD = 2;

		@Override
		public int getCount() {
			// The slot count rounds up to whole rows of three. For example, size 1 gives (0/3)*3+3
			// = 3, size 4 gives 1*3+3 = 6, and size 7 gives 9. Size 0 gives -1/3 = 0 in Java, so
			// 3. The result is capped at 126.
			int surplus = (wallpaperManager.size() - 1) / SLOT_PER_ROW;
			return Math.min(Math.max(surplus * SLOT_PER_ROW + SLOT_PER_ROW, MIN_SLOT_NUM), MAX_IMAGE_NUM);
		}

		@Override
		public Object getItem(int position) {
			return wallpaperManager.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three types, one per layout, so a convertView is only recycled into a tile of the
			// same kind.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
    		// Positions below size() - 1 are photos, size() - 1 is the add tile, and anything
    		// beyond is an empty filler.
    		return (position < wallpaperManager.size() - 1) ? TYPE_NORMAL : (position == wallpaperManager.size() - 1 ? TYPE_ADD : TYPE_EMPTY);
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View root = convertView;
			if (root == null) {
				if(getItemViewType(position) == TYPE_NORMAL) {
					root = layoutInflater.inflate(R.layout.photo_item, parent, false);
				} else if(getItemViewType(position) == TYPE_ADD) {
					root = layoutInflater.inflate(R.layout.virtual_item, parent, false);
				} else {
					root =  layoutInflater.inflate(R.layout.empty_item, parent, false);
				}
			}
			// Runs on recycled views too, because the grid width may have changed since the view
			// was first sized.
			adjustSize(root);

			if (getItemViewType(position) == TYPE_NORMAL) {
				PhotoItemViewHolder viewHolder = getViewHolder(root);
				configurePhotoView(viewHolder, position);
			}

			return root;
		}

		private void adjustSize(View root) {
			// Each tile is a third of the grid width, and its height follows the screen ratio. For
			// example, a 900 px grid gives width 300, and on 1080x1920 the height is 1920/1080*300
			// = 533.
			int width = photoThumbs.getWidth() / SLOT_PER_ROW;
			int height = (int) ((double) mDisplayMetrics.heightPixels / mDisplayMetrics.widthPixels * width);

			ViewGroup.LayoutParams layout = root.getLayoutParams();
			if (layout == null) {
				layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			} else {
				layout.height = height;
			}
			root.setLayoutParams(layout);
		}

		private PhotoItemViewHolder getViewHolder(View root) {
			// The holder is cached in the view tag, so findViewById runs only once per inflated
			// tile.
			PhotoItemViewHolder viewHolder = (PhotoItemViewHolder) root.getTag();
			if (viewHolder == null) {
				viewHolder = new PhotoItemViewHolder();
				viewHolder.thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
				viewHolder.removeButton = (ImageView) root.findViewById(R.id.remove_button);
				// A focusable child would keep the grid's item click from firing on the tile.
				viewHolder.removeButton.setFocusable(false);
				viewHolder.enableCheckView = (CheckBox) root.findViewById(R.id.enable_check_view);
				root.setTag(viewHolder);
			}
			return viewHolder;
		}

		private void configurePhotoView(PhotoItemViewHolder viewHolder, int position) {
			final FavouritePhoto item = (FavouritePhoto) getItem(position);

			// thumbnail; resource type 0 is a theme drawable
			if(item.resourceType == FavouritePhoto.TYPE_DRAWABLE) {
				// A user photo's load still pending on this recycled tile must not overwrite it.
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.thumbnail);
				viewHolder.thumbnail.setImageDrawable(themeResources.getDrawable(item.photoResId));
			} else {
				File file = new File(item.photoFilePath);
				if(file == null) return;

				// The thumbnail is looked up by the photo file's name, matching the name
				// PhotoSaveTask used when writing it.
				File tfile = StorageUtils.getPictureThumbnailFile(getActivity(), file.getName());
				if(tfile == null) return;
				// loading from file
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(tfile.getPath()), viewHolder.thumbnail, thumbDisplayOptions);
			}

			// remove button
			viewHolder.removeButton.setOnClickListener(new OnRemoveClickListener(position));

			// enable
			viewHolder.enableCheckView.setChecked(item.enabled);
			// Theme drawables can never be removed, and user photos can be removed only while
			// disabled.
			if(item.resourceType == FavouritePhoto.TYPE_DRAWABLE) {
				viewHolder.removeButton.setEnabled(false);
			} else {
				viewHolder.removeButton.setEnabled(!item.enabled);
			}
		}
	}

	static class PhotoItemViewHolder {
		ImageView thumbnail;
		ImageView removeButton;
		CheckBox enableCheckView;
	}

	class OnRemoveClickListener implements View.OnClickListener {
		/**
		 * The position captured at bind time; removal uses it as the wallpaperManager index.
		 */
		private int index;

		public OnRemoveClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {
			FavouritePhoto photo = wallpaperManager.get(index);
			// The same last-enabled guard as the grid tap, so removing the only enabled photo is
			// refused.
			if(wallpaperManager.getEnablePhotoCount() == 1 && photo.enabled) {
				Toast.makeText(getActivity(), R.string.widget_wallpaper_photo_empty_message, Toast.LENGTH_SHORT).show();
			} else {
				wallpaperManager.removePhoto(getActivity(), themeManager, index);
				adapter.notifyDataSetChanged();
				photoThumbs.smoothScrollToPosition(wallpaperManager.size() - 1);
				changed = true;
			}
		}
	}

	// register
	class PhotoSaveTask extends RoboAsyncTask<List<String>> {
		private List<File> sourceFileList = new ArrayList<File>();

		public PhotoSaveTask(Context context, File... sourceFiles) {
			super(context);
			// Arrays.asList returns a fixed-size view over the varargs array, replacing the empty
			// list from the field initializer.
			this.sourceFileList = Arrays.asList(sourceFiles);
		}

		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			// Blocks further adds while a save is in progress; onSuccess re-enables the button.
			photoAddButton.setEnabled(false);
		}

		@Override
		public List<String> call() throws Exception {
			List<String> fileNames = new ArrayList<String>();
			for(File file : sourceFileList) {
				String fileName = file.getName();

				// create thumbnail
				Bitmap origin = BitmapFactory.decodeFile(file.getPath());
				// The thumbnail goes under the same file name in the thumbnail location that
				// configurePhotoView reads.
				File thumbnailFile = StorageUtils.getPictureThumbnailFile(getContext(), fileName);
				saveThumbnail(origin, thumbnailFile);

				// add
				fileNames.add(file.getPath());
			}

			return fileNames;
		}

		@Override
		protected void onSuccess(List<String> fileNames) throws Exception {
			super.onSuccess(fileNames);

			// The fragment may have been detached while the task ran; returning here skips
			// registration and leaves the grid as it was.
			if(getActivity() == null) return;

			for(String fileName : fileNames) {
				wallpaperManager.addUserFavouritePhoto(getActivity(), themeManager, fileName);
			}
			FlurryAgent.logEvent("add_photo");
			adapter.notifyDataSetChanged();
			photoThumbs.smoothScrollToPosition(wallpaperManager.size() - 1);
			photoAddButton.setEnabled(true);
			changed = true;
		}

		/**
		 * Scales the image to a quarter of each side and saves it as JPEG at quality 70. For
		 * example, 1080x1845 becomes 270x461. Exceptions are logged, and the stream is closed in
		 * the finally block either way.
		 */
		private void saveThumbnail(Bitmap origin, File file) {
			OutputStream fos = null;
			try {
				fos = new FileOutputStream(file);

				float rate = 0.25f;
				Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(origin, (int) (origin.getWidth() * rate), (int) (origin.getHeight() * rate));
				thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			} catch (Exception e) {
				Ln.e(e);
			} finally {
				IoUtils.closeSilently(fos);
			}
		}
	}

	/**
	 * line deco app check
	 */
	private boolean isInstalledPackage(PackageManager pm, String packageName) {
		// Returns false when getPackageInfo throws NameNotFoundException or the package has no
		// applicationInfo.
		boolean isInstalled = false;
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			ApplicationInfo ai = pi.applicationInfo;
			if (ai != null) {
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isInstalled;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


}
