/*
 * Resolves which theme package the locker should use and gives access to that package's resources
 * and layout. The chosen package name is kept in the locker's shared preferences. If none is saved
 * yet, the most recently updated installed theme is chosen; if that lookup fails, the built-in
 * default is chosen, and the choice is saved and reported to the wallpaper manager. A package
 * counts as a theme only if its name starts with PERMISSION_THEME and it declares a permission of
 * exactly that name; its meta-data supplies versions and the adaptation flag. ThemeResource
 * objects are cached per package name until destroy() releases them.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.peldatia.locker.R;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.wallpaper.WallpaperManager;
import com.google.inject.Inject;
import com.google.inject.internal.util.$Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

/**
 * {@link ThemeResource} 의 현재, 최신 아이템을 외부에서 쉽게 접근 가능하게
 * 
 */
@ContextSingleton
public class ThemeManager {

	// 테마 속성에 추가해야 하는 엘리먼트 명
	public static final String VER_THEME = "com.peldatia.locker.theme.ver";

	/**
	 * Meta-data key read with getInt into minLockerVer; a theme that omits it reports 0.
	 */
	public static final String VER_LOCKER_MIN = "com.peldatia.locker.minVer";

	/**
	 * Meta-data boolean key; installed themes default to false when it is absent, while the
	 * built-in default theme always sets adaptation to true.
	 */
	public static final String ADAPTIVE_THEME = "theme_adaptation";

	/**
	 * Preference key holding the chosen theme's package name; a missing or empty value makes
	 * getCurrentThemeInfo pick and save a theme.
	 */
	public static final String CURRENT_THEME_KEY = "current.theme";

	/**
	 * Used twice by hasPermission: as a required package-name prefix and as the exact name of a
	 * permission the package must declare.
	 */
	public static final String PERMISSION_THEME = "com.peldatia.locker.theme";

	/**
	 * getThemeInfo(String) compares against this literal, while getDefaultThemeInfo stores
	 * context.getPackageName() as the default theme's package.
	 */
	public static final String DEFAULT_THEME_VALUE = "com.peldatia.locker";

	/**
	 * Package name of a list entry that is not a real theme; getThemeShopInfo sets only this
	 * field.
	 */
	public static final String GO_TO_THEME_SHOP = "com.peldatia.locker.goToThemeShop";

	/**
	 * Keyed by package name; WeakHashMap may drop an entry once its key string is no longer
	 * strongly referenced elsewhere, and the next lookup then builds a new ThemeResource.
	 */
	private Map<String, ThemeResource> themeResourceMap = new WeakHashMap<String, ThemeResource>();

	@Inject
	private Context context;

	@Inject
	private WallpaperManager wallpaperManager;

	private SharedPreferences sharedPreferences;

	@Inject
	public ThemeManager(Context context) {
		// Field injection runs after the constructor, so the constructor parameter is used here
		// rather than the context field.
		sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
	}


	public ThemeResource getThemeResources() {
		return getThemeResources(getCurrentThemeInfo());
	}

	public ThemeResource getDefaultThemeResources() {
		return getThemeResources(getDefaultThemeInfo());
	}

	/**
	 * Returns the cached resource for the package when present; otherwise builds one. An
	 * uninstalled theme falls back to the locker's own package, and that fallback is not cached.
	 */
	public ThemeResource getThemeResources(ThemeInfo info) {
		ThemeResource mTheme = null;

		// destroy() sets the map to null, so it is rebuilt here and the manager keeps working
		// afterwards.
		if (themeResourceMap == null) {
			themeResourceMap = new WeakHashMap<String, ThemeResource>();
		}

		synchronized (themeResourceMap) {
			boolean isExist = themeResourceMap.containsKey(info.getThemePackage());
			if (isExist) {
				Ln.d("themeResource exists : %s, %s", info.getThemePackage(), isExist);
				mTheme = themeResourceMap.get(info.getThemePackage());
			}

			if (mTheme == null) {
				if (info == null || info.isInstalled() == false) {
					// 설정한 테마가 삭제 된 경우
					mTheme = new ThemeResource(context, getDefaultThemeInfo().getThemePackage());
				} else {
					// 디폴트 테마가 아닌 다른 테마 선택한 경우, true 가 있어야 한다.
					mTheme = new ThemeResource(context, info.getThemePackage());
					Ln.d("themeResource add : %s", info.getThemePackage());
					themeResourceMap.put(info.getThemePackage(), mTheme);
				}
			}
		} // synchronized

		return mTheme;
	}

	/**
	 * 보유한 테마 중 현재 테마 정보를 반환
	 */
	public ThemeInfo getCurrentThemeInfo() {
		String currentTheme = sharedPreferences.getString(CURRENT_THEME_KEY, null);

		ThemeInfo ti = null;
		// With no saved choice, the newest theme package is saved right away, so later calls read
		// it from preferences instead of scanning packages again.
		if (TextUtils.isEmpty(currentTheme)) {
			// 현재 적용된 테마 설정값이 아직 없는 경우
			ti = getLastInstalledTheme();
			if (ti != null) {
				setCurrentThemeInfo(ti);
			}
		} else {
			ti = getThemeInfo(currentTheme);
		}
		// For example, a saved theme that was uninstalled makes getThemeInfo return null, and the
		// default theme replaces it in preferences.
		if (ti == null) { // 설정된 테마 정보를 얻지 못하면 기본 테마로 대체한다.
			ti = getDefaultThemeInfo();
			setCurrentThemeInfo(ti);
		}

		return ti;
	}

	/**
	 * 현재 사용할 테마 정보 설정
	 */
	public void setCurrentThemeInfo(ThemeInfo info) {
		// commit() writes synchronously, so the new value is already stored when the wallpaper
		// manager is notified.
		sharedPreferences.edit().putString(CURRENT_THEME_KEY, info.getThemePackage()).commit();
		wallpaperManager.notifyThemeChanged(context, this);
	}

	/**
	 * 디펄트 테마정보 반환
	 */
	public ThemeInfo getDefaultThemeInfo() {
		// A fresh object is built on every call, with version fixed at 1 and both installed and
		// adaptation set to true.
		ThemeInfo ti = new ThemeInfo();
		ti.setThemeName(context.getResources().getString(R.string.default_theme_name));
		ti.setThemePackage(context.getPackageName());
		ti.themeVer = 1;
		ti.setInstalled(true);
		ti.setAdaptation(true);
		ti.setThumbnailResourceNames(getThumbnailResourceNames(ti));
		return ti;
	}

	/**
	 * Probes preview_thumbnail_1 up to preview_thumbnail_10 and stops at the first missing one: if
	 * 1 to 3 exist and 4 does not, three names are returned even if 5 exists. This also fills the
	 * resource cache for the theme.
	 */
	private List<String> getThumbnailResourceNames(ThemeInfo info) {
		List<String> rnList = new ArrayList<String>();
		ThemeResource mTheme = getThemeResources(info);

		for (int i = 1; i <= 10; i++) {
			String resourceName = "preview_thumbnail_" + i;
			int resId = mTheme.getIdentifier(resourceName, ThemeResource.DRAWABLE);
			if (resId == 0) {
				break;
			} else {
				rnList.add(resourceName);
			}
		}
		return rnList;
	}

	/**
	 * 해당 패키지의 테마정보 객체를 반환
	 */
	public ThemeInfo getThemeInfo(String pkg) {
		ThemeInfo ti = null;
		if (pkg.equals(ThemeManager.DEFAULT_THEME_VALUE)) {
			ti = getDefaultThemeInfo();
		} else {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg,
						PackageManager.GET_PERMISSIONS);
				ti = getThemeInfo(packageInfo);
			} catch (PackageManager.NameNotFoundException e) {
				Ln.e(e);
			}
		}

		return ti;
	}

	/**
	 * ThemeInfo 객체를 리턴 (테마 apk 여부 체크)
	 * 
	 * @param packageInfo
	 * @return themeInfo
	 */
	private ThemeInfo getThemeInfo(PackageInfo packageInfo) {
		ThemeInfo ti = null;
		PackageManager pm = context.getPackageManager();
		// Packages that fail the theme check yield null, which the listing methods skip.
		if (hasPermission(packageInfo)) {
			ti = new ThemeInfo();

			ti.setThemePackage(packageInfo.packageName);
			ApplicationInfo appInfo;
			try {
				// A second lookup is needed because meta-data is not loaded by the GET_PERMISSIONS
				// query that produced packageInfo.
				appInfo = pm.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Ln.w(e);
				// The package disappeared between the two lookups.
				return null;
			}
			ti.setThemeName(appInfo.loadLabel(pm).toString());
			// Bundle.getInt returns 0 when a key is absent, so a theme without these entries
			// reports version 0. A package that declares no meta-data at all has none.
			if (appInfo.metaData == null) {
				appInfo.metaData = new Bundle();
			}
			ti.themeVer = appInfo.metaData.getInt(VER_THEME);
			ti.minLockerVer = appInfo.metaData.getInt(VER_LOCKER_MIN);

			Ln.d("Theme Info. themeName : %s, themeVer : %d, minLockerVer: %d", ti.getThemeName(), ti.themeVer,
					ti.minLockerVer);
			ti.setInstalled(true);

			Bundle bundle = appInfo.metaData;
			// this theme has adaptive(immersive) theme res
			ti.setAdaptation(bundle.getBoolean(ADAPTIVE_THEME, false));
			ti.setThumbnailResourceNames(getThumbnailResourceNames(ti));
		}

		return ti;
	}

	/**
	 * 테마 보유 체크
	 */
	private static boolean hasPermission(PackageInfo packageInfo) {
		boolean req = false;

		if (packageInfo.permissions != null && (packageInfo.packageName != null)
				&& (packageInfo.packageName.startsWith(PERMISSION_THEME))) {
			for (PermissionInfo pi : packageInfo.permissions) {
				if (pi.name.equals(PERMISSION_THEME)) {
					req = true;
					break;
				}
			}
		}
		return req;
	}

	/**
	 * 현재 테마 레이아웃을 팩토리를 적용한 inflater 로 inflate 해서 반환한다.
	 */
	public ViewGroup getThemeLayout() {
		return getThemeLayout(false);
	}

	/**
	 * Inflates from the theme package's context. The default theme, or a theme whose preferences
	 * name no layout, uses the resource named theme_layout. Any exception is logged and null is
	 * returned.
	 */
	public ViewGroup getThemeLayout(boolean forDefaultTheme) {
		ThemeResource mTheme = forDefaultTheme ? getDefaultThemeResources() : getThemeResources();
		Context packageContext = mTheme.getPackageContext();

		LayoutInflater layoutInflater = LayoutInflater.from(packageContext);

		// The factory must be set before inflate so that every view created from the theme layout
		// goes through ThemeLayoutInflaterFactory.
		layoutInflater.setFactory(new ThemeLayoutInflaterFactory(context, packageContext));

		ViewGroup layout = null;
		try {
			String layoutName = mTheme.getThemePreferences().getThemeLayoutResourceName();

			if (forDefaultTheme || (layoutName == null)) {
				int resId = mTheme.getIdentifier("theme_layout", ThemeResource.LAYOUT);
				layout = (ViewGroup) layoutInflater.inflate(mTheme.getLayout(resId), null);
			} else {
				layout = (ViewGroup) layoutInflater.inflate(mTheme.getLayout(layoutName), null);
			}

		} catch (Exception e) {
			Ln.e(e);
			return null;
		}
		return layout;
	}

	public ViewGroup getDefaultThemeLayout() {
		return getThemeLayout(true);
	}

	/**
	 * 설치된 테마 정보를 반환
	 */
	public List<ThemeInfo> getInstalledThemeList() {
		return getInstalledThemeList(true, true, null);
	}

	/**
	 * defaultTheme puts the default entry first and goToThemeShopTheme appends the shop entry
	 * last. A non-empty pkgName keeps only the first theme with that package. Themes are listed by
	 * most recent install or update first.
	 */
	public List<ThemeInfo> getInstalledThemeList(boolean defaultTheme, boolean goToThemeShopTheme, String pkgName) {
		List<ThemeInfo> themeList = $Lists.newArrayList();
		try {
			PackageManager pm = context.getPackageManager();

			List<PackageInfo> installedPackageInfo = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			Collections.sort(installedPackageInfo, new PackageDescCompare());

			if (defaultTheme) {
				themeList.add(getDefaultThemeInfo());
			}

			for (PackageInfo info : installedPackageInfo) {
				ThemeInfo ti = getThemeInfo(info);
				if (ti == null) {
					continue;
				}
				if (TextUtils.isEmpty(pkgName)) {
					themeList.add(ti);
				} else {
					if (pkgName.equals(ti.getThemePackage())) {
						themeList.add(ti);
						break;
					}
				}
			}

			if (goToThemeShopTheme) {
				themeList.add(getThemeShopInfo());
			}

		} catch (RuntimeException e) {
		}

		return themeList;
	}

	public ThemeInfo getThemeShopInfo() {
		ThemeInfo goToThemeShopInfo = new ThemeInfo();
		goToThemeShopInfo.setThemePackage(GO_TO_THEME_SHOP);
		return goToThemeShopInfo;
	}

	/**
	 * 가장 최근에 설치된 테마 정보를 반환
	 */
	public ThemeInfo getLastInstalledTheme() {
		// Keeps only theme packages, sorts them newest first and converts the first one. Returns
		// null when there is none or a RuntimeException occurs.
		try {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> installedPackageInfo = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			List<PackageInfo> themePackageList = new ArrayList<PackageInfo>();
			for (int i = 0; i < installedPackageInfo.size(); i++) {
				PackageInfo packageInfo = installedPackageInfo.get(i);

				if (hasPermission(packageInfo)) {
					themePackageList.add(packageInfo);
				}
			}

			Collections.sort(themePackageList, new PackageDescCompare());

			if (themePackageList.size() > 0) {
				return getThemeInfo(themePackageList.get(0));
			}

		} catch (RuntimeException e) {
		}

		return null;
	}

	/**
	 * Releases every cached ThemeResource and drops the map; getThemeResources builds a new map on
	 * next use.
	 */
	public final void destroy() {
		if (themeResourceMap != null) {
			for (ThemeResource res : themeResourceMap.values()) {
				if (res != null) {
					res.destroy();
				}
			}
			themeResourceMap.clear();
			themeResourceMap = null;
		}
	}

	/**
	 * Orders packages by lastUpdateTime, newest first: times 200 and 100 sort as 200, 100. Equal
	 * times keep their order because Collections.sort is stable.
	 */
	class PackageDescCompare implements Comparator<PackageInfo> {

		@Override
		public int compare(PackageInfo lhs, PackageInfo rhs) {
			if (lhs.lastUpdateTime > rhs.lastUpdateTime) {
				return -1;
			} else if (lhs.lastUpdateTime < rhs.lastUpdateTime) {
				return 1;
			}
			return 0;
		}
	}

}
