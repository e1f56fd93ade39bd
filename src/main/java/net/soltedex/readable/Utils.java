/*
 * Static helpers, plus an Application subclass whose onCreate sets up the image loader's disc
 * cache. The helpers cover stream and file copying, MD5 hex hashing, temp files, network and
 * battery checks, relative time text, URL host parsing, intents for browser, share and downloads,
 * file type sniffing by leading bytes, colour hex strings and whitespace trimming.
 * getContentFromUrl chains several of them: it checks isConnected, writes the response through
 * getTempFile and copyInputStreamToOutputStream, and reports a non-OK status with toast. The only
 * state the helpers share is BUFFER_SIZE.
 */
package net.soltedex.readable;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * The static helpers need no instance of this class; only onCreate depends on it being the running
 * Application.
 */
public class Utils extends Application {

	/**
	 * Sizes the read chunk in copyInputStreamToOutputStream and both of its buffered wrappers.
	 */
	private static int BUFFER_SIZE = 2048;

	/**
	 * Sets up the shared ImageLoader once per process. Disc cache files are named by
	 * Md5FileNameGenerator, the name the article viewer looks cached images up by, in the
	 * directory Cache.getCacheDirectory picks from the store_image_cache_on_sd setting.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialised before any display or load call, so this runs in
		// onCreate ahead of any activity.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(Cache.getCacheDirectory(this), new Md5FileNameGenerator()))
				.build());
	}

	/**
	 * Copies to end of stream, then closes both streams, also when the copy fails. Closing the
	 * buffered wrappers also closes the caller's streams.
	 */
	public static final void copyInputStreamToOutputStream(
			InputStream input_stream, OutputStream output_stream)
			throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream buffered_input_stream = new BufferedInputStream(
				input_stream, BUFFER_SIZE);
		BufferedOutputStream buffered_output_stream = new BufferedOutputStream(
				output_stream, BUFFER_SIZE);
		int len;
		try {
			// read returns -1 only at end of stream, so a zero-length read still loops and writes
			// nothing.
			while (0 <= (len = buffered_input_stream.read(buffer))) {
				buffered_output_stream.write(buffer, 0, len);
			}
		} finally {
			buffered_input_stream.close();
			buffered_output_stream.close();
		}
	}

	/**
	 * Copies the whole of inputFile into outputFile with a channel transfer, creating or
	 * truncating the output. Returns true only when the transfer and both closes succeed; a
	 * missing input or any I/O error is printed and gives false.
	 */
	public static final boolean copyFile(final File inputFile,
			final File outputFile) {
		boolean result = false;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(inputFile)
					.getChannel();
			outputChannel = new FileOutputStream(outputFile)
					.getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			inputChannel.close();
			outputChannel.close();
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the channels when the transfer threw; closing a channel that is already
			// closed has no effect.
			try {
				if (inputChannel != null) {
					inputChannel.close();
				}
				if (outputChannel != null) {
					outputChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or an empty string if the MD5
	 * algorithm is unavailable. getBytes uses the platform default charset, so non-ASCII input
	 * hashes the same only across devices with the same default.
	 */
	public static final String md5(String string) {
		String hash = "";
		try {
			final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			md5Digest.update(string.getBytes());
			byte[] bytes = md5Digest.digest();
			final StringBuffer hexString = new StringBuffer();
			for (final byte aByte : bytes) {
				// Masking with 0xFF turns a negative byte into 0 to 255 before formatting; a byte
				// of 0x0A gives "a", which the loop pads to "0a".
				String hex = Integer.toHexString(0xFF & aByte);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			hash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * Returns null when context is null. Otherwise the file lands in the app cache directory with
	 * a six-letter random prefix and the suffix "tmp", which has no leading dot, so names end in
	 * "tmp" directly.
	 */
	public static final File getTempFile(Context context) throws IOException {
		File temp_file = null;
		if (context instanceof Context) {
			temp_file = File.createTempFile(RandomStringUtils.randomAlphabetic(6), "tmp", context.getCacheDir());
			temp_file.deleteOnExit();
		}
		return temp_file;
	}

	/**
	 * True only when external storage is mounted and its root directory is writable by this
	 * process.
	 */
	public static final boolean isSdWritable() {
		boolean isWriteable = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File dir = Environment.getExternalStorageDirectory();
			if (dir.canWrite()) {
				isWriteable = true;
			}
		}
		return isWriteable;
	}

	public static final boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Matches className against the fully qualified class name of each running service, so a
	 * simple name never matches. Returns false for a null context.
	 */
	public static final boolean isServiceRunning(Context context,
			String className) {
		boolean isRunning = false;
		if (context instanceof Context) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
					.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
				if (className.equals(serviceInfo.service.getClassName())) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	/**
	 * Detaches listeners, drawable callbacks, adapters and, for a WebView, the page and clients,
	 * so the view stops pointing at other objects.
	 */
	@SuppressWarnings("deprecation")
	public static final void unbindViewReferences(View v) {
		// Each reset sits in its own try because some views reject listener setters; AdapterView,
		// for example, throws on setOnClickListener. A throw then skips only that one reset.
		try {
			v.setOnClickListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		try {
			v.setOnCreateContextMenuListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		try {
			v.setOnFocusChangeListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		try {
			v.setOnKeyListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		try {
			v.setOnLongClickListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		try {
			v.setOnClickListener(null);
		} catch (Throwable whocaresaboutgarbagecollection) {
		}

		// A drawable keeps its view as callback, so clearing it breaks that link from the drawable
		// side.
		Drawable d = v.getBackground();
		if (d != null)
			d.setCallback(null);

		if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			d = iv.getDrawable();
			if (d != null)
				d.setCallback(null);
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		}

		// ExpandableListView is a ListView whose plain setAdapter throws, so it is tested first.
		// The cast picks the ExpandableListAdapter overload for the null argument.
		if (v instanceof ExpandableListView) {
			ExpandableListView elv = (ExpandableListView) v;
			elv.setAdapter((ExpandableListAdapter) null);
		} else if (v instanceof ListView) {
			ListView lv = (ListView) v;
			lv.setAdapter(null);
		}

		if (v instanceof ViewPager) {
			ViewPager vp = (ViewPager) v;
			vp.setAdapter(null);
		}

		// The WebView is stopped, hidden and stripped of its clients before destroy; after destroy
		// no further WebView calls may be made.
		if (v instanceof WebView) {
			WebView wv = (WebView) v;
			wv.stopLoading();
			wv.setVisibility(View.GONE);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.setWebViewClient(null);
			wv.setWebChromeClient(null);
			wv.clearView();
			wv.freeMemory();
			wv.destroyDrawingCache();
			wv.destroy();
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
	 * milliseconds. Text in any other layout throws ParseException.
	 */
	public static final long pubdateToTimestamp(String pubdateString)
			throws ParseException {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		final Date date = sdf.parse(pubdateString);
		return new Timestamp(date.getTime()).getTime();
	}

	/**
	 * Reads as many bytes as the asset stream reports available into one buffer and decodes them
	 * with the default charset.
	 */
	public static final String getStringFromAssets(Context context, String file)
			throws IOException {
		InputStream input_stream = context.getAssets().open(file);
		int size = input_stream.available();
		byte[] buff = new byte[size];
		input_stream.read(buff);
		input_stream.close();
		return new String(buff);
	}

	/**
	 * Downloads url into a new temp file and returns it. Returns null when offline, on any request
	 * or copy error, on a status other than 200 (after toasting the reason phrase) or when no temp
	 * file could be made.
	 */
	public static final File getContentFromUrl(Context context, String url) {
		if (!isConnected(context)) {
			return null;
		}
		// Registers plain sockets on port 80 and SSL on 443, so only http and https URLs can be
		// fetched.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// 10000 ms applies to both connecting and waiting for data, so a stalled server fails
		// after about ten seconds at each stage.
		final int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		params.setParameter(HTTP.USER_AGENT, "goNews");
		final DefaultHttpClient client = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, schemeRegistry), params);
		final HttpGet get = new HttpGet(url);
		HttpResponse res = null;
		HttpEntity entity;
		try {
			res = client.execute(get);
		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		File temp_file = null;
		// execute either returns a response or throws, and both catches return, so this check
		// passes whenever control gets here.
		if (res instanceof HttpResponse) {
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				client.getConnectionManager().shutdown();
				toast(context, res.getStatusLine().getReasonPhrase());
				return null;
			}
			entity = res.getEntity();
			try {
				InputStream stream = entity.getContent();
				temp_file = Utils.getTempFile(context);
				if (temp_file instanceof File) {
					OutputStream output_stream = new FileOutputStream(temp_file);
					// The copy closes the entity stream and the file stream itself, including when
					// it fails.
					copyInputStreamToOutputStream(stream, output_stream);
				} else {
					client.getConnectionManager().shutdown();
					return null;
				}
			} catch (IOException e) {
				client.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					client.getConnectionManager().shutdown();
					e.printStackTrace();
					return null;
				}
			}
		}
		// Every exit path shuts the connection manager down, since each call builds its own
		// client.
		client.getConnectionManager().shutdown();
		return temp_file;
	}

	/**
	 * Chooses the coarsest unit that fits: under 60 seconds gives the one_min string, under 60
	 * minutes gives minutes, under 24 hours gives hours, and anything older gives the target's
	 * date in the default format. A 90-minute gap is 5,400,000 ms, so seconds is 5400, minutes is
	 * 90 and hours is 1, giving "1 " plus hours_ago. A target in the future makes seconds
	 * negative, which also gives one_min.
	 */
	public static final String getTimeDiffString(Context context,
			long current_timestamp, long target_timestamp) {
		final int diff_days = (int) ((current_timestamp - target_timestamp) / DateUtils.DAY_IN_MILLIS);
		final int diff_hours = (int) ((current_timestamp - target_timestamp) / DateUtils.HOUR_IN_MILLIS);
		final int diff_minutes = (int) ((current_timestamp - target_timestamp) / DateUtils.MINUTE_IN_MILLIS);
		final int diff_seconds = (int) ((current_timestamp - target_timestamp) / DateUtils.SECOND_IN_MILLIS);
		String date_string = null;
		if (diff_seconds < 60) {
			date_string = context.getString(R.string.one_min);
		} else if (diff_minutes < 60) {
			date_string = diff_minutes + " " + context.getString(R.string.minutes_ago);
		} else if (diff_hours < 24) {
			date_string = diff_hours + " " + context.getString(R.string.hours_ago);
		} else {
			final DateFormat df = DateFormat.getDateInstance();
			date_string = df.format(new Date(target_timestamp));
		}
		return date_string;
	}

	/**
	 * Looks only at the active network; null means no network at all.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();

		return ((info != null) && (info.isConnected()));
	}

	/**
	 * Only an active, connected Wi-Fi network gives true; every other type, including ones this
	 * switch does not name, leaves false.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();

		if ((info != null) && (info.isConnected())) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				result = true;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				result = false;
				break;
			default:
			}
		}

		return result;
	}

	/**
	 * Only an active, connected mobile network gives true; Wi-Fi and every other type give false.
	 */
	public static boolean isMobileConnected(Context context) {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();

		if ((info != null) && (info.isConnected())) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				result = false;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				result = true;
				break;
			default:
			}
		}

		return result;
	}

	public static boolean isCharging(Context context) {
		final IntentFilter intentfilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for this sticky broadcast returns the last battery intent
		// without subscribing to later ones.
		final Intent batteryStatus = context.getApplicationContext()
				.registerReceiver(null, intentfilter);
		// A missing status extra becomes -1, which matches neither constant, so the result is
		// false; a full battery counts as charging.
		final int status = batteryStatus.getIntExtra(
				BatteryManager.EXTRA_STATUS, -1);
		return BatteryManager.BATTERY_STATUS_CHARGING == status
				|| BatteryManager.BATTERY_STATUS_FULL == status;
	}

	public static String getHost(final String url) {
		String domain = "";
		if (url == null || url.length() == 0) {
			return domain;
		}
		int doubleslash = url.indexOf("//");
		if (doubleslash == -1) {
			doubleslash = 0;
		} else {
			doubleslash += 2;
		}
		int end = url.indexOf('/', doubleslash);
		end = end >= 0 ? end : url.length();
		domain = url.substring(doubleslash, end);
		return domain;
	}

	/**
	 * Keeps the last two dot-separated labels of the host. For "x.y.z" the loop moves start past
	 * the first dot to 2 and stops when end reaches the last dot at 3, giving "y.z". A host with
	 * no dot or only one is returned whole.
	 */
	public static String getBaseDomain(final String url) {
		final String domain = getHost(url);
		int start = 0;
		int end = domain.indexOf('.');
		final int lastDotIndex = domain.lastIndexOf('.');
		while (end < lastDotIndex) {
			start = end + 1;
			end = domain.indexOf('.', start);
		}
		return (start > 0) ? domain.substring(start) : domain;
	}

	/**
	 * Joins the lines with no separator between them and logs the result at debug level under the
	 * tag "fileToLog"; read errors are only printed.
	 */
	public static void fileToLog(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fis));
			StringBuffer strBuffer = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			reader.close();
			Log.d("fileToLog", strBuffer.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty url does nothing, and if no app handles the view intent the failure is
	 * silently ignored.
	 */
	public static void startBrowser(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	/**
	 * A null context does nothing. A null subject or text is sent as an empty string, and title
	 * captions the chooser.
	 */
	public static void startShare(Context context, String subject, String text,
			String title) {
		if (context instanceof Context) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			if (subject instanceof String) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			} else {
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
			}
			if (text instanceof String) {
				intent.putExtra(Intent.EXTRA_TEXT, text);
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, "");
			}
			try {
				context.startActivity(Intent.createChooser(intent, title));
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	/**
	 * Deletes only the direct children of dir. File.delete does not remove a non-empty
	 * subdirectory, and dir itself is kept.
	 */
	public static void deleteDirectory(File dir) {
		if (dir instanceof File) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					file.delete();
				}
			}
		}
	}

	public static void copyTextToClipboard(Context context, String label,
			String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label,
				text));
	}

	/**
	 * Enqueues the download and returns at once with the path the file is expected to reach in the
	 * public directory of directoryType; the file may not exist yet. A name that cannot be guessed
	 * from the URL becomes "no_name".
	 */
	@SuppressLint("NewApi")
	public static File downloader(Context context, String url,
			String directoryType) {
		String fileName = URLUtil.guessFileName(url, null, null);
		if (TextUtils.isEmpty(fileName)) {
			fileName = "no_name";
		}
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalPublicDir(directoryType, fileName);
		downloadManager.enqueue(request);

		return new File(Environment.getExternalStoragePublicDirectory(
				directoryType).getPath()
				+ "/" + fileName);
	}

	/**
	 * Returns a lowercase extension for the first recognised format, or an empty string for a null
	 * file, an unknown header or a read error.
	 */
	public static String guessExtensionFromMagicNumber(Context context, File file) {
		String result = "";
		if (!(file instanceof File)) {
			return result;
		}
		// leading bytes of each format, left-aligned in a long; twoByteMask and threeByteMask keep
		// the first two or three bytes of the file
		long twoByteMask = 0xffff000000000000l;
		long threeByteMask = 0xffffff0000000000l;
		long jpgMagic = 0xffd8000000000000l;
		long pngMagic = 0x89504e470d0a1a0al;
		long gifMagic = 0x4749460000000000l;
		long tiffLittleEndianMagic = 0x4949000000000000l;
		long tiffBigEndianMagic = 0x4d4d000000000000l;
		long BMPMagic = 0x424d000000000000l;
		long PICTMagic = 0x5049430000000000l;
		long mp3Magic = 0xfffb000000000000l;

		try {
			FileInputStream inputStream = new FileInputStream(file);
			byte[] array = new byte[10];
			// A file shorter than ten bytes leaves the rest of the array as zeros, which can match
			// none of the full-width patterns.
			inputStream.read(array, 0, 10);
			if (inputStream instanceof FileInputStream) {
				inputStream.close();
			}
			if (array.length < 10) {
				return result;
			}
			// Packs the first eight bytes big-endian, so byte 0 is the top byte. Sign extension of
			// array[0] is pushed out by the 56-bit shift, so no mask is needed there. A file
			// starting 0xFF 0xD8 gives a top 16 bits of 0xFFD8, which passes the jpg test.
			long magic = ((long) array[0] << 56) | ((array[1] & 0xffL) << 48)
					| ((array[2] & 0xffL) << 40) | ((array[3] & 0xffL) << 32)
					| ((array[4] & 0xffL) << 24) | ((array[5] & 0xffL) << 16)
					| ((array[6] & 0xffL) << 8) | ((array[7] & 0xffL) << 0);
			// Each test compares only the leading bytes a format fixes, and all of their bits. The
			// tests run in this order and the first match wins.
			if ((magic & twoByteMask) == jpgMagic) {
				return "jpg";
			}
			if (magic == pngMagic) {
				return "png";
			}
			if ((magic & threeByteMask) == gifMagic) {
				return "gif";
			}
			if ((magic & twoByteMask) == tiffLittleEndianMagic
					|| (magic & twoByteMask) == tiffBigEndianMagic) {
				return "tiff";
			}
			if ((magic & twoByteMask) == BMPMagic) {
				return "bmp";
			}
			if ((magic & threeByteMask) == PICTMagic) {
				return "pict";
			}
			if ((magic & twoByteMask) == mp3Magic) {
				return "mp3";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Shows nothing for a null context or an empty message.
	 */
	public static void toast(Context context, String message) {
		if (context instanceof Context && !TextUtils.isEmpty(message)) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps only the low byte and writes it as two uppercase hex digits: 300 & 0xff is 44, giving
	 * "2C", and 5 gives "05".
	 */
	public static String toBrowserHexValue(int number) {
		StringBuilder builder = new StringBuilder(
				Integer.toHexString(number & 0xff));
		while (builder.length() < 2) {
			builder.insert(0, "0");
		}
		return builder.toString().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Builds a CSS-style colour, so (255, 128, 0) gives "#FF8000"; each channel is reduced to its
	 * low byte.
	 */
	public static String toHex(int r, int g, int b) {
		return "#" + toBrowserHexValue(r) + toBrowserHexValue(g)
				+ toBrowserHexValue(b);
	}

	/**
	 * Strips, from both ends, every char up to ' ' (which includes control chars) as well as
	 * ideographic spaces, and returns the original string when nothing was removed. Null or empty
	 * input gives an empty string.
	 */
	public static String trimDoubleByteSpace(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		char[] val = string.toCharArray();
		int len = val.length;
		int st = 0;

		// 12288 is the ideographic (full-width) space U+3000
		while ((st < len)
				&& (val[st] <= ' ' || (val[st] == 12288))) {
			st++;
		}
		// The st < len guard stops this loop when the whole string was blank, which then yields an
		// empty substring.
		while ((st < len)
				&& (val[len - 1] <= ' ' || (val[len - 1] == 12288))) {
			len--;
		}
		return ((st > 0) || (len < val.length)) ? string.substring(st, len)
				: string;
	}

	/**
	 * String.trim leaves leading and trailing ideographic spaces in place, so trimDoubleByteSpace
	 * runs afterwards to strip them.
	 */
	public static String trim(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		return trimDoubleByteSpace(string.trim());
	}

}
