/*
 * Holds one theme's name, package, versions, installed and adaptation flags, and thumbnail
 * resource names, and makes it Parcelable so it can travel in a Bundle. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order. themeVer and
 * minLockerVer are public fields with no accessors.
 */
package com.peldatia.locker.theme;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ThemeInfo implements Parcelable {
    private String themeName;
    private String themePackage;
    public int themeVer;
    /**
     * Both flags default to false until a setter or the parcel reader sets them.
     */
    private boolean isInstalled = false;
    private boolean isAdaptation = false;
    private List<String> thumbnailResourceNames;
    public int minLockerVer;

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemePackage() {
        return themePackage;
    }

    public void setThemePackage(String themePackage) {
        this.themePackage = themePackage;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    public boolean isAdaptation() {
        return isAdaptation;
    }

    public void setAdaptation(boolean isAdaptation) {
        this.isAdaptation = isAdaptation;
    }

    public List<String> getThumbnailResourceNames() {
        return thumbnailResourceNames;
    }

    public void setThumbnailResourceNames(List<String> thumbnailResourceNames) {
        this.thumbnailResourceNames = thumbnailResourceNames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(themeName);
        dest.writeString(themePackage);
        dest.writeInt(themeVer);
        // Booleans are written as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeInt(isAdaptation ? 1 : 0);
        // Written as a generic list; the reader rebuilds it as an ArrayList, using String's class
        // loader.
        dest.writeList(thumbnailResourceNames);
        dest.writeInt(minLockerVer);
    }

    public static final Creator<ThemeInfo> CREATOR
            = new Creator<ThemeInfo>() {
        @Override
        public ThemeInfo[] newArray(int size) {
            return new ThemeInfo[size];
        }

        @Override
        public ThemeInfo createFromParcel(Parcel source) {
            // Sets fields directly rather than through setters, reading them in the order
            // writeToParcel wrote them.
            ThemeInfo themeInfo = new ThemeInfo();
            themeInfo.themeName = source.readString();
            themeInfo.themePackage = source.readString();
            themeInfo.themeVer = source.readInt();
            themeInfo.isInstalled = source.readInt() == 1;
            themeInfo.isAdaptation = source.readInt() == 1;
            themeInfo.thumbnailResourceNames = source.readArrayList(String.class.getClassLoader());
            themeInfo.minLockerVer = source.readInt();
            return themeInfo;
        }
    };
}
