package net.soltedex.readable;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages are never reused: getItemPosition always reports POSITION_NONE, so any data change
 * rebuilds every live page, and saveState keeps nothing across recreation.
 */
public class ArticleViewPagerAdapter extends PagerAdapter implements View.OnCreateContextMenuListener {

    /**
     * Used to build views, start activities and read resources; close sets it to null, after which
     * no page may be created and no menu message handled.
     */
    private Context mContext;
    /**
     * Viewport scale string chosen from the font-size setting and written into the header's
     * initial and minimum scale.
     */
    private String mScale;
    private Theme mTheme;
    /**
     * Single cursor shared by every page; whichever page last read a row leaves it there, so each
     * reader moves it to its own position first.
     */
    private Cursor mCursor;
    /**
     * Receives every touch on every page; it must be set through setReadableGestureDetector before
     * a page is touched, since the touch listener calls it without a check.
     */
    private ReadableGestureDetector mGestureDetector;
    /**
     * HTML from the opening html tag through the opening wrapper div, built once in the
     * constructor; mFooter closes the wrapper div, body and html again.
     */
    private String mHeader;
    /**
     * WebView of the page ViewPager last made primary; the Handler compares each menu message's
     * WebView against it.
     */
    private ArticleWebView mCurrentWebview;
    /**
     * Progress bar of the primary page; progress reports from every page's WebView are shown on
     * this one bar.
     */
    private ProgressBar mCurrentProgressBar;
    private static final String mFooter = "</div></body></html>";
    /**
     * Names the file looked up in the app cache directory for an enclosure image, derived from the
     * image URL.
     */
    private Md5FileNameGenerator mFileNameGenerator;
    /**
     * Created by startHandler in the constructor; receives the messages that
     * WebView.requestFocusNodeHref fills in for the context menu.
     */
    private Handler mHandler;
    /**
     * Message code shared by the context-menu listeners and handleMessage; handleMessage ignores
     * any other code.
     */
    private static final int FOCUS_NODE_HREF = 102;
    private String mSubscriptionTitle;

    /**
     * Matches a whole img tag and captures its src value in group 1, e.g. <img class="x"
     * src='a.jpg'> gives a.jpg; either quote style is accepted, but an unquoted src does not
     * match.
     */
    private final Pattern imagePattern = Pattern.compile(
            "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.DOTALL);

    /**
     * Matches an iframe whose id is youtube-<videoId> and captures the part after the hyphen.
     */
    private final Pattern youtubeIdPattern = Pattern.compile(
            "<iframe[^>]+id\\s*=\\s*['\"]youtube\\-([^'\"]+)['\"][^>]*>");

    private final Pattern youtubeEmbedIframePattern = Pattern.compile(
            "<iframe[^>]+src\\s*=\\s*['\"][^>]+youtube\\.com/embed/([^\\?\"]+)[^>]*></iframe>");

    /**
     * Same shape for youtube-nocookie.com; the plain embed pattern needs the literal text
     * youtube.com, so it does not match these hosts.
     */
    private final Pattern youtubeNocookieEmbedIframePattern = Pattern.compile(
            "<iframe[^>]+src\\s*=\\s*['\"][^>]+youtube-nocookie\\.com/embed/([^\\?\"]+)[^>]*></iframe>");

    /**
     * Builds all per-adapter state up front. startHandler runs first so mHandler exists before any
     * page can post to it. extras is read without a check, so it must be non-null.
     */
    ArticleViewPagerAdapter(Context context, Cursor cursor, Bundle extras) {

        startHandler();

        mCursor = cursor;

        mContext = context;

        // Theme colors read here are baked into mHeader, so a theme change only shows in a newly
        // constructed adapter.
        mTheme = new Theme();
        mTheme.parse(mContext);

        // Font size maps to viewport scale: small gives 0.8, large 1.2, and any other value 1.0.
        if (Theme.getFontSize(mContext) == Theme.FONT_SIZE_SMALL) {
            mScale = "0.8";
        } else if (Theme.getFontSize(mContext) == Theme.FONT_SIZE_LARGE) {
            mScale = "1.2";
        } else {
            mScale = "1.0";
        }

        mFileNameGenerator = new Md5FileNameGenerator();

        mSubscriptionTitle = extras.getString("subscriptionTitle");

        // Most rules carry !important so that inline colors, backgrounds, fonts and sizes inside
        // feed markup yield to the theme. Images, iframes, figures, canvas and video are capped at
        // 98% width so they stay inside the 90% body.
        StringBuffer html_header = new StringBuffer();
        html_header.append("<html>");
        html_header.append("<head>");
        html_header.append("<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">");
        // initial-scale and minimum-scale both take mScale, so the reader can zoom in up to 3.0
        // but never out below the font-size scale.
        html_header.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=" + mScale + ", minimum-scale=" + mScale + ", maximum-scale=3.0\" />");
        html_header.append("<style type=\"text/css\">");
        html_header.append("<!-- ");
        html_header.append("html {background-color: " + mTheme.getWindowBackgroundRgbColor() + "; color: " + mTheme.getTextPrimaryRgbColor() + ";}");
        html_header.append("body {width: 90%; overflow-x: hidden; font-size: medium; padding: 10px;}");
        html_header.append("h2.title {margin-bottom: 5px; padding: 0px;}");
        html_header.append("a:link {font-weight: bold; color: " + mTheme.getTextPrimaryRgbColor() + ";}");
        html_header.append("a:visited {font-weight: bold; color: " + mTheme.getTextPrimaryRgbColor() + ";} ");
        html_header.append("span {background-color: transparent !important; color: " + mTheme.getTextPrimaryRgbColor() + " !important;}");
        html_header.append("font {size: 100% !important; font-size: 100% !important; color: " + mTheme.getTextPrimaryRgbColor() + " !important;}");
        html_header.append("div {width: 98% !important; height: auto !important; background-color: transparent !important; color: " + mTheme.getTextPrimaryRgbColor() + " !important; margin: 0px !important; padding 0px !important; border: none !important;}");
        html_header.append("img.favicon {display: inline; width: 20px; height: 20px; margin: 0 5px 0 0;}");
        html_header.append("blockquote {padding: 0px !important; margin: 0px !important;}");
        html_header.append("pre {overflow: auto !important; white-space: pre-wrap !important; word-wrap: break-word !important;}");
        html_header.append("div.info {font-size: small !important; color: " + mTheme.getTextSecondaryRgbColor() + " !important;}");
        html_header.append("div.content {margin-top: 30px !important;}");
        html_header.append("div.youtube {position: relative;}");
        html_header.append("div.youtube-icon {position: \t; display: block; background-image: url(http://www.google.com/s2/favicons?domain=www.youtube.com); height: 13px; width: 18px; top: 5px; left: 5px; z-index: 2;}");
        html_header.append("img {max-width: 98% !important; height: auto !important; float: left !important; display: block !important; margin: 0 15px 5px 0 !important;}");
        html_header.append("canvas, video {display: inline-block !important; max-width: 98% !important;}");
        html_header.append("iframe {max-width: 98% !important; height: auto !important; display: block !important;}");
        html_header.append("figure {max-width: 98% !important; height: auto !important; display: block !important; padding: 0px !important; margin: 0px !important;}");
        html_header.append(" -->");
        html_header.append("</style>");
        html_header.append("<title>__Readable__</title>");
        html_header.append("</head>");
        html_header.append("<body>");
        // The wrapper div opened here is closed only by mFooter, so generateHtml must append
        // mFooter last.
        html_header.append("<div id=\"wrapper\">");

        mHeader = html_header.toString();
    }

    /**
     * Drops the Context and the primary page's views. instantiateItem, generateHtml and the
     * Handler all use mContext, so none of them may run after this.
     */
    public void close() {
        mContext = null;
        mCurrentWebview = null;
        mCurrentProgressBar = null;
    }

    /**
     * Unbinds the page's WebView and progress bar before removing the FrameLayout that
     * instantiateItem returned as the page key.
     */
    @Override
    public void destroyItem(View collection, int position, Object object) {

        FrameLayout frameLayout = (FrameLayout) object;

        WebView webview = (WebView) frameLayout.findViewById(R.id.article_view_pager_webview);
        ProgressBar progressBar = (ProgressBar) frameLayout.findViewById(R.id.article_view_pager_progressbar);

        // The instanceof tests double as null checks, since findViewById returns null when a child
        // is missing.
        if (progressBar instanceof ProgressBar) {
            Utils.unbindViewReferences(progressBar);
        }

        if (webview instanceof WebView) {
            Utils.unbindViewReferences(webview);
        }

        ((ViewPager) collection).removeView(frameLayout);
    }

    @Override
    public void finishUpdate(View container) {

    }

    /**
     * POSITION_NONE makes ViewPager destroy and re-instantiate every live page after
     * notifyDataSetChanged; swapCursor relies on this to show the new rows.
     */
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // A null cursor gives zero pages, so the pager can exist before swapCursor supplies data.
        return (mCursor instanceof Cursor)? mCursor.getCount(): 0;
    }

    /**
     * Builds one page. It configures a WebView, attaches touch, navigation, progress and menu
     * handlers, and loads the HTML from generateHtml. A 6-pixel progress bar is stacked over it in
     * a FrameLayout that also serves as the page key.
     */
    @Override
    public Object instantiateItem(View container, final int position) {

        // Moves the shared cursor to this page's row before anything reads it.
        mCursor.moveToPosition(position);

        ArticleWebView webview = new ArticleWebView(mContext);

        // The id lets destroyItem and setPrimaryItem find this WebView inside the page's
        // FrameLayout.
        webview.setId(R.id.article_view_pager_webview);

        WebSettings webview_settings = webview.getSettings();

        webview_settings.setLoadsImagesAutomatically(true);
        // The page holds the feed's own summary HTML, and its own markup needs no script: none runs.
        webview_settings.setJavaScriptEnabled(false);
        // Overview mode opens the page zoomed out to fit its content width.
        webview_settings.setLoadWithOverviewMode(true);
        webview_settings.setDomStorageEnabled(true);
        webview_settings.setAppCacheEnabled(true);
        webview_settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webview_settings.setAllowFileAccessFromFileURLs(false);
            webview_settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Application cache limit: 1024 * 1024 * 8 = 8,388,608 bytes.
        webview_settings.setAppCacheMaxSize(1024 * 1024 * 8);
        webview_settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when expired and uses the network
        // only on a miss.
        webview_settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Built-in zoom is switched on, then reflection sets the settings object's private
        // mBuiltInZoomControls field to false. If that field is absent or any reflective step
        // throws, the public setter turns built-in zoom off instead.
        webview_settings.setSupportZoom(true);
        webview_settings.setBuiltInZoomControls(true);
        Field mBuiltInZoomControls;
        try {
            mBuiltInZoomControls = webview_settings.getClass().getDeclaredField("mBuiltInZoomControls");
            mBuiltInZoomControls.setAccessible(true);
            mBuiltInZoomControls.set(webview_settings, false);
        } catch (Exception e) {
            e.printStackTrace();
            webview_settings.setBuiltInZoomControls(false);
        }

        // Every touch goes to the shared gesture detector first; when it returns true the event is
        // consumed and the WebView never sees it.
        webview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // The WebView background matches the themed page background, so no other color shows
        // around or before the content.
        webview.setBackgroundColor(mTheme.getWindowBackgroundColor());

        webview.setOnCreateContextMenuListener(this);

        webview.setVerticalScrollbarOverlay(true);
        webview.setFocusableInTouchMode(true);
        webview.setFocusable(true);

        // Returning false leaves the long press unconsumed, so the view goes on to show the
        // context menu built by onCreateContextMenu.
        webview.setLongClickable(true);
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return false;
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            // When the page requests YouTube's get_video_info resource, its video_id parameter is
            // handed to an external activity through a vnd.youtube: URI and loading stops. If no
            // activity accepts it, the exception is only logged.
            @Override
            public void onLoadResource(WebView webview, String url) {

                if (url.startsWith("http://www.youtube.com/get_video_info")) {

                    Uri videoInfoUri = Uri.parse(url);

                    String videoId = videoInfoUri.getQueryParameter("video_id");

                    final Intent playVideo = new Intent(Intent.ACTION_VIEW);
                    playVideo.setData(Uri.parse("vnd.youtube:" + videoId));

                    try {
                        mContext.startActivity(playVideo);
                        webview.stopLoading();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    webview.stopLoading();
                }

                super.onLoadResource(webview, url);
            }

            // Decides for each tapped URL whether another app takes it. It returns true once an
            // intent was started, so the WebView stays on the article. It returns false when no
            // branch matched or no activity accepted the intent, and the WebView then navigates
            // itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {

                // Other pages may have moved the shared cursor since this page was built, so it is
                // moved back to this page's row.
                mCursor.moveToPosition(position);

                boolean action_view = true;

                WebBackForwardList web_back_forward_list = webview.copyBackForwardList();

                // Only while the WebView is still on its first history entry, the article itself:
                // the article HTML is written to the cache file whose path instantiateItem used as
                // base and history URL. The background also turns white for the page about to
                // load.
                if (web_back_forward_list.getCurrentIndex() == 0 && mCursor instanceof Cursor && ! mCursor.isClosed()) {

                    String id = mCursor.getString(mCursor.getColumnIndex("id"));

                    File file = new File(mContext.getCacheDir(), Utils.md5(id));

                    saveFile(generateHtml(position), file);
                    webview.setBackgroundColor(Color.WHITE);
                }

                // Branches are tried in order, so host checks win over extensions: a youtube.com
                // link ending in .mp4 opens as a YouTube link, not as video/mp4.
                if (url.startsWith("http://www.youtube.com/") || url.startsWith("https://www.youtube.com/")) {

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        mContext.startActivity(intent);
                        webview.stopLoading();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.startsWith("http://youtu.be/") || url.startsWith("https://youtu.be/")) {

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        mContext.startActivity(intent);
                        webview.stopLoading();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.startsWith("market://")) {

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".mp3") || url.endsWith(".MP3")) {
                    // Extension tests compare the end of the whole URL in all-lower or all-upper
                    // case only. a.mp3 and a.MP3 open as audio/mpeg. a.Mp3 and a.mp3?dl=1 match no
                    // branch and load in the WebView.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/mpeg");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".m4a") || url.endsWith(".M4A")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/x-m4a");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".mp4") || url.endsWith(".MP4")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".m4v") || url.endsWith(".M4V")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/x-m4v");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".mov") || url.endsWith(".MOV")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/quicktime");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {

                    // When no app handles application/pdf, the URL is appended to the Google Docs
                    // viewer address and opened as a web page; action_view stays true on both
                    // paths.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }

                } else if (url.endsWith(".epub") || url.endsWith(".EPUB")) {

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/epub+zip");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        action_view = false;
                    }

                } else {
                    // Any other URL, including ordinary web links, is left to the WebView.
                    action_view = false;
                }

                return action_view;
            }
        });

        // Whichever page reports progress, the value goes to the primary page's bar; the bar hides
        // at 100 and shows for any other value.
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webview, int progress) {

                if (mCurrentProgressBar instanceof ProgressBar) {
                    mCurrentProgressBar.setProgress(progress);

                    if (progress == 100) {
                        mCurrentProgressBar.setVisibility(View.GONE);
                    } else {
                        mCurrentProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Horizontal bar with range 0 to 100 to match WebChromeClient progress values; it stays
        // hidden until a progress report below 100 arrives.
        ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(R.id.article_view_pager_progressbar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        progressBar.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        String html = generateHtml(position);

        String id = mCursor.getString(mCursor.getColumnIndex("id"));

        // The cache file is named by the MD5 of the row id, the same name shouldOverrideUrlLoading
        // writes the article HTML to.
        File file = new File(mContext.getCacheDir(), Utils.md5(id));

        webview.loadDataWithBaseURL("file://" + file.getPath(), html, "text/html", "utf-8", "file://" + file.getPath());

        frameLayout.addView(webview,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so FrameLayout draws the 6-pixel bar over the page's top edge.
        frameLayout.addView(progressBar,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 6));

        ((ViewPager) container).addView(frameLayout, 0);

        // This FrameLayout is the key that destroyItem, setPrimaryItem and isViewFromObject cast
        // back.
        return frameLayout;
    }

    /**
     * Records the shown page's WebView and progress bar, which the Handler and the progress
     * callback use. It also calls the page's applyAfterMoveFix each time the page becomes primary.
     */
    @Override
    public void setPrimaryItem(View container, int position, Object object) {

        FrameLayout frameLayout = (FrameLayout) object;

        // The instanceof test rejects a null object before the lookups.
        if (frameLayout instanceof FrameLayout) {

            mCurrentWebview = null;
            mCurrentWebview = (ArticleWebView) frameLayout.findViewById(R.id.article_view_pager_webview);
            mCurrentWebview.applyAfterMoveFix();

            mCurrentProgressBar = null;
            mCurrentProgressBar = (ProgressBar) frameLayout.findViewById(R.id.article_view_pager_progressbar);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        FrameLayout frameLayout = (FrameLayout) object;

        // Identity comparison works because instantiateItem returns the same FrameLayout it adds
        // to the pager.
        return view == frameLayout;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * Nothing is saved and restoreState ignores its input, so pages are rebuilt from the cursor
     * after recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

    /**
     * Null before the first setPrimaryItem call and after close.
     */
    public WebView getCurrentWebview() {
        return mCurrentWebview;
    }

    public ProgressBar getCurrentProgress_bar() {
        return mCurrentProgressBar;
    }

    /**
     * Save body to file
     * @param body
     * @param fileDst
     */
    public void saveFile(String body, File fileDst) {

        // Replaces fileDst with the bytes of body. Any existing file is deleted first, and the new
        // one is marked for deletion when the VM exits. Bytes come from the platform default
        // charset, which is UTF-8 on Android. Failures are printed and swallowed, so the caller
        // cannot tell whether the file was written.
        FileOutputStream fos;
        InputStream is = null;

        try {

            if (fileDst.exists()) {
                fileDst.delete();
            }

            fileDst.createNewFile();
            fileDst.deleteOnExit();

            fos = new FileOutputStream(fileDst);

            is = new ByteArrayInputStream(body.getBytes());

            Utils.copyInputStreamToOutputStream(is, fos);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds a complete HTML document for the row at position, or returns null when the cursor is
     * null or closed. Title and link are escaped, but the summary stays raw markup. The summary is
     * rewritten in four regex passes before the theme header and footer wrap it.
     */
    public String generateHtml(int position) {

        if (mCursor instanceof Cursor && ! mCursor.isClosed()) {

            mCursor.moveToPosition(position);

            // title

            String title = mCursor.getString(mCursor.getColumnIndex("title"));
            // An empty or null title is replaced by the no_title string.
            if (TextUtils.isEmpty(title)) {
                title = mContext.getString(R.string.no_title);
            }

            // An empty href falls back to the subscription's own URL, so the title still links
            // somewhere.
            String url = mCursor.getString(mCursor.getColumnIndex("href"));
            if (TextUtils.isEmpty(url)) {
                url = mCursor.getString(mCursor.getColumnIndex("original_subscription_url"));
            }
            // The feed's title and link are text: escaped, so markup in them is shown, not run.
            String titleHeading = new StringBuilder().append("<h2 class=\"title\"><a href=\"").append(TextUtils.htmlEncode(url)).append("\">").append(TextUtils.htmlEncode(title)).append("</a></h2>").toString();

            // date

            long published = Long.parseLong(new StringBuilder().append(mCursor.getString(mCursor.getColumnIndex("timestamp_usec"))).toString());

            // The timestamp column is parsed as a long and compared with System.currentTimeMillis,
            // so the code treats it as milliseconds since the epoch.
            long currentDate = System.currentTimeMillis();

            int days = (int) ((currentDate - published) / DateUtils.DAY_IN_MILLIS);
            int hours = (int) ((currentDate - published) / DateUtils.HOUR_IN_MILLIS);
            int minutes = (int) ((currentDate - published) / DateUtils.MINUTE_IN_MILLIS);
            int seconds = (int) ((currentDate - published) / DateUtils.SECOND_IN_MILLIS);

            String date;

            // Relative date buckets, e.g. 90 minutes ago: seconds 5400 and minutes 90 fail the
            // first two tests, and hours 1 is under 24, giving "1" plus the hours_ago string.
            // Anything under 60 seconds gives one_min, including future timestamps whose
            // differences are negative. 24 hours or more gives a date in the default locale
            // format.
            if (seconds < 60) {
                date = mContext.getString(R.string.one_min);
            } else if (minutes < 60) {
                date = new StringBuilder().append(String.valueOf(minutes)).append(mContext.getString(R.string.minutes_ago)).toString();
            } else if (hours < 24) {
                date = new StringBuilder().append(String.valueOf(hours)).append(mContext.getString(R.string.hours_ago)).toString();
            } else {
                DateFormat dateFormat = DateFormat.getDateInstance();
                date = dateFormat.format(new Date(Long.parseLong(new StringBuilder().append(mCursor.getString(mCursor.getColumnIndex("timestamp_usec"))).toString())));
            }

            // summary content

            String summaryContent = mCursor.getString(mCursor.getColumnIndex("summary_content"));

            // Shown in the info line after escaping.
            String subscriptionTitle = mCursor.getString(mCursor.getColumnIndex("original_subscription_title"));

            // stringBuffer holds one replacement at a time; stringBufferRet collects each pass's
            // output and is cleared before the next pass reuses it.
            StringBuffer stringBuffer = new StringBuffer();
            StringBuffer stringBufferRet = new StringBuffer();
            Matcher matcher;

            // Images

            matcher = imagePattern.matcher(summaryContent);

            while (matcher.find()) {

                File cacheFile = DiscCacheUtil.findInCache(matcher.group(1), ImageLoader.getInstance().getDiscCache());

                if (cacheFile instanceof File) {
                    stringBuffer.setLength(0);
                    stringBuffer.append("<img src=\"file://");
                    stringBuffer.append(cacheFile.getPath());
                    stringBuffer.append("\">");
                    matcher.appendReplacement(stringBufferRet, stringBuffer.toString());
                }
            }

            // appendTail adds everything after the last replacement, or the whole input when
            // nothing matched, and the result becomes the next pass's input.
            matcher.appendTail(stringBufferRet);
            summaryContent = stringBufferRet.toString();
            stringBufferRet.setLength(0);

            // Youtube videos

            matcher = youtubeIdPattern.matcher(summaryContent);

            // Each YouTube iframe becomes a link to the watch page wrapping the video's hqdefault
            // thumbnail. A tap on that link reaches the youtube.com branch of
            // shouldOverrideUrlLoading and opens in another app.
            while (matcher.find()) {

                stringBuffer.setLength(0);
                stringBuffer.append("<a href=\"http://www.youtube.com/watch?v=");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("\">");
                stringBuffer.append("<img src=\"http://i.ytimg.com/vi/");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("/hqdefault.jpg\"></a>");
                matcher.appendReplacement(stringBufferRet, stringBuffer.toString());
            }

            matcher.appendTail(stringBufferRet);
            summaryContent = stringBufferRet.toString();
            stringBufferRet.setLength(0);

            // Embed iframes that the id pass left in place are converted the same way.
            matcher = youtubeEmbedIframePattern.matcher(summaryContent);

            while (matcher.find()) {

                stringBuffer.setLength(0);
                stringBuffer.append("<a href=\"http://www.youtube.com/watch?v=");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("\">");
                stringBuffer.append("<img src=\"http://i.ytimg.com/vi/");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("/hqdefault.jpg\"></a>");
                matcher.appendReplacement(stringBufferRet, stringBuffer.toString());
            }

            matcher.appendTail(stringBufferRet);
            summaryContent = stringBufferRet.toString();
            stringBufferRet.setLength(0);

            // Last pass; its output is the final summary content, so its buffer is not cleared.
            matcher = youtubeNocookieEmbedIframePattern.matcher(summaryContent);

            while (matcher.find()) {

                stringBuffer.setLength(0);
                stringBuffer.append("<a href=\"http://www.youtube.com/watch?v=");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("\">");
                stringBuffer.append("<img src=\"http://i.ytimg.com/vi/");
                stringBuffer.append(matcher.group(1));
                stringBuffer.append("/hqdefault.jpg\"></a>");
                matcher.appendReplacement(stringBufferRet, stringBuffer.toString());
            }

            matcher.appendTail(stringBufferRet);
            summaryContent = stringBufferRet.toString();

            // Stays empty unless the enclosure image differs from the content image, so an image
            // already in the summary is not shown twice.
            String enclosureImage = "";

            String enclosureImageHref = mCursor.getString(mCursor.getColumnIndex("enclosure_image_href"));
            String contentImageHref = mCursor.getString(mCursor.getColumnIndex("content_image_href"));

            if (!enclosureImageHref.equals(contentImageHref)) {

                File cacheFile = new File(mContext.getCacheDir(), mFileNameGenerator.generate(enclosureImageHref));

                stringBuffer.setLength(0);
                stringBuffer.append("<br/><img src=\"");
                if (cacheFile.exists()) {
                    stringBuffer.append("file://");
                    stringBuffer.append(cacheFile.getPath());
                } else {
                    stringBuffer.append(TextUtils.htmlEncode(enclosureImageHref));
                }
                stringBuffer.append("\"/>");

                enclosureImage = stringBuffer.toString();
            }

            // Final order: header, linked title, info line with subscription title and date,
            // summary content, optional enclosure image, footer.
            StringBuffer html = new StringBuffer();
            html.append(mHeader);
            html.append(titleHeading);
            html.append("<div class=\"info\">");
            html.append(TextUtils.htmlEncode(subscriptionTitle));
            html.append(" - ");
            html.append(date);
            html.append("</div>");
            html.append(new StringBuilder().append("<div class=\"content\">").append(summaryContent).append("</div>").toString());
            html.append(enclosureImage);
            html.append(mFooter);

            return html.toString();
        }

        return null;
    }

    /**
     * Installs a different non-null cursor and returns the previous one, which this adapter no
     * longer uses. A null or identical cursor changes nothing and returns null.
     * notifyDataSetChanged then rebuilds every page because getItemPosition returns POSITION_NONE.
     */
    public Cursor swapCursor(Cursor cursor) {

        Cursor ret = null;

        if (cursor instanceof Cursor && mCursor != cursor) {
            ret = mCursor;
            mCursor = cursor;
            notifyDataSetChanged();
        }

        return ret;
    }

    /**
     * Must be called before any page is touched, since the touch listener calls the detector
     * without a null check.
     */
    public void setReadableGestureDetector(ReadableGestureDetector readableGestureDetector) {
        mGestureDetector = readableGestureDetector;
    }

    /**
     * Builds menu items from the WebView's hit test: an image, an image inside a link, or a plain
     * link; other hit types get no items. Each item only posts a FOCUS_NODE_HREF message, with its
     * item id in arg1 and the WebView in a map, through requestFocusNodeHref. That call fills url,
     * title and src into the message's data before it reaches mHandler.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final View view, ContextMenu.ContextMenuInfo menuInfo) {

        final WebView webview = (WebView) view;

        WebView.HitTestResult result = webview.getHitTestResult();

        switch(result.getType()) {

            case WebView.HitTestResult.IMAGE_TYPE: {

                final String src = result.getExtra();

                if (! TextUtils.isEmpty(src)) {
                    // The header shows the image URL when the hit test supplies one.
                    menu.setHeaderTitle(src);
                }

                MenuItem viewImage = menu.add(0, R.id.article_view_pager_context_menu_view_image, 0, R.string.menu_view_image);

                viewImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        // The WebView travels in the message so handleMessage can check that it is
                        // still the primary page.
                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem saveImage = menu.add(0, R.id.article_view_pager_context_menu_save_image, 0, R.string.menu_save_image);

                saveImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                if (! src.startsWith("file://")) {

                    MenuItem copyImageUrl = menu.add(0, R.id.article_view_pager_context_menu_copy_image_url, 0, R.string.menu_copy_image_url);

                    copyImageUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Map<String, WebView> map = new HashMap<String, WebView>();
                            map.put("webview", webview);

                            Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                            webview.requestFocusNodeHref(msg);

                            return true;
                        }
                    });

                    MenuItem shareImageUrl = menu.add(0, R.id.article_view_pager_context_menu_share_image_url, 0, R.string.menu_share_image_url);

                    shareImageUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Map<String, WebView> map = new HashMap<String, WebView>();
                            map.put("webview", webview);

                            Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                            webview.requestFocusNodeHref(msg);

                            return true;
                        }
                    });
                }
            }

            break;

            // Image inside a link: both link actions and image actions are offered, and the image
            // URL actions again appear only for non-file sources.
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {

                // <a><img></a>

                final String src = result.getExtra();

                if (! TextUtils.isEmpty(src)) {
                    menu.setHeaderTitle(src);
                }

                MenuItem openInBrowser = menu.add(0, R.id.article_view_pager_context_menu_open_in_browser, 0, R.string.menu_open_in_browser);

                openInBrowser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem shareUrl = menu.add(0, R.id.article_view_pager_context_menu_share_link_url, 0, R.string.menu_share_link_url);

                shareUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem copyUrl = menu.add(0, R.id.article_view_pager_context_menu_copy_link_url, 0, R.string.menu_copy_link_url);

                copyUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem viewImage = menu.add(0, R.id.article_view_pager_context_menu_view_image, 0, R.string.menu_view_image);

                viewImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem saveImage = menu.add(0, R.id.article_view_pager_context_menu_save_image, 0, R.string.menu_save_image);

                saveImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                if (! src.startsWith("file://")) {

                    MenuItem shareImageUrl = menu.add(0, R.id.article_view_pager_context_menu_share_image_url, 0, R.string.menu_share_image_url);

                    shareImageUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Map<String, WebView> map = new HashMap<String, WebView>();
                            map.put("webview", webview);

                            Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                            webview.requestFocusNodeHref(msg);

                            return true;
                        }
                    });

                    MenuItem copyImageUrl = menu.add(0, R.id.article_view_pager_context_menu_copy_image_url, 0, R.string.menu_copy_image_url);

                    copyImageUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Map<String, WebView> map = new HashMap<String, WebView>();
                            map.put("webview", webview);

                            Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                            webview.requestFocusNodeHref(msg);

                            return true;
                        }
                    });
                }

            }

            break;

            // Plain link: open in browser, share URL, copy URL and copy the link title.
            case WebView.HitTestResult.SRC_ANCHOR_TYPE: {

                final String src = result.getExtra();

                if (! TextUtils.isEmpty(src)) {
                    menu.setHeaderTitle(src);
                }

                MenuItem openInBrowser = menu.add(0, R.id.article_view_pager_context_menu_open_in_browser, 0, R.string.menu_open_in_browser);

                openInBrowser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem shareUrl = menu.add(0, R.id.article_view_pager_context_menu_share_link_url, 0, R.string.menu_share_link_url);

                shareUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem copyUrl = menu.add(0, R.id.article_view_pager_context_menu_copy_link_url, 0, R.string.menu_copy_link_url);

                copyUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });

                MenuItem copyTitle = menu.add(0, R.id.article_view_pager_context_menu_copy_link_title, 0, R.string.menu_copy_link_title);

                copyTitle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Map<String, WebView> map = new HashMap<String, WebView>();
                        map.put("webview", webview);

                        Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, item.getItemId(), 0, map);
                        webview.requestFocusNodeHref(msg);

                        return true;
                    }
                });
            }

            break;
        }
    }

    /**
     * Creates the Handler that carries out context-menu actions once requestFocusNodeHref has
     * filled in the focused node's url, title and src. new Handler() binds to the calling thread's
     * Looper, so the adapter must be constructed on a thread that has one, such as the main
     * thread.
     */
    private void startHandler() {

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case FOCUS_NODE_HREF:

                        // These keys are filled by WebView.requestFocusNodeHref; any of them can
                        // be missing, and each action below checks its value with isEmpty.
                        final String url = (String) msg.getData().get("url");
                        final String title = (String) msg.getData().get("title");
                        final String src = (String) msg.getData().get("src");

                        @SuppressWarnings("unchecked")
                        final WebView webview = ((HashMap<String, WebView>) msg.obj).get("webview");

                        // Actions run only when the message came from the page that is still
                        // primary; a menu choice made on a page that has since scrolled away does
                        // nothing.
                        if (mCurrentWebview == webview) {

                            String extension;

                            // arg1 holds the menu item id set by the listener, and it picks the
                            // action.
                            switch(msg.arg1) {

                                case R.id.article_view_pager_context_menu_open_in_browser: {

                                    // Opens the link through Utils.startBrowser when the focused
                                    // node has a URL.
                                    if (! TextUtils.isEmpty(url)) {
                                        Utils.startBrowser(mContext, url);
                                    }
                                }

                                break;

                                case R.id.article_view_pager_context_menu_view_image: {

                                    if (!TextUtils.isEmpty(src)) {

                                        if (src.startsWith("file://")) {

                                            extension = Utils.guessExtensionFromMagicNumber(mContext, new File(src.substring(7)));

                                            File tmp = new File(mContext.getExternalCacheDir() + "/tmp." + extension);
                                            tmp.deleteOnExit();

                                            Utils.copyFile(new File(src.substring(7)), tmp);

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setDataAndType(Uri.parse("file://" + mContext.getExternalCacheDir() + "/tmp." + extension), "image/*");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            try {
                                                mContext.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        } else if (src.startsWith("http://") || src.startsWith("https://")) {

                                            // Remote images are passed to the viewer by URL
                                            // without downloading.
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setDataAndType(Uri.parse(src), "image/*");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            try {
                                                mContext.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                break;

                                case R.id.article_view_pager_context_menu_save_image: {

                                    if (! TextUtils.isEmpty(src)) {

                                        if (src.startsWith("file://")) {

                                            File dst = null;
                                            File file = new File(src.substring(7));

                                            // The copy goes to the public Downloads directory
                                            // under the cache file's name, plus .<extension> when
                                            // one could be guessed, and a toast shows the
                                            // resulting path.
                                            if (! TextUtils.isEmpty(file.getName())) {

                                                extension = Utils.guessExtensionFromMagicNumber(mContext, file);

                                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + file.getName();
                                                if (! TextUtils.isEmpty(extension)) {
                                                    path = path + "." + extension;
                                                }

                                                dst = new File(path);
                                                Utils.copyFile(file, dst);

                                                Toast.makeText(mContext, String.format(
                                                        mContext.getString(R.string.message_saved_as), dst.getPath()), Toast.LENGTH_LONG
                                                ).show();

                                            }

                                        } else if (src.startsWith("http:") || src.startsWith("https:")) {

                                            // Remote images are fetched by Utils.downloader into
                                            // Downloads, and the toast shows the path it returns.
                                            File dst = Utils.downloader(mContext, src, Environment.DIRECTORY_DOWNLOADS);

                                            Toast.makeText(mContext, String.format(
                                                    mContext.getString(R.string.message_saved_as), dst.getPath()), Toast.LENGTH_LONG
                                            ).show();

                                        }
                                    }
                                }

                                break;

                                case R.id.article_view_pager_context_menu_copy_image_url: {

                                    // The copy and share actions below each skip an empty value,
                                    // so a node without that field leaves the clipboard unchanged
                                    // and starts no share.
                                    if (!TextUtils.isEmpty(src)) {
                                        Utils.copyTextToClipboard(mContext, "", src);
                                    }
                                }
                                break;

                                case R.id.article_view_pager_context_menu_copy_link_url: {

                                    if (!TextUtils.isEmpty(url)) {
                                        Utils.copyTextToClipboard(mContext, "", url);
                                    }
                                }
                                break;

                                case R.id.article_view_pager_context_menu_copy_link_title: {

                                    if (!TextUtils.isEmpty(title)) {
                                        Utils.copyTextToClipboard(mContext, "", title);
                                    }
                                }
                                break;

                                case R.id.article_view_pager_context_menu_share_image_url: {

                                    if (!TextUtils.isEmpty(src)) {
                                        Utils.startShare(mContext, "", src, "");
                                    }
                                }
                                break;

                                case R.id.article_view_pager_context_menu_share_link_url: {

                                    if (!TextUtils.isEmpty(url)) {
                                        Utils.startShare(mContext, "", url, "");
                                    }
                                }
                                break;
                            }
                        }

                        break;
                }
            }
        };
    }
}
