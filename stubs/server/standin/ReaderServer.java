/*
 * A small stand-in for the gone reader web service and its OAuth sign-in service, for running and
 * testing the app on this machine. One plain-HTTP base URL on 127.0.0.1 serves both, and all state
 * lives in memory: one user, the RSS feeds of a directory (served again under /feeds/), their
 * subscriptions, labels and each item's read and starred state. Answers are shaped the way the
 * app's client and JSON parser expect: every field on every element, values as strings, and only
 * status 200 for success. Ids: user 1000001, feeds feed/<K> (K from 1001), items <K>/<N> (N from
 * 5001, unique across feeds; the continuation token of the streams).
 *
 * Alone (JDK 17 single-file launch; prints the base URL first):
 *   java stubs/server/standin/ReaderServer.java [port [feeds-dir]]
 * From a test: ReaderServer server = ReaderServer.start(0), point the app's readable.reader_url
 * and readable.oauth_url system properties at server.baseUrl(), and server.stop() at the end.
 * The feeds directory is the system property readable.feeds_dir, else stubs/feeds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReaderServer {

	public static final String USER_ID = "1000001";
	public static final String DISPLAY_NAME = "Test User";
	/**
	 * A token pair that is valid from the start, so a test can skip the sign-in steps. Tokens
	 * issued later are random. No token ever expires, and refresh tokens are never rotated.
	 */
	public static final String ACCESS_TOKEN = "standin-access-token";
	public static final String REFRESH_TOKEN = "standin-refresh-token";

	/**
	 * The feeds the user starts with: file, subscribed, label (or null). They get the feed keys
	 * 1001, 1002 and 1003 in this order. Any other *.xml in the directory is known (found by
	 * feed search) but not subscribed.
	 */
	private static final String[][] SEED = {
		{"tech-news.xml", "subscribed", "News"},
		{"podcast.xml", "subscribed", null},
		{"cooking.xml", "", null},
	};

	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final Set<String> POST_ONLY = Set.of("subscription/quickadd", "subscription/edit", "edit-tag",
			"edit-items-tag", "mark-all-as-read", "add-tag", "rename-tag", "disable-tag");
	private static final Pattern USER_PART = Pattern.compile("^user/(?:-|" + USER_ID + ")/(.+)$");
	/** Newest first; the item number breaks ties, so the order is total. */
	private static final Comparator<Item> NEWEST_FIRST = Comparator.comparingLong((Item item) -> item.time)
			.thenComparingLong(item -> item.number).reversed();

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Path mFeedsDir;
	private final String mBaseUrl;
	private final SecureRandom mRandom = new SecureRandom();

	private final Set<String> mCodes = new HashSet<>();
	private final Set<String> mAccessTokens = new HashSet<>();
	private final Set<String> mRefreshTokens = new HashSet<>();
	private final List<Feed> mFeeds = new ArrayList<>();
	private final Map<Long, Item> mItems = new HashMap<>();
	private final Set<String> mLabels = new LinkedHashSet<>();
	private int mNextFeedKey = 1001;
	private long mNextItemNumber = 5001;

	private static class Feed {
		String key, url, title = "", description = "", htmlUrl = "", customTitle;
		boolean subscribed;
		final Set<String> labels = new LinkedHashSet<>();
		final List<Item> items = new ArrayList<>();

		String id() {
			return "feed/" + key;
		}

		String title() {
			return customTitle != null ? customTitle : title;
		}
	}

	private static class Item {
		Feed feed;
		long number, time;
		String guid, title, link, summary, author;
		final List<String[]> enclosures = new ArrayList<>();
		boolean read, starred;

		String id() {
			return feed.key + "/" + number;
		}
	}

	/** A response: status, content type, body and, for redirects, the Location. */
	private record Reply(int status, String type, byte[] body, String location) {
		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8), null);
		}
	}

	/** Thrown anywhere while handling a request to answer with that status and message. */
	@SuppressWarnings("serial")
	private static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		ReaderServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
		System.out.println(server.baseUrl());
		System.out.println("user " + USER_ID + ", access token " + ACCESS_TOKEN + ", refresh token " + REFRESH_TOKEN);
		System.out.println("app settings: -Dreadable.reader_url=" + server.baseUrl() + " -Dreadable.oauth_url=" + server.baseUrl());
	}

	/** Starts on 127.0.0.1:port (0 = any free port) with the default feeds directory. */
	public static ReaderServer start(int port) throws IOException {
		return start(port, Paths.get(System.getProperty("readable.feeds_dir", "stubs/feeds")));
	}

	public static ReaderServer start(int port, Path feedsDir) throws IOException {
		return new ReaderServer(port, feedsDir);
	}

	private ReaderServer(int port, Path feedsDir) throws IOException {
		mFeedsDir = feedsDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mAccessTokens.add(ACCESS_TOKEN);
		mRefreshTokens.add(REFRESH_TOKEN);
		try {
			seed();
		} catch (IOException | RuntimeException e) {
			mServer.stop(0);
			throw e;
		}
		// Several threads, so a subscribe can fetch this server's own /feeds/ while it is handled.
		mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "reader-standin");
			thread.setDaemon(true);
			return thread;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String baseUrl() {
		return mBaseUrl;
	}

	/** The URL under which this server serves a file of the feeds directory. */
	public String feedUrl(String fileName) {
		return mBaseUrl + "/feeds/" + fileName;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** State of an item, by id <K>/<N>; false for an unknown id. */
	public synchronized boolean isRead(String itemId) {
		return findItem(itemId) != null && findItem(itemId).read;
	}

	public synchronized boolean isStarred(String itemId) {
		return findItem(itemId) != null && findItem(itemId).starred;
	}

	/** Ids (feed/<K>) of the subscribed feeds. */
	public synchronized List<String> subscriptionIds() {
		return mFeeds.stream().filter(feed -> feed.subscribed).map(Feed::id).toList();
	}

	/** Label names on a feed. */
	public synchronized List<String> labels(String feedId) {
		Feed feed = findFeed(feedId);
		return feed == null ? List.of() : new ArrayList<>(feed.labels);
	}

	/** All label names of the user (the tag list). */
	public synchronized List<String> tags() {
		return new ArrayList<>(mLabels);
	}

	// ---- Seeding and feeds ----

	private void seed() throws IOException {
		List<String> files = new ArrayList<>();
		for (String[] seed : SEED) {
			files.add(seed[0]);
		}
		List<String> others = new ArrayList<>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(mFeedsDir, "*.xml")) {
			for (Path path : dir) {
				if (!files.contains(path.getFileName().toString())) others.add(path.getFileName().toString());
			}
		}
		Collections.sort(others);
		files.addAll(others);
		for (String file : files) {
			Path path = mFeedsDir.resolve(file);
			if (!Files.isRegularFile(path)) continue;
			Feed feed;
			try (InputStream in = Files.newInputStream(path)) {
				feed = store(feedUrl(file), parseRss(in));
			}
			for (String[] seed : SEED) {
				if (seed[0].equals(file)) {
					feed.subscribed = !seed[1].isEmpty();
					if (seed[2] != null) {
						feed.labels.add(seed[2]);
						mLabels.add(seed[2]);
					}
				}
			}
		}
	}

	/**
	 * Adds a parsed feed under url, or merges it into the known feed with that url. Items already
	 * held (same guid, else link, else title) keep their number and state; new ones get the next
	 * numbers.
	 */
	private Feed store(String url, Feed parsed) {
		Feed feed = findFeed(url);
		if (feed == null) {
			feed = new Feed();
			feed.key = String.valueOf(mNextFeedKey++);
			feed.url = url;
			mFeeds.add(feed);
		}
		feed.title = parsed.title;
		feed.description = parsed.description;
		feed.htmlUrl = parsed.htmlUrl;
		Set<String> held = new HashSet<>();
		for (Item item : feed.items) {
			held.add(item.guid);
		}
		for (Item item : parsed.items) {
			if (held.add(item.guid)) {
				item.feed = feed;
				item.number = mNextItemNumber++;
				feed.items.add(item);
				mItems.put(item.number, item);
			}
		}
		return feed;
	}

	/** Fetches and parses a feed URL; anything that is not a reachable RSS feed is a 400. */
	private Feed fetch(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			throw new HttpError(400, "Not a feed URL");
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", "reader-standin");
			if (connection.getResponseCode() != 200) {
				throw new HttpError(400, "Feed fetch failed with HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				return parseRss(in);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new HttpError(400, "Not a feed: " + e.getMessage());
		}
	}

	/** Parses RSS 2.0 into an unregistered Feed whose items have no feed or number yet. */
	private static Feed parseRss(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("not XML: " + e.getMessage());
		}
		Element channel = root.getNodeName().equals("rss") ? child(root, "channel") : null;
		if (channel == null) throw new IOException("not an RSS feed");
		Feed feed = new Feed();
		feed.title = text(channel, "title");
		feed.description = text(channel, "description");
		feed.htmlUrl = text(channel, "link");
		long fallbackTime = System.currentTimeMillis();
		for (Element element : children(channel, "item")) {
			Item item = new Item();
			item.title = text(element, "title");
			item.link = text(element, "link");
			String content = text(element, "content:encoded");
			item.summary = content.isEmpty() ? text(element, "description") : content;
			String creator = text(element, "dc:creator");
			item.author = creator.isEmpty() ? text(element, "author") : creator;
			String guid = text(element, "guid");
			item.guid = !guid.isEmpty() ? guid : !item.link.isEmpty() ? item.link : item.title;
			fallbackTime -= 60000;
			try {
				ZonedDateTime date = ZonedDateTime.parse(text(element, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME);
				item.time = date.toInstant().toEpochMilli();
			} catch (RuntimeException e) {
				item.time = fallbackTime;
			}
			for (Element enclosure : children(element, "enclosure")) {
				item.enclosures.add(new String[] {enclosure.getAttribute("url"), enclosure.getAttribute("type")});
			}
			feed.items.add(item);
		}
		return feed;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name)) elements.add((Element) node);
		}
		return elements;
	}

	private static Element child(Element parent, String name) {
		List<Element> elements = children(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? "" : element.getTextContent().trim();
	}

	/** Finds a feed by feed/<K>, feed/<url> or a bare url. */
	private Feed findFeed(String s) {
		String key = s.startsWith("feed/") ? s.substring(5) : s;
		for (Feed feed : mFeeds) {
			if (feed.key.equals(key) || feed.url.equals(key)) return feed;
		}
		return null;
	}

	/** Finds an item by <K>/<N> (or by <N> alone). */
	private Item findItem(String id) {
		try {
			Item item = mItems.get(Long.parseLong(id.substring(id.lastIndexOf('/') + 1)));
			return item != null && (item.id().equals(id) || !id.contains("/")) ? item : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/feeds/")) {
				// Served without the lock, so a subscribe in progress can fetch it.
				reply = feedFile(path.substring(7));
			} else {
				Map<String, List<String>> params = params(exchange);
				synchronized (this) {
					reply = route(exchange.getRequestMethod(), path, params);
				}
			}
		} catch (HttpError e) {
			reply = new Reply(e.status, TEXT, e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, TEXT, String.valueOf(e));
		}
		if (reply.location() != null) exchange.getResponseHeaders().set("Location", reply.location());
		exchange.getResponseHeaders().set("Content-Type", reply.type());
		exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body());
		}
		exchange.close();
	}

	/** Query and form parameters together; repeated keys keep every value. */
	private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		parseForm(body.toString(StandardCharsets.UTF_8), params);
		return params;
	}

	private static void parseForm(String form, Map<String, List<String>> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int at = pair.indexOf('=');
			String key = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8);
			String value = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static String first(Map<String, List<String>> params, String key, String fallback) {
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? fallback : values.get(0);
	}

	private static List<String> all(Map<String, List<String>> params, String key) {
		return params.getOrDefault(key, List.of());
	}

	private static int intParam(Map<String, List<String>> params, String key, int fallback) {
		try {
			return Math.max(0, Integer.parseInt(first(params, key, String.valueOf(fallback))));
		} catch (NumberFormatException e) {
			throw new HttpError(400, "Bad " + key);
		}
	}

	private Reply feedFile(String name) throws IOException {
		Path path = mFeedsDir.resolve(name);
		if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(path)) {
			throw new HttpError(404, "Not Found");
		}
		return new Reply(200, "application/rss+xml; charset=utf-8", Files.readAllBytes(path), null);
	}

	private Reply route(String method, String path, Map<String, List<String>> params) {
		boolean post = "POST".equals(method);
		if (path.equals("/auth/authorize")) return authorize(params);
		if (path.equals("/auth/access_token") && post) return accessToken(params);
		// Everything else needs a token: ?token= for user/info, access_token otherwise.
		String token = first(params, "access_token", first(params, "token", ""));
		if (!mAccessTokens.contains(token)) throw new HttpError(401, "Unauthorized");
		if (path.equals("/reader/user/info")) {
			return json(obj("id", str(USER_ID), "displayName", str(DISPLAY_NAME)));
		}
		if (path.equals("/feed-search")) return feedSearch(params);
		String api = "/reader/api/0/";
		String name = path.startsWith(api) ? path.substring(api.length()) : "";
		if (name.startsWith("stream/contents/")) {
			return streamContents(name.substring("stream/contents/".length()), params);
		}
		if (POST_ONLY.contains(name) && !post) throw new HttpError(405, "Method Not Allowed");
		switch (name) {
			case "subscription/list": return subscriptionList();
			case "tag/list": return tagList();
			case "unread-count": return unreadCount();
			case "article-search": return articleSearch(params, false);
			case "starred-article-search": return articleSearch(params, true);
			case "subscription/quickadd": return quickAdd(params);
			case "subscription/edit": return subscriptionEdit(params);
			case "edit-tag", "edit-items-tag": return editTag(params);
			case "mark-all-as-read": return markAllAsRead(params);
			case "add-tag": return addTag(params);
			case "rename-tag": return renameTag(params);
			case "disable-tag": return disableTag(params);
			default: throw new HttpError(404, "Not Found");
		}
	}

	// ---- OAuth ----

	/** Sends the browser straight back to the redirect URI with a new one-time code. */
	private Reply authorize(Map<String, List<String>> params) {
		if (!"code".equals(first(params, "response_type", "code"))) {
			throw new HttpError(400, "Unsupported response_type");
		}
		String redirectUri = first(params, "redirect_uri", "readable-oauth://test");
		String code = newToken("");
		mCodes.add(code);
		String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
		byte[] body = ("Signed in as " + DISPLAY_NAME + ", redirecting.").getBytes(StandardCharsets.UTF_8);
		return new Reply(302, TEXT, body, location);
	}

	private Reply accessToken(Map<String, List<String>> params) {
		String grant = first(params, "grant_type", "");
		String refreshToken;
		if ("authorization_code".equals(grant)) {
			if (!mCodes.remove(first(params, "code", ""))) throw new HttpError(400, "Unknown or used code");
			refreshToken = newToken("rt-");
			mRefreshTokens.add(refreshToken);
		} else if ("refresh_token".equals(grant)) {
			refreshToken = first(params, "refresh_token", "");
			if (!mRefreshTokens.contains(refreshToken)) throw new HttpError(400, "Unknown refresh token");
		} else {
			throw new HttpError(400, "Unsupported grant_type");
		}
		String accessToken = newToken("at-");
		mAccessTokens.add(accessToken);
		return json(obj("access_token", str(accessToken), "refresh_token", str(refreshToken),
				"token_type", str("Bearer"), "expires_in", str("3600")));
	}

	private String newToken(String prefix) {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		return prefix + HexFormat.of().formatHex(bytes);
	}

	// ---- Reader: lists ----

	private Reply subscriptionList() {
		List<String> subscriptions = new ArrayList<>();
		for (Feed feed : mFeeds) {
			if (!feed.subscribed) continue;
			List<String> categories = feed.labels.stream()
					.map(label -> obj("id", str(user("label/" + label)), "label", str(label))).toList();
			long first = feed.items.stream().mapToLong(item -> item.time).min().orElse(0);
			subscriptions.add(obj("id", str(feed.id()), "title", str(feed.title()), "categories", arr(categories),
					"sortid", str(String.format("%08X", Integer.parseInt(feed.key))), "firstitemmsec", str(String.valueOf(first)),
					"url", str(feed.url), "htmlUrl", str(feed.htmlUrl)));
		}
		return json(obj("subscriptions", arr(subscriptions)));
	}

	/** Labels only: the app would show state tags as labels. */
	private Reply tagList() {
		List<String> tags = new ArrayList<>();
		int sort = 0;
		for (String label : mLabels) {
			tags.add(obj("id", str(user("label/" + label)), "sortid", str(String.format("%08X", ++sort))));
		}
		return json(obj("tags", arr(tags)));
	}

	private Reply unreadCount() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		counts.put(user("state/reading-list"), 0);
		for (String label : mLabels) {
			counts.put(user("label/" + label), 0);
		}
		for (Feed feed : mFeeds) {
			if (!feed.subscribed) continue;
			int unread = (int) feed.items.stream().filter(item -> !item.read).count();
			counts.put(feed.id(), unread);
			counts.merge(user("state/reading-list"), unread, Integer::sum);
			for (String label : feed.labels) {
				counts.merge(user("label/" + label), unread, Integer::sum);
			}
		}
		List<String> entries = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			entries.add(obj("id", str(entry.getKey()), "count", str(String.valueOf(entry.getValue()))));
		}
		return json(obj("max", str("1000"), "unreadcounts", arr(entries)));
	}

	// ---- Reader: streams and search ----

	/** The items of a stream, newest first: feed/<K>, or any tag hasTag knows; unknown feeds are a 404. */
	private List<Item> stream(String streamId) {
		List<Item> items = new ArrayList<>();
		Feed feed = findFeed(streamId);
		if (feed != null && streamId.startsWith("feed/")) {
			items.addAll(feed.items);
		} else if (userPart(streamId) != null) {
			for (Item item : mItems.values()) {
				if (hasTag(item, streamId)) items.add(item);
			}
		} else {
			throw new HttpError(404, "Not Found");
		}
		items.sort(NEWEST_FIRST);
		return items;
	}

	/** True if the item carries the tag: state/read, starred or reading-list, or label/<name>. */
	private static boolean hasTag(Item item, String tag) {
		String rest = userPart(tag);
		return "state/read".equals(rest) && item.read || "state/starred".equals(rest) && item.starred
				|| "state/reading-list".equals(rest) && item.feed.subscribed
				|| rest != null && rest.startsWith("label/") && item.feed.labels.contains(rest.substring(6));
	}

	/**
	 * n = page size, r = n (newest first, default) or o, c = number of the last item held (the
	 * page starts after it; unknown = empty), xt = exclude a tag. ck is a cache-buster: ignored.
	 */
	private Reply streamContents(String streamId, Map<String, List<String>> params) {
		List<Item> items = stream(streamId);
		if ("o".equals(first(params, "r", "n"))) Collections.reverse(items);
		String continuation = first(params, "c", "");
		if (!continuation.isEmpty()) {
			int at = -1;
			for (int i = 0; i < items.size(); i++) {
				if (String.valueOf(items.get(i).number).equals(continuation)) at = i;
			}
			items = at < 0 ? new ArrayList<>() : new ArrayList<>(items.subList(at + 1, items.size()));
		}
		for (String excluded : all(params, "xt")) {
			items.removeIf(item -> hasTag(item, excluded));
		}
		int n = intParam(params, "n", 20);
		List<String> page = items.subList(0, Math.min(n, items.size())).stream().map(this::itemJson).toList();
		String more = items.size() > n && n > 0 ? String.valueOf(items.get(n - 1).number) : "";
		return json(obj("id", str(streamId), "updated", str(String.valueOf(System.currentTimeMillis() / 1000)),
				"continuation", str(more), "items", arr(page)));
	}

	/** Every word of q in the title or the tag-stripped summary. */
	private Reply articleSearch(Map<String, List<String>> params, boolean starredOnly) {
		String query = first(params, "q", "");
		List<Item> hits = new ArrayList<>();
		for (Item item : mItems.values()) {
			if ((starredOnly ? item.starred : item.feed.subscribed)
					&& matches(item.title + " " + item.summary.replaceAll("<[^>]*>", " "), query)) {
				hits.add(item);
			}
		}
		hits.sort(NEWEST_FIRST);
		int offset = Math.min(intParam(params, "offset", 0), hits.size());
		int limit = intParam(params, "limit", 20);
		List<String> page = hits.subList(offset, Math.min(hits.size(), offset + limit)).stream().map(this::itemJson).toList();
		return json(obj("articles", obj("items", arr(page))));
	}

	/** Searches every known feed's title, description and url. */
	private Reply feedSearch(Map<String, List<String>> params) {
		String query = first(params, "q", "");
		int limit = intParam(params, "limit", 20);
		List<String> found = new ArrayList<>();
		for (Feed feed : mFeeds) {
			if (found.size() < limit && matches(feed.title + "\n" + feed.description + "\n" + feed.url, query)) {
				found.add(obj("url", str(feed.url), "type", str("rss"),
						"data", obj("title", str(feed.title), "description", str(feed.description), "html_url", str(feed.htmlUrl))));
			}
		}
		return json(obj("data", obj("linked_feeds", arr(found))));
	}

	/** Case-insensitive: every word of the query occurs in the text. */
	private static boolean matches(String text, String query) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!lower.contains(word)) return false;
		}
		return !query.isBlank();
	}

	/** Every field on every item, all strings (the app's parser needs both). */
	private String itemJson(Item item) {
		List<String> categories = new ArrayList<>();
		categories.add(str(user("state/reading-list")));
		if (item.read) categories.add(str(user("state/read")));
		if (item.starred) categories.add(str(user("state/starred")));
		for (String label : item.feed.labels) {
			categories.add(str(user("label/" + label)));
		}
		List<String> enclosures = item.enclosures.stream().map(e -> obj("href", str(e[0]), "type", str(e[1]))).toList();
		String msec = String.valueOf(item.time);
		String sec = String.valueOf(item.time / 1000);
		return obj("id", str(item.id()), "categories", arr(categories), "crawlTimeMsec", str(msec), "timestampUsec", str(msec),
				"title", str(item.title), "published", str(sec), "updated", str(sec),
				"summary", obj("direction", str("ltr"), "content", str(item.summary)),
				"enclosure", arr(enclosures), "alternate", arr(List.of(obj("href", str(item.link), "type", str("text/html")))),
				"author", str(item.author),
				"origin", obj("streamId", str(item.feed.id()), "title", str(item.feed.title()), "htmlUrl", str(item.feed.htmlUrl)));
	}

	// ---- Reader: edits (200 with OK, as the app checks the status only) ----

	/** a and r: user/-/state/read, unread or starred; i repeated; unknown ids are skipped. */
	private Reply editTag(Map<String, List<String>> params) {
		for (String id : all(params, "i")) {
			Item item = findItem(id);
			if (item == null) continue;
			for (String tag : all(params, "r")) {
				setState(item, tag, false);
			}
			for (String tag : all(params, "a")) {
				setState(item, tag, true);
			}
		}
		return ok();
	}

	private static void setState(Item item, String tag, boolean add) {
		String rest = userPart(tag);
		if ("state/read".equals(rest)) {
			item.read = add;
		} else if ("state/unread".equals(rest)) {
			item.read = !add;
		} else if ("state/starred".equals(rest)) {
			item.starred = add;
		}
	}

	/** s = stream id. */
	private Reply markAllAsRead(Map<String, List<String>> params) {
		for (Item item : stream(first(params, "s", ""))) {
			item.read = true;
		}
		return ok();
	}

	/** 200 only if the input is a URL that gives an RSS feed, now subscribed; else 400. */
	private Reply quickAdd(Map<String, List<String>> params) {
		String input = first(params, "quickadd", "").trim();
		Feed feed = subscribe(input);
		return json(obj("query", str(input), "numResults", str("1"), "streamId", str(feed.id())));
	}

	/** Subscribes to a known feed (refreshed if it can be fetched) or fetches a new one. */
	private Feed subscribe(String s) {
		Feed feed = findFeed(s);
		String url = feed != null ? feed.url : s.startsWith("feed/") ? s.substring(5) : s;
		try {
			feed = store(url, fetch(url));
		} catch (HttpError e) {
			// A known feed keeps the items it holds; an unknown one is not a feed.
			if (feed == null) throw e;
		}
		feed.subscribed = true;
		return feed;
	}

	/** ac = subscribe (s = url), edit (s = feed id) or unsubscribe; t = title; a/r = label ids. */
	private Reply subscriptionEdit(Map<String, List<String>> params) {
		String action = first(params, "ac", "");
		String s = first(params, "s", "");
		Feed feed;
		if ("subscribe".equals(action)) {
			feed = subscribe(s);
		} else if ("edit".equals(action) || "unsubscribe".equals(action)) {
			feed = findFeed(s);
			if (feed == null || "edit".equals(action) && !feed.subscribed) {
				throw new HttpError(400, "Not subscribed: " + s);
			}
			if ("unsubscribe".equals(action)) {
				feed.subscribed = false;
				feed.labels.clear();
				feed.customTitle = null;
				return ok();
			}
		} else {
			throw new HttpError(400, "Unknown ac");
		}
		String title = first(params, "t", "");
		if (!title.isEmpty()) feed.customTitle = title;
		for (String tag : all(params, "r")) {
			feed.labels.remove(labelName(tag));
		}
		for (String tag : all(params, "a")) {
			String label = labelName(tag);
			if (label != null) {
				feed.labels.add(label);
				mLabels.add(label);
			}
		}
		return ok();
	}

	private Reply addTag(Map<String, List<String>> params) {
		for (String tag : all(params, "a")) {
			String label = labelName(tag);
			if (label == null) throw new HttpError(400, "Not a label: " + tag);
			mLabels.add(label);
		}
		return ok();
	}

	private Reply renameTag(Map<String, List<String>> params) {
		String from = labelName(first(params, "s", ""));
		String to = labelName(first(params, "dest", ""));
		if (from == null || to == null || !mLabels.remove(from)) throw new HttpError(400, "Bad label");
		mLabels.add(to);
		for (Feed feed : mFeeds) {
			if (feed.labels.remove(from)) feed.labels.add(to);
		}
		return ok();
	}

	/** Deletes the label (s = id, else t = name) from the tag list and every feed. */
	private Reply disableTag(Map<String, List<String>> params) {
		String label = labelName(first(params, "s", ""));
		if (label == null) label = first(params, "t", "");
		mLabels.remove(label);
		for (Feed feed : mFeeds) {
			feed.labels.remove(label);
		}
		return ok();
	}

	// ---- Ids and JSON ----

	private static String user(String rest) {
		return "user/" + USER_ID + "/" + rest;
	}

	/** "state/read" for user/-/state/read or user/1000001/state/read; null for anything else. */
	private static String userPart(String id) {
		Matcher matcher = USER_PART.matcher(id);
		return matcher.matches() ? matcher.group(1) : null;
	}

	private static String labelName(String id) {
		String rest = userPart(id);
		return rest != null && rest.startsWith("label/") && rest.length() > 6 ? rest.substring(6) : null;
	}

	private static Reply json(String body) {
		return new Reply(200, JSON, body);
	}

	private static Reply ok() {
		return new Reply(200, TEXT, "OK");
	}

	/** An object from key, raw-JSON-value pairs. */
	private static String obj(String... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(str(pairs[i])).append(':').append(pairs[i + 1]);
		}
		return sb.append('}').toString();
	}

	private static String arr(Collection<String> values) {
		return "[" + String.join(",", values) + "]";
	}

	private static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
