/*
 * Keeps each theme's wallpaper photo list and loads one photo for display. Theme drawables named
 * bg_wallpaper_N and user-added image files are stored as JSON strings in SharedPreferences, under
 * keys built from the Wallpaper widget's item key. loadFavouritePhotos rebuilds the package, user,
 * merged and enabled lists, and each method that changes a photo saves and then reloads.
 * notifyThemeChanged and nextImage pick an enabled photo, and loadImage decodes it asynchronously
 * into preloadDrawable. The result reaches the listener either when loading completes or, if the
 * image is already loaded, when setImageLoadingListener is called.
 */
package com.peldatia.locker.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeResource;
import com.peldatia.locker.theme.ThemeWidgetManager;
import com.peldatia.locker.util.ContentDisplayOptionsBuilder;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.StorageUtils;
import com.peldatia.locker.widget.Widget;
import com.peldatia.locker.widget.WidgetContainer;
import com.peldatia.locker.widget.WidgetGroup;
import com.peldatia.locker.widget.WidgetPersonalizedItem;
import com.peldatia.locker.widget.background.Wallpaper;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

@Singleton
public class WallpaperManager {
	/**
	 * Photos the user added as external files, persisted in the locker's default preferences under
	 * the "_user" key.
	 */
	private List<FavouritePhoto> userFavouritePhotos;
	/**
	 * The theme's own drawables, persisted in the theme package's preferences under the "_default"
	 * key.
	 */
	private List<FavouritePhoto> packageFavouritePhotos;
	/**
	 * Package photos first, then user photos, then one virtual entry; the indexes taken by get,
	 * removePhoto and updateEnabled refer to this list.
	 */
	private List<FavouritePhoto> mergedFavouritePhotos;
	private DisplayImageOptions options;
	/**
	 * The merged entries whose enabled is true; the virtual entry never appears here because its
	 * enabled stays false.
	 */
	private List<FavouritePhoto> enableFavouritePhotos;
	/**
	 * Null until an image finishes loading after a reset; true for a theme drawable and false for
	 * an external file.
	 */
	private Boolean isDefaultImage;
	private Drawable preloadDrawable;
	private ImageLoadingListener imageLoadingListener;

	public WallpaperManager() {
		Ln.d("onCreate WallpaperManager");
		userFavouritePhotos = new ArrayList<FavouritePhoto>();
		packageFavouritePhotos = new ArrayList<FavouritePhoto>();
		mergedFavouritePhotos = new ArrayList<FavouritePhoto>();
		enableFavouritePhotos = new ArrayList<FavouritePhoto>();
		options = ContentDisplayOptionsBuilder.buildWallpaperOptions();
	}

	public void notifyThemeChanged(Context context, ThemeManager themeManager) {
		Ln.d("notifyThemeChanged");
		// The listener is also dropped here, so a caller must register again after a theme change
		// to hear about the new image.
		isDefaultImage = null;
		preloadDrawable = null;
		imageLoadingListener = null;

		loadFavouritePhotos(context, themeManager);
		// If nothing is enabled, resetPhotos enables every package photo and disables every user
		// photo; a theme with no bg_wallpaper drawables still leaves the list empty and nothing is
		// loaded.
		if (enableFavouritePhotos.isEmpty()) {
			resetPhotos(context, themeManager);
		}

		if (!enableFavouritePhotos.isEmpty()) {
			FavouritePhoto selectedPhoto = enableFavouritePhotos.get(0);
			loadImage(themeManager.getThemeResources(), selectedPhoto);
		}
	}

	public void nextImage(ThemeResource themeResource, Context context) {
		isDefaultImage = null;
		preloadDrawable = null;
		if(enableFavouritePhotos.isEmpty() == false) {
			// Shuffling reorders the shared enabled list in place so that index 0 is a random
			// pick; with a single enabled photo the same image is loaded again.
			Collections.shuffle(enableFavouritePhotos);
			FavouritePhoto randomPhoto =  enableFavouritePhotos.get(0);
			loadImage(themeResource, randomPhoto);
		}
	}

	public void setImageLoadingListener(ImageLoadingListener listener) {
		Ln.d("setImageLoadingListener");
		this.imageLoadingListener = listener;
		// An image that finished loading before any listener was set is delivered right away
		// instead of being lost.
		if(preloadDrawable != null) {
			Ln.d("imageLoadingListener imageloadingListener");
			notifyImageLoadingFinishIfNeed();
		}
		Ln.d("preloadDrawable is NULL");
	}

	public void clearImageLoadingListener() {
		Ln.d("clearImageLoadingListener");
		imageLoadingListener = null;
	}

	private void notifyImageLoadingFinishIfNeed() {
		Ln.d("notifyImageLoadingFinishIfNeed");
		if(imageLoadingListener != null) {
			Ln.d("notifyImageLoadingFinishIfNeed call");
			imageLoadingListener.onImageLoadingFinish(preloadDrawable, isDefaultImage);
		}
	}

	public int size() {
		return mergedFavouritePhotos.size();
	}

	public FavouritePhoto get(int position) {
		return mergedFavouritePhotos.get(position);
	}

	public void removePhoto(Context context, ThemeManager themeManager, int preferedPhotoIndex) {
		// The index refers to the merged list; FavouritePhoto does not override equals, so remove
		// matches by identity and has no effect when the index points at a package photo or the
		// virtual entry.
		final FavouritePhoto removeItem = mergedFavouritePhotos.get(preferedPhotoIndex);
		userFavouritePhotos.remove(removeItem);

		if (removeItem != null && removeItem.photoFilePath != null) {
			File sourceFile = new File(removeItem.photoFilePath);
			if(sourceFile != null && sourceFile.exists()) {
				// The thumbnail is found by the source file's name, so it is deleted before the
				// source file itself.
				File thumbnail = StorageUtils.getPictureThumbnailFile(context, sourceFile.getName());
				if(thumbnail != null) {
					thumbnail.delete();
				}
				sourceFile.delete();
			}
		}

		// Saving and then reloading rebuilds the merged and enabled lists, which shifts every
		// later index down by one.
		saveUserFavouritePhotos(context, themeManager);
		loadFavouritePhotos(context, themeManager);
	}

	public void resetPhotos(Context context, ThemeManager themeManager) {
		// With three package photos and two user photos, after this the enabled list holds the
		// three package photos and the two user photos stay listed but disabled.
		for (FavouritePhoto photo : packageFavouritePhotos) {
			photo.enabled = true;
		}

		for (FavouritePhoto photo : userFavouritePhotos) {
			photo.enabled = false;
		}

		saveDefaultFavouritePhotos(context, themeManager);
		saveUserFavouritePhotos(context, themeManager);
		loadFavouritePhotos(context, themeManager);
	}

	public int getEnablePhotoCount() {
		return enableFavouritePhotos.size();
	}

	public void addUserFavouritePhoto(Context context, ThemeManager themeManager, String file) {
		FavouritePhoto newPhoto = new FavouritePhoto();
		newPhoto.enabled = true;
		newPhoto.resourceType = FavouritePhoto.TYPE_EXTERNAL_FILE;
		newPhoto.photoFilePath = file;
		// The new photo is appended after the existing user photos, so it lands just before the
		// virtual entry in the merged list.
		userFavouritePhotos.add(newPhoto);

		saveUserFavouritePhotos(context, themeManager);
		loadFavouritePhotos(context, themeManager);
	}

	public void updateEnabled(Context context, ThemeManager themeManager, 
			int photoIndex, boolean enable) {
		FavouritePhoto updatePhoto = mergedFavouritePhotos.get(photoIndex);
		updatePhoto.enabled = enable;

		// contains compares by identity, which decides which of the two preference stores is
		// rewritten with the new flag.
		if (packageFavouritePhotos.contains(updatePhoto)) {
			saveDefaultFavouritePhotos(context, themeManager);       
		} else {
			saveUserFavouritePhotos(context, themeManager);
		}

		loadFavouritePhotos(context, themeManager);
	}

	private void saveUserFavouritePhotos(Context context, ThemeManager themeManager) {
		final SharedPreferences lockerSharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);                
		lockerSharedPreferences.edit()
		.putString(getUserPrefKey(context, themeManager), toJsonString(userFavouritePhotos))
		.commit();
	}

	private void saveDefaultFavouritePhotos(Context context, ThemeManager themeManager) {
		SharedPreferences lockerThemeSharedPreferences = ContextUtils.getThemeSharedPreferences(context, 
				themeManager.getCurrentThemeInfo().getThemePackage());                
		lockerThemeSharedPreferences.edit()
		.putString(getDefaultPrefKey(context, themeManager), toJsonString(packageFavouritePhotos))
		.commit();
	}

	public void loadFavouritePhotos(Context context, ThemeManager themeManager) {
		final SharedPreferences lockerSharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
		final String userPhotoValue = lockerSharedPreferences.getString(getUserPrefKey(context, themeManager), "");

		ContextUtils.getThemeSharedPreferences(themeManager.getThemeResources().getPackageContext());
		SharedPreferences lockerThemeSharedPreferences = ContextUtils.getThemeSharedPreferences(context, 
				themeManager.getCurrentThemeInfo().getThemePackage());        
		final String packagePreferredPhotos = lockerThemeSharedPreferences.getString(getDefaultPrefKey(context, themeManager), "");

		String packageName = themeManager.getCurrentThemeInfo().getThemePackage();
		Resources themeResources = themeManager.getThemeResources().getResources();

		// With no saved package list, the loop probes bg_wallpaper_1, bg_wallpaper_2 and onward
		// until getIdentifier returns 0; a theme with bg_wallpaper_1 to bg_wallpaper_3 yields
		// three enabled drawables and stops at bg_wallpaper_4.
		if (TextUtils.isEmpty(packagePreferredPhotos)) {
			packageFavouritePhotos = new ArrayList<FavouritePhoto>();
			int i = 1;
			int bgResId;
			Ln.d("package name : %s", packageName);
			do {
				String resName = "bg_wallpaper_" + (i++);

				bgResId = themeResources.getIdentifier(resName, "drawable",
						packageName);
				
				Ln.d("resName : %s", resName);

				if (bgResId == 0) {
					break;
				}
				FavouritePhoto photo = new FavouritePhoto();
				photo.photoResId = bgResId;
				photo.enabled = true;
				photo.resourceType = FavouritePhoto.TYPE_DRAWABLE;
				packageFavouritePhotos.add(photo);       
			} while (true);
		} else {
			Ln.d("packagePreferredPhotos : '%s'", packagePreferredPhotos);
			// Saved entries keep their enabled flags, but each stored photoResId is overwritten
			// from the entry's position, so entry i is resolved to bg_wallpaper_(i+1) in the
			// current theme package.
			packageFavouritePhotos = parseFavouritePhotos(packagePreferredPhotos);        

			if (packageFavouritePhotos != null) {
				for (FavouritePhoto favouritePhoto : packageFavouritePhotos) {
					int i = packageFavouritePhotos.indexOf(favouritePhoto);           
					String resName = "bg_wallpaper_" + (i + 1);
					favouritePhoto.photoResId = themeResources.getIdentifier(resName, "drawable",
							packageName);
				}
			}
		}
		// Merge order is package photos, then user photos, then the virtual entry, and the enabled
		// list is filtered from that same order.
		userFavouritePhotos = parseFavouritePhotos(userPhotoValue);
		mergedFavouritePhotos = new ArrayList<FavouritePhoto>(packageFavouritePhotos);
		mergedFavouritePhotos.addAll(userFavouritePhotos);
		mergedFavouritePhotos.add(getGoToGallery());
		enableFavouritePhotos = filterEnabled(mergedFavouritePhotos);
	}

	/**
	 * The virtual entry has no resource or path, and its enabled keeps the default false, so
	 * filterEnabled always drops it.
	 */
	private FavouritePhoto getGoToGallery() {
		FavouritePhoto favouritePhoto = new FavouritePhoto();
		favouritePhoto.resourceType = FavouritePhoto.TYPE_VIRTUAL;
		return favouritePhoto;
	}

	/**
	 * Both keys share the widget item key; the user list lives in the locker preferences, while
	 * the default list lives in the current theme package's preferences.
	 */
	private String getUserPrefKey(Context context, ThemeManager themeManager) {
		return getItemKey(context, themeManager) + "_user";
	}

	private String getDefaultPrefKey(Context context, ThemeManager themeManager) {
		return getItemKey(context, themeManager) + "_default";
	}

	private List<FavouritePhoto> filterEnabled(List<FavouritePhoto> items) {
		List<FavouritePhoto> filtered = new ArrayList<FavouritePhoto>();

		for (FavouritePhoto eachItem : items) {
			if (eachItem.enabled == false) {
				continue;
			}

			filtered.add(eachItem);
		}

		return filtered;
	}

	/**
	 * Null, empty or malformed JSON gives an empty list; an element missing resourceType or
	 * enabled, or not an object, is logged and skipped while the rest are kept.
	 */
	private List<FavouritePhoto> parseFavouritePhotos(String jsonValue) {
		final List<FavouritePhoto> photoList = new ArrayList<FavouritePhoto>();

		if (jsonValue == null || jsonValue.isEmpty()) {
			return photoList;
		}

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonValue);
		} catch (JSONException e) {
			Ln.w(e);
			return photoList;
		}

		int length = jsonArray.length();
		JSONObject eachItem;

		for (int i = 0; i < length; i++) {
			try {
				eachItem = jsonArray.getJSONObject(i);

				final FavouritePhoto favouritePhoto = new FavouritePhoto();
				favouritePhoto.resourceType = eachItem.getInt("resourceType");
				favouritePhoto.photoResId = eachItem.optInt("photoResId");
				favouritePhoto.photoFilePath = eachItem.optString("photoFilePath");
				favouritePhoto.enabled = eachItem.getBoolean("enabled");
				photoList.add(favouritePhoto);
			} catch (Exception e) {
				Ln.w(e);
			}
		}                

		return photoList;
	}

	/**
	 * An entry whose values fail to go into the JSON object is logged and left out of the array.
	 */
	private String toJsonString(List<FavouritePhoto> favouritePhotos) {
		final JSONArray jsonArray = new JSONArray();

		int length = favouritePhotos.size();
		FavouritePhoto photoItem;
		JSONObject jsonItem;

		for (int i = 0; i < length; i++) {
			photoItem = favouritePhotos.get(i);
			jsonItem = new JSONObject();
			try {
				jsonItem.put("resourceType", photoItem.resourceType);
				jsonItem.put("photoResId", photoItem.photoResId);
				jsonItem.put("photoFilePath", photoItem.photoFilePath);                
				jsonItem.put("enabled", photoItem.enabled);
				jsonArray.put(jsonItem);
			} catch (Exception e) {
				Ln.w(e);
			}
		}
		return jsonArray == null ? null : jsonArray.toString();
	}


	/**
	 * Follows the background group, the Wallpaper widget and the wallpaper source item to get its
	 * key, in the locker's widget manifest that every theme's widgets come from, so a theme without
	 * the Wallpaper widget gets the same key.
	 */
	private String getItemKey(Context context, ThemeManager themeManager) {
		WidgetContainer widgetContainer = ThemeWidgetManager.getInstance().getApplicationWidgetContainer(context);

		WidgetGroup widgetGroup = widgetContainer.get(context.getString(R.string.widget_group_key_background));
		Widget widget = widgetGroup.getWidget(Wallpaper.class.getName());
		WidgetPersonalizedItem item = widget.getItemList().get(R.id.widget_wallpaper_source);
		return item.getItemKey();
	}

	/**
	 * Takes params in the order ThemeResource, FavouritePhoto; the drawable is read off the main
	 * thread, and onPostExecute notifies the listener on the main thread.
	 */
	class PhotoLoadTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			ThemeResource themeResource = (ThemeResource)params[0];
			final FavouritePhoto favouritePhoto = (FavouritePhoto)params[1];

			isDefaultImage = true;
			preloadDrawable =  themeResource.getDrawable(favouritePhoto.photoResId);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// If the theme resource yields no drawable, the listener is not called for this load.
			if(preloadDrawable != null) {
				notifyImageLoadingFinishIfNeed();
			}
		}
	}

	private void loadImage(ThemeResource themeResource, FavouritePhoto favouritePhoto) {

		Ln.d("loadImage");

		// Only TYPE_DRAWABLE entries go through PhotoLoadTask; every other type is treated as a
		// file path for Universal Image Loader.
		if (favouritePhoto.resourceType == FavouritePhoto.TYPE_DRAWABLE) {
			Ln.d("drawable resource loading.");
			new PhotoLoadTask().execute(themeResource, favouritePhoto);
		} else {
			Ln.d("external resource loading.");
			final Resources res = themeResource.getResources();
			// The path is wrapped in the loader's file scheme; failed and cancelled loads are only
			// logged, so the listener hears nothing in those cases.
			ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(favouritePhoto.photoFilePath), options,
					new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							Ln.d("onLoadingFailed");
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Ln.d("onLoadingComplete");
							isDefaultImage = false;
							// The bitmap is wrapped with the theme's Resources, and isDefaultImage
							// is set to false to mark a user file.
							preloadDrawable = new BitmapDrawable(res, loadedImage);
							if (preloadDrawable != null) {
								notifyImageLoadingFinishIfNeed();
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							Ln.d("onLoadingCanceled");
						}
					});
		}
	}

	/**
	 * The type codes are stored as ints in the persisted JSON, so existing saved lists depend on
	 * these values.
	 */
	public static class FavouritePhoto {
		public static final int TYPE_DRAWABLE = 0;
		public static final int TYPE_EXTERNAL_FILE = 1;
		public static final int TYPE_VIRTUAL = 2;

		public int resourceType;
		public int photoResId; // locker 기본 리소스 테마패키지 리소스
		public String photoFilePath; // gallery
		public boolean enabled;
	}

	/**
	 * isDefaultImage is true for a theme drawable, false for an external file, and null only if no
	 * load has set it.
	 */
	public static interface ImageLoadingListener {
		public void onImageLoadingFinish(Drawable drawable, Boolean isDefaultImage);
	}
}
