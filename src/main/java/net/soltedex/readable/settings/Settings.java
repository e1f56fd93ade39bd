/*
 * Holds the app's preference keys, defaults and fixed constants behind static getters and setters
 * over the default SharedPreferences of a Context. Each setter opens an editor, writes or removes
 * one key and commits synchronously. Most getters only read the same key with a hard-coded
 * fallback, so an unset value and its default look the same to callers. The key strings here must
 * match the literals SettingsFragment reads, because both sides use the same store. The class
 * cannot be instantiated and keeps no state of its own.
 */
package net.soltedex.readable.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.soltedex.readable.Theme;

public class Settings {
    /**
     * Auto-sync interval in seconds, kept as text. SettingsFragment multiplies the parsed value by
     * 1000 for the alarm period, so 7200 gives 7,200,000 ms. It is also the fallback of
     * getAutoSyncInterval.
     */
    public static final String DEFAULT_AUTO_SYNC_INTERVAL = "7200";

    // CONSTRUCT
    private Settings() {}

    // DATABASE
    public final static String DATABASE_NAME = "1.db";
    /**
     * Returned unchanged by getDatabaseVersion; getDatabaseName does the same for DATABASE_NAME.
     */
    public final static int DATABASE_VERSION = 1;

    // CONTENT PROVIDER
    public final static String AUTHORITY_FOR_INTERNAL_STORAGE = "net.soltedex.readable.internal";
    public final static String AUTHORITY_FOR_EXTERNAL_STORAGE = "net.soltedex.readable.external";

    // USER ID
    public static void setUserId(Context c, String userId) {
        // commit() writes synchronously before returning. After invalidateUserId removes the key,
        // getUserId falls back to an empty string.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("user_id", userId).commit();
    }

    public static void invalidateUserId(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().remove("user_id").commit();
    }

    // ACCESS TOKEN
    public static void setAccessToken(Context c, String accessToken) {
        // getAccessToken returns an empty string until this has been called.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("access_token", accessToken).commit();
    }

    public static void setRefreshToken(Context c, String refreshToken) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("refresh_token", refreshToken).commit();
    }

    /**
     * Removes the key rather than blanking it, so getRefreshToken then returns its empty-string
     * fallback.
     */
    public static void invalidateRefreshToken(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().remove("refresh_token").commit();
    }

    /**
     * Stored as text; getExpiresIn returns it unparsed, or an empty string when unset.
     */
    public static void setExpiresIn(Context c, String expiresIn) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("expires_in", expiresIn).commit();
    }

    /**
     * getAccessTokenLastRefresh returns 0 when nothing has been stored, so 0 marks a refresh that
     * was never recorded.
     */
    public static void setAccessTokenLastRefresh(Context c, long accessTokenLastRefresh) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("access_token_last_refresh", accessTokenLastRefresh).commit();
    }

    // LAYOUT
    public final static int LAYOUT_SIMPLE_LIST = 0;
    /**
     * Values stored under "article_layout". getLayout falls back to LAYOUT_RICH_LIST, and
     * isLayoutSimpleList tests only for LAYOUT_SIMPLE_LIST.
     */
    public final static int LAYOUT_RICH_LIST = 1;
    public final static int LAYOUT_GRID = 2;

    /**
     * Stores any int with no range check, so values outside the three layout constants are kept as
     * given.
     */
    public static void setLayout(Context c, int article_layout) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("article_layout", article_layout).commit();
    }

    // FONT SIZE
    public static void setFontSize(Context c, int fontSize) {
        // getFontSize falls back to Theme.FONT_SIZE_MEDIUM when this was never called.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("font_size", fontSize).commit();
    }

    // THEME
    public static void setTheme(Context c, int theme) {
        // getTheme falls back to Theme.THEME_LIGHT when this was never called.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("theme", theme).commit();
    }

    // ORIENTATION
    public final static int ORIENTATION_AUTO = 0;
    /**
     * Values stored under "orientation"; getOrientation falls back to ORIENTATION_AUTO.
     */
    public final static int ORIENTATION_PORTRAIT = 1;
    public final static int ORIENTATION_LANDSCAPE = 2;

    public static void setOrientation(Context c, int orientation) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("orientation", orientation).commit();
    }

    // VIEW
    public final static int VIEW_ALL = 0;
    /**
     * Values stored under "view"; getView falls back to VIEW_ALL.
     */
    public final static int VIEW_UNREAD_ONLY = 1;

    public static void setView(Context c, int view) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("view", view).commit();
    }

    // AUTO SYNC
    public static void setAutoSyncStatus(Context c, boolean status) {
        // getAutoSyncStatus defaults to false, so auto sync stays off until this stores true.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("auto_sync_status", status).commit();
    }

    public static void setAutoSyncWifiOnly(Context c, boolean wifiOnly) {
        // Unlike the status flag, this and the charging-only flag default to true in their
        // getters.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("auto_sync_wifi_only", wifiOnly).commit();
    }

    public static void setAutoSyncChargingOnly(Context c, boolean chargingOnly) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("auto_sync_charging_only", chargingOnly).commit();
    }

    /**
     * Seconds as text. SettingsFragment listens for changes to this key and reschedules the sync
     * alarm.
     */
    public static void setAutoSyncInterval(Context c, String interval) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("auto_sync_interval", interval).commit();
    }

    /**
     * SettingsFragment uses only the hour and minute of this timestamp to place the daily alarm.
     */
    public static void setAutoSyncTime(Context c, long time) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("auto_sync_time", time).commit();
    }

    public static void setAutoSyncLimit(Context c, int limit) {
        // Converted with String.valueOf and parsed back by getAutoSyncLimit, so 50 round-trips as
        // "50".
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("auto_sync_limit", String.valueOf(limit)).commit();
    }

    // VOLUME KEY SHORTCUT
    public static void setArticleListVolumeKeyNavigation(Context c, boolean enable) {
        // Same key that getArticleListViewVolumeKeyNavigation reads, although the method names
        // differ.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("article_list_volume_key_navigation", enable).commit();
    }

    public static void setArticleViewVolumeKeyNavigation(Context c, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("article_view_volume_key_navigation", enable).commit();
    }

    // NOTIFICATION
    public static void setNotification(Context c, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("notification_status", enable).commit();
    }

    // STORE IMAGE CACHE ON SD CARD
    public static void setStoreImageCacheOnSd(Context c, boolean storeOnSd) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("store_image_cache_on_sd", storeOnSd).commit();
    }

    // LOCALE
    public static void setLocale(Context c, String locale) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("locale", locale).commit();
    }




    // DATABASE
    public static int getDatabaseVersion() {
        // Plain constant accessors that need no Context.
        return DATABASE_VERSION;
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }


    // CONTENT PROVIDER
    public static String getAuthority(Context c) {
        // Returns the internal-storage authority whatever Context is passed.
        return AUTHORITY_FOR_INTERNAL_STORAGE;
    }

    // USER ID
    public static String getUserId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("user_id", "");
    }

    // ACCESS TOKEN

    public static String getAccessToken(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("access_token", "");
    }

    public static String getRefreshToken(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("refresh_token", "");
    }

    public static String getExpiresIn(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("expires_in", "");
    }

    public static long getAccessTokenLastRefresh(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong("access_token_last_refresh", 0);
    }

    // AUTO SYNC
    public static boolean isAutoSyncEnabled(Context c) {
        // isX methods delegate to the matching getX, so both names return the same stored value.
        return getAutoSyncStatus(c);
    }

    public static boolean getAutoSyncStatus(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("auto_sync_status", false);
    }

    public static boolean isAutoSyncWifiOnly(Context c) {
        return getAutoSyncWifiOnly(c);
    }

    public static boolean getAutoSyncWifiOnly(Context c) {
        // Defaults to true, so wifi-only is in effect until explicitly turned off.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("auto_sync_wifi_only", true);
    }

    public static boolean isAutoSyncChargingOnly(Context c) {
        return getAutoSyncChargingOnly(c);
    }

    public static boolean getAutoSyncChargingOnly(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("auto_sync_charging_only", true);
    }

    public static String getAutoSyncInterval(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("auto_sync_interval", DEFAULT_AUTO_SYNC_INTERVAL);
    }

    /**
     * Seeds the key with the current time on first read, so the value is stable on later calls.
     * After the first call hasAutoSyncTime returns true.
     */
    public static long getAutoSyncTime(Context c) {
        Long currentTime = System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Writes now, so SettingsFragment and later calls see the same stored instant rather than
        // a fresh "now" each time.
        if (!sp.contains("auto_sync_time")) {
            sp.edit().putLong("auto_sync_time", currentTime).commit();
        }
        // The fallback applies only if the commit above did not persist.
        return sp.getLong("auto_sync_time", currentTime);
    }

    public static boolean hasAutoSyncTime(Context c) {
        // Checks presence only; calling getAutoSyncTime creates the key and turns this true.
        return PreferenceManager.getDefaultSharedPreferences(c).contains("auto_sync_time");
    }

    public static int getAutoSyncLimit(Context c) {
        // Parses the stored text with Integer.valueOf, so an absent key yields 0 and non-numeric
        // text throws NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(c).getString("auto_sync_limit", "0"));
    }

    // VOLUME KEY SHORTCUT
    public static boolean getArticleListViewVolumeKeyNavigation(Context c) {
        // Defaults to true, so volume-key navigation in the article list is on until disabled.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("article_list_volume_key_navigation", true);
    }

    public static boolean getArticleViewVolumeKeyNavigation(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("article_view_volume_key_navigation", true);
    }

    // NOTIFICATION
    public static boolean isNotificationEnabled(Context c) {
        return getNotification(c);
    }

    public static boolean getNotification(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("notification_status", true);
    }

    // LAYOUT
    public static int getLayout(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("article_layout", LAYOUT_RICH_LIST);
    }

    // LAYOUT
    public static boolean isLayoutSimpleList(Context c) {
        // True only when the stored layout is 0; the rich-list default gives false.
        return getLayout(c) == LAYOUT_SIMPLE_LIST ? true : false;
    }

    // FONT SIZE
    public static int getFontSize(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("font_size", Theme.FONT_SIZE_MEDIUM);
    }

    // THEME
    public static int getTheme(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("theme", Theme.THEME_LIGHT);
    }

    // ORIENTATION
    public static int getOrientation(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("orientation", ORIENTATION_AUTO);
    }

    // STORE IMAGE CACHE ON SD CARD
    public static boolean getStoreImageCacheOnSd(Context c) {
        // Defaults to true, so the image cache goes to the SD card unless turned off.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("store_image_cache_on_sd", true);
    }

    // VIEW
    public static int getView(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("view", VIEW_ALL);
    }

    // LOCALE
    public static String getLocale(Context c) {
        // An empty string means no locale has been saved.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("locale", "");
    }
}
