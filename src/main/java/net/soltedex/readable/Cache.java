/*
 * Static helpers that resolve the database and image-cache locations from Settings and clear those
 * caches.
 */
package net.soltedex.readable;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import net.soltedex.readable.settings.Settings;

public class Cache {

	private Cache() {
		
	}
	/**
	 * データベースの内部パスを取得します
	 */
	public static String getInternalDatabasePath(Context context) {
		// instanceof is false only for null, so a null context yields null.
		if (context instanceof Context == false) {
			return null;
		}
		return Settings.getDatabaseName();
	}
	/**
	 * データベースの外部パスを取得します
	 */
	public static String getExternalDatabasePath(Context context) {
		if (context instanceof Context == false) {
			return null;
		}
		// Joins the app's external files directory with the database name, giving a path of the
		// form dir/name.
		return new StringBuilder().append(context.getExternalFilesDir(null).getPath()).append("/").append(Settings.getDatabaseName()).toString();
	}
	/**
	 * データベースのパスを取得します
	 */
	public static String getDatabasePath(Context context) {
		if (context instanceof Context == false) {
			return null;
		}
		return Settings.getDatabaseName();
	}
	
	/**
	 * 画像キャッシュディレクトリを取得します
	 */
	public static File getCacheDirectory(Context context) {
		if (context instanceof Context == false) {
			return null;
		}
		File ret = null;
		// The external cache is used only when the setting asks for it and Utils reports the SD
		// card writable; otherwise the internal cache is used.
		if (Settings.getStoreImageCacheOnSd(context) && Utils.isSdWritable()) {
			ret = context.getExternalCacheDir();
		} else {
			ret = context.getCacheDir();
		}
		return ret;
	}
	
	/**
	 * 画像キャッシュをクリアします。
	 */
	public static void clearImageCache(Context context) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// Works on the shared ImageLoader singleton, so the context argument plays no part.
		imageLoader.clearDiscCache();
	}
	
	/**
	 * データベースキャッシュをクリアします。
	 */
	public static void clearDatabaseCache(Context context) {
		String path = getDatabasePath(context);
		context.deleteDatabase(path);
		// Also deletes the database named after the path plus -journal, so a.db is followed by
		// a.db-journal.
		context.deleteDatabase(new StringBuilder(String.valueOf(path)).append("-journal").toString());
	}
}
