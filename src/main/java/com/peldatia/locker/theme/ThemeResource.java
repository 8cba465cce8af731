package com.peldatia.locker.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import roboguice.util.Ln;

/**
 * Resolves resources by name inside a theme package, and can map locker ids to theme ids that have
 * the same entry name.
 */
public class ThemeResource {

	public static final String DRAWABLE = "drawable";

	public static final String STRING = "string";

	public static final String ID = "id";

	public static final String ANIM = "anim";

	public static final String LAYOUT = "layout";

	private Resources themeResources;

	private Resources lockerResources;

	private String packageName;

	private Context lockerContext = null;

	private Context themeContext = null;

	public ThemeResource(Context c, String packageName) {
		themeResources = null;
		lockerResources = null;
		this.packageName = packageName;
		lockerContext = c;
		// lockerContext and packageName must be assigned before this call, because
		// getPackageContext reads both.
		themeContext = getPackageContext();
		if (themeContext == null) {
			// The theme package is gone: the locker's own package is used, as for a removed theme.
			this.packageName = c.getPackageName();
			themeContext = getPackageContext();
		}
		lockerResources = c.getResources();
		themeResources = themeContext.getResources();
	}

	public Resources getResources() {
		return themeResources;
	}

	public String getPackageName() {
		return packageName;
	}

	public Context getPackageContext() {
		Context themePackageContext = null;
		try {
			// Each call creates a new package context. Returns null if the package is not
			// installed.
			themePackageContext = lockerContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e(e);
		}
		return themePackageContext;
	}

	/**
	 * Return a drawable object associated with a particular resource ID and styled for the current theme.
	 */
	public Drawable getDrawable(int id) throws Resources.NotFoundException {
		Drawable drawable;
		try {
			drawable = themeResources.getDrawable(id);
		} catch (Resources.NotFoundException e) {
			// 만약 Resource를 찾지 못하는 경우에는 Transparent Drawable을 반환합니다.
			drawable = new ColorDrawable(Color.TRANSPARENT);
		}
		return drawable;

	}

	/**
	 * Return a drawable object associated with a particular resource name and styled for the current theme.
	 */
	public Drawable getDrawable(String strId) throws Resources.NotFoundException {
		// An unknown name resolves to id 0, so this overload throws NotFoundException instead of
		// falling back like the int overload.
		return themeResources.getDrawable(themeResources.getIdentifier(strId, DRAWABLE, packageName));
	}

	/**
	 * Return a R.Class drawable object associated with a particular resource ID and styled for the current theme.
	 */
	public int getDrawableResId(String strId) throws Resources.NotFoundException {
		// Returns 0 when the theme has no drawable with this name.
		return themeResources.getIdentifier(strId, DRAWABLE, packageName);
	}

	/**
	 * Return a anim resource associated with a particular resource ID and styled for the current theme.
	 */
	public int getAnimationId(String strId) throws Resources.NotFoundException {
		return themeResources.getIdentifier(strId, ANIM, packageName);
	}

	/**
	 * Return a String object associated with a particular resource ID and styled for the current theme.
	 */
	public String getString(int id) throws Resources.NotFoundException {
		return themeResources.getString(id);
	}

	/**
	 * id String ID 값 반환
	 */
	public int getStringId(String strId) {
		return themeResources.getIdentifier(strId, STRING, packageName);
	}

	/**
	 * Return a String object associated with a particular resource ID and styled for the current theme.
	 */
	public String getString(String strId) throws Resources.NotFoundException {
		// getIdentifier returns 0 for an unknown name, and this method turns that into
		// NotFoundException.
		int id = getStringId(strId);
		if (id == 0) {
			throw new Resources.NotFoundException();
		} else {
			return getString(id);
		}
	}

	public String getResourceEntryName(int id) {
		return themeResources.getResourceEntryName(id);
	}

	/**
	 * Return a XmlResourceParser object associated with a particular resource ID and styled for the current theme.
	 */
	public XmlResourceParser getLayout(int id) throws Resources.NotFoundException {
		return themeResources.getLayout(id);
	}

	public XmlResourceParser getLayout(String layoutName) throws Resources.NotFoundException {
		// The layout cache is flushed before every load by name.
		themeResources.flushLayoutCache();
		return themeResources.getLayout(themeResources.getIdentifier(layoutName, LAYOUT, packageName));
	}

	/**
	 * CampLocker 의 id 리소스와 같은 이름을 가진 테마의 id 리소스를 반환한다.
	 */
	public int getResId(int id) {
		// Looks up the locker id's entry name in the theme's id type. Returns 0 if the theme lacks
		// that name.
		int resId = 0;
		String idStr = lockerResources.getResourceEntryName(id);
		if (idStr != null) {
			resId = themeResources.getIdentifier(idStr, ID, getPackageName());
		}
		return resId;
	}

	public int getIdentifier(String idStr, String type) {
		// Accepts references such as "@drawable/bg" and keeps the text after the last slash, so
		// "@drawable/bg" becomes "bg".
		if (idStr.startsWith("@")) {
			int idx = idStr.lastIndexOf("/");
			idStr = idStr.substring(idx + 1);
		}
		return themeResources.getIdentifier(idStr, type, packageName);
	}

	/* [theme preferences use cases] */
	public ThemeWidgetPreferences getThemePreferences() {
		// Returns a new preferences object on every call, backed by the theme package context.
		return new ThemeWidgetPreferences(themeContext);
	}

	/**
	 * Destroy Resource. To Destroy : lockerContext, themeContext, lockerResources, themeResources
	 */
	public void destroy() {
		// After destroy, every lookup on this instance fails because the fields are null.
		this.lockerContext = null;
		this.themeContext = null;
		this.lockerResources = null;
		this.themeResources = null;
	}

}
