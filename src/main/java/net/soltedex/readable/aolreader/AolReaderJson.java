package net.soltedex.readable.aolreader;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soltedex.readable.MimeType;
import net.soltedex.readable.R;
import net.soltedex.readable.Utils;
import net.soltedex.readable.article.Article;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleState;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.search.SearchArticleDatabase;
import net.soltedex.readable.search.SearchFeed;
import net.soltedex.readable.search.SearchFeedDatabase;
import net.soltedex.readable.search.SearchStarredArticleDatabase;
import net.soltedex.readable.subscription.Subscription;
import net.soltedex.readable.subscription.SubscriptionDatabase;
import net.soltedex.readable.subscription.SubscriptionRelation;
import net.soltedex.readable.subscription.SubscriptionRelationDatabase;
import net.soltedex.readable.subscription.SubscriptionUnreadCount;
import net.soltedex.readable.subscription.SubscriptionUnreadCountDatabase;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.jsoup.Jsoup;

public class AolReaderJson {

	private AolReaderJson(Context context) {
	}

	public static boolean parseAndStoreSubscriptions(Context context, File subscriptionJsonFile, File tagJsonFile, String authority, String accountId) {
		if (!(context instanceof Context)) {
			return false;
		}
		if (!(subscriptionJsonFile instanceof File)) {
			return false;
		}
		if (!(tagJsonFile instanceof File)) {
			return false;
		}
		if (TextUtils.isEmpty(authority)) {
			return false;
		}
		if (TextUtils.isEmpty(accountId)) {
			return false;
		}

		JsonFactory jsonFactory = new JsonFactory();

		String insertDate = String.valueOf(System.currentTimeMillis());

		ArrayList<Subscription> tagArrayList = new ArrayList<Subscription>();
		tagArrayList.clear();

		String token;
		String id = "";
		String title = "";
		String sortId = "";

		try (JsonParser jp = jsonFactory.createJsonParser(tagJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("tags".equals(token)) {
						if (jp.nextToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
									id = title = sortId = "";
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
											token = jp.getCurrentName();

											if ("id".equals(token)) {
												jp.nextToken();
												id = jp.getText();
												title = AolReaderUtils.getTagTitleFromTagId(id);
											} else if ("sortid".equals(token)) {
												jp.nextToken();
												sortId = jp.getText();
											}
										}
									}

									if (!TextUtils.isEmpty(id)) {
										tagArrayList.add(new Subscription(3, id, "", title, "", "", sortId, "", accountId, insertDate));
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		tagJsonFile.delete();

		ArrayList<Subscription> subscriptionArrayList = new ArrayList<Subscription>();
		subscriptionArrayList.clear();

		ArrayList<String> idList = new ArrayList<String>();
		idList.clear();

		String url = "";
		String htmlUrl = "";
		String firstItemMsec = "";

		ArrayList<SubscriptionRelation> subscriptionRelationArrayList = new ArrayList<SubscriptionRelation>();

		id = "";
		title = "";
		sortId = "";

		try (JsonParser jp = jsonFactory.createJsonParser(subscriptionJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("subscriptions".equals(token)) {
						if (jp.nextToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
									id = title = url = htmlUrl = sortId = firstItemMsec = "";
									idList.clear();
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
											token = jp.getCurrentName();

											if ("id".equals(token)) {
												jp.nextToken();
												id = jp.getText();
											} else if ("title".equals(token)) {
												jp.nextToken();
												title = jp.getText();
												if (TextUtils.isEmpty(title)) {
													title = context.getString(R.string.no_title);
												}
											} else if ("url".equals(token)) {
												jp.nextToken();
												url = jp.getText();
											} else if ("firstitemmsec".equals(token)) {
												jp.nextToken();
												firstItemMsec = jp.getText();
											} else if ("categories".equals(token)) {
												if (jp.nextToken() == JsonToken.START_ARRAY) {
													while (jp.nextToken() != JsonToken.END_ARRAY) {
														if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
															while (jp.nextToken() != JsonToken.END_OBJECT) {
																if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																	token = jp.getCurrentName();

																	if ("id".equals(token)) {
																		jp.nextToken();
																		idList.add(jp.getText());
																	} else if ("label".equals(token)) {
																		jp.nextToken();
																	}
																}
															}
														}
													}
												}
											} else if ("htmlUrl".equals(token)) {
												jp.nextToken();
												htmlUrl = jp.getText();
											} else if ("sortid".equals(token)) {
												jp.nextToken();
												sortId = jp.getText();
											}
										}
									}

									if (!TextUtils.isEmpty(id)) {
										int idListSize = idList.size();
										if (idListSize > 0) {
											for (int i = 0; i < idListSize; i++) {
												subscriptionRelationArrayList.add(new SubscriptionRelation(idList.get(i), id, insertDate));
											}
											idList.clear();
										}

										subscriptionArrayList.add(new Subscription(9, id, url, title, "", htmlUrl, sortId, firstItemMsec, accountId, insertDate));
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		subscriptionJsonFile.delete();

		// reading list and starred entries

		ArrayList<Subscription> readingListArrayList = new ArrayList<Subscription>(1);
		readingListArrayList.clear();
		id = "user/" + accountId + "/state/reading-list";
		title = context.getResources().getString(R.string.subscription_reading_list_name);
		readingListArrayList.add(new Subscription(1, id, "", title, "", "", "", "", accountId, insertDate));

		ArrayList<Subscription> starredArrayList = new ArrayList<Subscription>(1);
		starredArrayList.clear();
		id = "user/" + accountId + "/state/starred";
		title = context.getResources().getString(R.string.subscription_starred_name);
		starredArrayList.add(new Subscription(2, id, "", title, "", "", "", "", accountId, insertDate));

		// insert

		ArrayList<Subscription> allSubscriptionArrayList = new ArrayList<Subscription>(500);
		allSubscriptionArrayList.clear();

		allSubscriptionArrayList.addAll(readingListArrayList);
		allSubscriptionArrayList.addAll(starredArrayList);
		if (tagArrayList.size() > 0) {
			allSubscriptionArrayList.addAll(tagArrayList);
		}
		if (subscriptionArrayList.size() > 0) {
			allSubscriptionArrayList.addAll(subscriptionArrayList);
		}

		SubscriptionDatabase.bulkInsert(context, allSubscriptionArrayList, authority, accountId);
		SubscriptionDatabase.deleteOldSubscriptionsForUpdating(context, insertDate, authority, accountId);

		SubscriptionRelationDatabase.bulkInsert(context, subscriptionRelationArrayList, authority, accountId);
		SubscriptionRelationDatabase.deleteOldForUpdating(context, insertDate, authority, accountId);

		// clean up

		tagArrayList.clear();
		subscriptionArrayList.clear();
		readingListArrayList.clear();
		starredArrayList.clear();
		allSubscriptionArrayList.clear();
		subscriptionRelationArrayList.clear();

		return true;
	}

	public static boolean parseAndStoreSubscriptionUnreadCount(Context context, File subscriptionUnreadCountJsonFile, String authority, String accountId) {
		if (!(subscriptionUnreadCountJsonFile instanceof File)) {
			return false;
		}
		if (TextUtils.isEmpty(authority)) {
			return false;
		}
		if (TextUtils.isEmpty(accountId)) {
			return false;
		}

		JsonFactory jsonFactory = new JsonFactory();

		ArrayList<SubscriptionUnreadCount> subscriptionUnreadCountArrayList = new ArrayList<SubscriptionUnreadCount>();

		String token;
		String id = "";
		String count = "";

		try (JsonParser jp = jsonFactory.createJsonParser(subscriptionUnreadCountJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("unreadcounts".equals(token)) {
						if (jp.nextToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
									id = count = "";
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
											token = jp.getCurrentName();

											if ("id".equals(token)) {
												jp.nextToken();
												id = jp.getText();
											} else if ("count".equals(token)) {
												jp.nextToken();
												count = jp.getText();
											}
										}
									}

									if (!TextUtils.isEmpty(id)) {
										subscriptionUnreadCountArrayList.add(new SubscriptionUnreadCount(id, count));
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		subscriptionUnreadCountJsonFile.delete();

		SubscriptionUnreadCountDatabase.bulkInsert(context, subscriptionUnreadCountArrayList, authority, accountId);

		return true;
	}

	public static ParseAndStoreArticlesResult parseAndStoreArticles(Context context, File articleJsonFile, String articleTag, String authority, String accountId) {
		if (!(context instanceof Context)) {
			return new ParseAndStoreArticlesResult("", -1);
		}
		if (!(articleJsonFile instanceof File)) {
			return new ParseAndStoreArticlesResult("", -1);
		}
		if (TextUtils.isEmpty(articleTag)) {
			return new ParseAndStoreArticlesResult("", -1);
		}
		if (TextUtils.isEmpty(authority)) {
			return new ParseAndStoreArticlesResult("", -1);
		}
		if (TextUtils.isEmpty(accountId)) {
			return new ParseAndStoreArticlesResult("", -1);
		}

		Pattern imgSrcPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Pattern youtubePattern = Pattern.compile("<iframe[^>]+id\\s*=\\s*['\"]youtube\\-([^'\"]+)['\"][^>]*>");
		Pattern youtubeEmbedIframePattern = Pattern.compile("<iframe[^>]+src\\s*=\\s*['\"]http://[^>]+\\.youtube\\.com/embed/([^\\?\"]+)[^>]*></iframe>");
		Pattern youtubeNocookieEmbedIframePattern = Pattern.compile("<iframe[^>]+src\\s*=\\s*['\"]http://[^>]+\\.youtube-nocookie\\.com/embed/([^\\?\"]+)[^>]*></iframe>");

		Pattern readStatePattern = Pattern.compile("^user/[0-9]+/state/read$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern starredStatePattern = Pattern.compile("^user/[0-9]+/state/starred$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		MimeType mimeType = new MimeType();

		JsonFactory jsonFactory = new JsonFactory();

		String token;

		ArrayList<Article> articleArrayList = new ArrayList<Article>();
		ArrayList<ArticleState> articleStateArrayList = new ArrayList<ArticleState>();

		String summaryContent = "";
		String summaryText = "";

		String enclosureType;
		String enclosureHref;

		// working vars

		boolean is_read = false;
		boolean is_starred = false;

		// final vars

		String id = "";
		String crawlTimeMsec = "";
		String timestampUsec = "";
		String title = "";
		String published = "";
		String updated = "";
		String summaryDirection = "";
		String href = "";
		String author = "";

		String enclosureImageType = "";
		String enclosureImageHref = "";
		String enclosureAudioType = "";
		String enclosureAudioHref = "";
		String enclosureVideoType = "";
		String enclosureVideoHref = "";

		String contentImageHref = "";

		String originId = "";
		String originTitle = "";
		String originHtmlUrl = "";

		try (JsonParser jp = jsonFactory.createJsonParser(articleJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return new ParseAndStoreArticlesResult("", -1);
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("items".equals(token)) {
						if (jp.nextToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
									id = crawlTimeMsec = timestampUsec = title = published = updated = summaryDirection = summaryContent = summaryText = href = author = originId = originTitle = originHtmlUrl = "";
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
											token = jp.getCurrentName();

											if ("id".equals(token)) {
												jp.nextToken();
												id = jp.getText();
											} else if ("categories".equals(token)) {
												if (jp.nextToken() == JsonToken.START_ARRAY) {
													while (jp.nextToken() != JsonToken.END_ARRAY) {
														if (readStatePattern.matcher(jp.getText()).matches()) {
															is_read = true;
														}
														if (starredStatePattern.matcher(jp.getText()).matches()) {
															is_starred = true;
														}
													}
												}
											} else if ("crawlTimeMsec".equals(token)) {
												jp.nextToken();
												crawlTimeMsec = jp.getText();
											} else if ("timestampUsec".equals(token)) {
												jp.nextToken();
												timestampUsec = jp.getText();
											} else if ("title".equals(token)) {
												jp.nextToken();
												title = jp.getText();
											} else if ("published".equals(token)) {
												jp.nextToken();
												published = jp.getText();
											} else if ("updated".equals(token)) {
												jp.nextToken();
												updated = jp.getText();
											} else if ("summary".equals(token)) {
												if (jp.nextToken() == JsonToken.START_OBJECT) {
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
															token = jp.getCurrentName();

															if ("direction".equals(token)) {
																jp.nextToken();
																summaryDirection = jp.getText();
															} else if ("content".equals(token)) {
																jp.nextToken();

																// get summary and try to get image
																summaryContent = jp.getText();
																if (TextUtils.isEmpty(summaryContent) || "null".equals(summaryContent)) {
																	summaryContent = "";
																} else {
																	summaryText = Utils.trim(Jsoup.parse(summaryContent, "UTF-8").text());
																	if (summaryText.length() > 250) {
																		summaryText = summaryText.substring(0, 250);
																	}

																	// get image, skipping 1px tracking images

																	int imageIndex = -1;
																	Matcher imgSrcMatcher = imgSrcPattern.matcher(summaryContent);
																	while (imgSrcMatcher.find()) {
																		if (!(imgSrcMatcher.group(0).contains("height=\"1\"") || imgSrcMatcher.group(0).contains("width=\"1\""))) {
																			contentImageHref = imgSrcMatcher.group(1);
																			imageIndex = imgSrcMatcher.start();
																			if (contentImageHref.startsWith("//")) {
																				contentImageHref = "http:" + contentImageHref;
																			}
																			break;
																		}
																	}

																	// get video

																	String videoImageHref = "";
																	int videoIndex = -1;

																	Matcher youTubeMatcher = youtubeEmbedIframePattern.matcher(summaryContent);
																	if (youTubeMatcher.find()) {
																		String videoId = youTubeMatcher.group(1);
																		videoIndex = youTubeMatcher.start();
																		videoImageHref = "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
																	}

																	if (TextUtils.isEmpty(videoImageHref)) {
																		youTubeMatcher = youtubeNocookieEmbedIframePattern.matcher(summaryContent);
																		if (youTubeMatcher.find()) {
																			String videoId = youTubeMatcher.group(1);
																			videoIndex = youTubeMatcher.start();
																			videoImageHref = "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
																		}
																	}

																	if (TextUtils.isEmpty(videoImageHref)) {
																		youTubeMatcher = youtubePattern.matcher(summaryContent);
																		if (youTubeMatcher.find()) {
																			String videoId = youTubeMatcher.group(1);
																			videoIndex = youTubeMatcher.start();
																			videoImageHref = "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
																		}
																	}

																	// prefer the video thumbnail when there is no image or the video comes first
																	if (!(imageIndex >= 0) && !TextUtils.isEmpty(videoImageHref)) {
																		contentImageHref = videoImageHref;
																	} else {
																		if (videoIndex < imageIndex && !TextUtils.isEmpty(videoImageHref)) {
																			contentImageHref = videoImageHref;
																		}
																	}
																}
															}
														}
													}
												}
											} else if ("enclosure".equals(token)) {
												if (jp.nextToken() == JsonToken.START_ARRAY) {
													while (jp.nextToken() != JsonToken.END_ARRAY) {
														if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
															enclosureType = "";
															enclosureHref = "";
															while (jp.nextToken() != JsonToken.END_OBJECT) {
																if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																	token = jp.getCurrentName();

																	if ("href".equals(token)) {
																		jp.nextToken();
																		enclosureHref = jp.getText();
																	} else if ("type".equals(token)) {
																		jp.nextToken();
																		enclosureType = jp.getText();
																	}
																}
															}

															if (mimeType.getType(enclosureType) == MimeType.IMAGE) {
																if (TextUtils.isEmpty(enclosureImageHref)) {
																	enclosureImageType = enclosureType;
																	enclosureImageHref = enclosureHref;
																}
															} else if (mimeType.getType(enclosureType) == MimeType.AUDIO) {
																if (TextUtils.isEmpty(enclosureAudioHref)) {
																	enclosureAudioType = enclosureType;
																	enclosureAudioHref = enclosureHref;
																}
															} else if (mimeType.getType(enclosureType) == MimeType.VIDEO) {
																if (TextUtils.isEmpty(enclosureVideoHref)) {
																	enclosureVideoType = enclosureType;
																	enclosureVideoHref = enclosureHref;
																}
															}
														}
													}
												}
											} else if ("alternate".equals(token)) {
												if (jp.nextToken() == JsonToken.START_ARRAY) {
													while (jp.nextToken() != JsonToken.END_ARRAY) {
														if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
															while (jp.nextToken() != JsonToken.END_OBJECT) {
																if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																	token = jp.getCurrentName();

																	if ("href".equals(token)) {
																		jp.nextToken();
																		href = jp.getText();
																	}
																}
															}
														}
													}
												}
											} else if ("author".equals(token)) {
												jp.nextToken();
												author = jp.getText();
											} else if ("origin".equals(token)) {
												if (jp.nextToken() == JsonToken.START_OBJECT) {
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
															token = jp.getCurrentName();

															if ("streamId".equals(token)) {
																jp.nextToken();
																originId = jp.getText();
															} else if ("title".equals(token)) {
																jp.nextToken();
																originTitle = jp.getText();
																if (TextUtils.isEmpty(originTitle) || "null".equals(originTitle)) {
																	originTitle = "";
																}
															} else if ("htmlUrl".equals(token)) {
																jp.nextToken();
																originHtmlUrl = jp.getText();
															}
														}
													}
												}
											}
										}
									}

									Article article = new Article(id, crawlTimeMsec, timestampUsec, title, published, updated, summaryDirection, summaryContent, summaryText, href, author, contentImageHref, originId, originTitle, originHtmlUrl, articleTag, accountId);
									article.setEnclosureImageType(enclosureImageType);
									article.setEnclosureImageHref(enclosureImageHref);
									article.setEnclosureAudioType(enclosureAudioType);
									article.setEnclosureAudioHref(enclosureAudioHref);
									article.setEnclosureVideoType(enclosureVideoType);
									article.setEnclosureVideoHref(enclosureVideoHref);

									articleArrayList.add(article);

									// clean up for next loop

									summaryText = "";
									enclosureImageType = "";
									enclosureImageHref = "";
									enclosureAudioType = "";
									enclosureAudioHref = "";
									enclosureVideoType = "";
									enclosureVideoHref = "";
									contentImageHref = "";

									articleStateArrayList.add(new ArticleState(id, timestampUsec, is_read, is_starred));

									is_read = false;
									is_starred = false;
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return new ParseAndStoreArticlesResult("", -1);
		} catch (IOException e) {
			e.printStackTrace();
			return new ParseAndStoreArticlesResult("", -1);
		}
		articleJsonFile.delete();

		// insert articles
		int insertRows = ArticleDatabase.bulkInsert(context, articleArrayList, articleTag, authority, accountId);

		// id of the last parsed article
		String lastId = "";
		if (articleArrayList instanceof ArrayList) {
			if (articleArrayList.size() > 0) {
				lastId = articleArrayList.get(articleArrayList.size() - 1).getId();
			}
		}

		// clean up articleArrayList
		articleArrayList.clear();

		// insert state
		ArticleStateDatabase.bulkInsert(context, articleStateArrayList, authority, accountId);
		articleStateArrayList.clear();

		return new ParseAndStoreArticlesResult(lastId, insertRows);
	}

	public static boolean parseAndStoreSearchFeed(Context context, File searchFeedJsonFile, String authority, String accountId) {
		if (!(context instanceof Context)) {
			return false;
		}
		if (!(searchFeedJsonFile instanceof File)) {
			return false;
		}
		if (TextUtils.isEmpty(authority)) {
			return false;
		}
		if (TextUtils.isEmpty(accountId)) {
			return false;
		}

		JsonFactory jsonFactory = new JsonFactory();

		String url = "";
		String description = "";
		String htmlUrl = "";
		String title = "";
		String type = "";

		String token;

		ArrayList<SearchFeed> searchFeedArrayList = new ArrayList<SearchFeed>();

		try (JsonParser jp = jsonFactory.createJsonParser(searchFeedJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("data".equals(token)) {
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
									token = jp.getCurrentName();

									if ("linked_feeds".equals(token)) {
										if (jp.nextToken() == JsonToken.START_ARRAY) {
											while (jp.nextToken() != JsonToken.END_ARRAY) {
												if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
													url = description = htmlUrl = title = type = "";

													while (jp.nextToken() != JsonToken.END_OBJECT) {
														if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
															token = jp.getCurrentName();

															if ("url".equals(token)) {
																jp.nextToken();
																url = jp.getText();
															} else if ("data".equals(token)) {
																if (jp.nextToken() == JsonToken.START_OBJECT) {
																	while (jp.nextToken() != JsonToken.END_OBJECT) {
																		if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																			token = jp.getCurrentName();

																			if ("description".equals(token)) {
																				jp.nextToken();
																				description = jp.getText();
																			} else if ("html_url".equals(token)) {
																				jp.nextToken();
																				htmlUrl = jp.getText();
																			} else if ("title".equals(token)) {
																				jp.nextToken();
																				title = jp.getText();
																			}
																		}
																	}
																}
															} else if ("type".equals(token)) {
																jp.nextToken();
																type = jp.getText();
															}
														}
													}

													searchFeedArrayList.add(new SearchFeed(url, description, htmlUrl, title, type));

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		searchFeedJsonFile.delete();

		// replace stored search feeds
		SearchFeedDatabase.deleteAll(context, authority, accountId);
		SearchFeedDatabase.bulkInsert(context, searchFeedArrayList, authority, accountId);

		return true;
	}

	public static boolean parseAndStoreSearchArticle(Context context, File articleJsonFile, String articleTag, String authority, String accountId, String continuation) {
		if (!(context instanceof Context)) {
			return false;
		}
		if (!(articleJsonFile instanceof File)) {
			return false;
		}
		if (TextUtils.isEmpty(articleTag)) {
			return false;
		}
		if (TextUtils.isEmpty(authority)) {
			return false;
		}
		if (TextUtils.isEmpty(accountId)) {
			return false;
		}

		Pattern imgPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Pattern youtubePattern = Pattern.compile("<iframe[^>]+id\\s*=\\s*['\"]youtube\\-([^'\"]+)['\"][^>]*>");

		Pattern readStatePattern = Pattern.compile("^user/[0-9]+/state/read$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern starredStatePattern = Pattern.compile("^user/[0-9]+/state/starred$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		MimeType mimeType = new MimeType();

		JsonFactory jsonFactory = new JsonFactory();

		String token;

		ArrayList<Article> articleArrayList = new ArrayList<Article>();
		ArrayList<ArticleState> articleStateArrayList = new ArrayList<ArticleState>();

		String summaryContent = "";
		String summaryText = "";

		String enclosureType;
		String enclosureHref;

		// working vars

		boolean is_read = false;
		boolean is_starred = false;

		// final vars

		String id = "";
		String crawlTimeMsec = "";
		String timestampUsec = "";
		String title = "";
		String published = "";
		String updated = "";
		String summaryDirection = "";
		String href = "";
		String author = "";

		String enclosureImageType = "";
		String enclosureImageHref = "";
		String enclosureAudioType = "";
		String enclosureAudioHref = "";
		String enclosureVideoType = "";
		String enclosureVideoHref = "";
		String contentImageHref = "";

		String originId = "";
		String originTitle = "";
		String originHtmlUrl = "";

		try (JsonParser jp = jsonFactory.createJsonParser(articleJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("articles".equals(token)) {
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
									token = jp.getCurrentName();

									if ("items".equals(token)) {
										if (jp.nextToken() == JsonToken.START_ARRAY) {
											while (jp.nextToken() != JsonToken.END_ARRAY) {
												if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
													id = crawlTimeMsec = timestampUsec = title = published = updated = summaryDirection = summaryContent = summaryText = href = author = originId = originTitle = originHtmlUrl = "";

													while (jp.nextToken() != JsonToken.END_OBJECT) {
														if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
															token = jp.getCurrentName();

															if ("id".equals(token)) {
																jp.nextToken();
																id = jp.getText();
															} else if ("categories".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (readStatePattern.matcher(jp.getText()).matches()) {
																			is_read = true;
																		}
																		if (starredStatePattern.matcher(jp.getText()).matches()) {
																			is_starred = true;
																		}
																	}
																}
															} else if ("crawlTimeMsec".equals(token)) {
																jp.nextToken();
																crawlTimeMsec = jp.getText();
															} else if ("timestampUsec".equals(token)) {
																jp.nextToken();
																timestampUsec = jp.getText();
															} else if ("title".equals(token)) {
																jp.nextToken();
																title = jp.getText();
															} else if ("published".equals(token)) {
																jp.nextToken();
																published = jp.getText();
															} else if ("updated".equals(token)) {
																jp.nextToken();
																updated = jp.getText();
															} else if ("summary".equals(token)) {
																if (jp.nextToken() == JsonToken.START_OBJECT) {
																	while (jp.nextToken() != JsonToken.END_OBJECT) {
																		if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																			token = jp.getCurrentName();

																			if ("direction".equals(token)) {
																				jp.nextToken();
																				summaryDirection = jp.getText();
																			} else if ("content".equals(token)) {
																				jp.nextToken();

																				// get summary and try to get image
																				summaryContent = jp.getText();
																				summaryText = Utils.trim(Jsoup.parse(summaryContent).text());
																				if (summaryText.length() > 250) {
																					summaryText = summaryText.substring(0, 250);
																				}

																				// get image

																				Matcher imgSrcMatcher = imgPattern.matcher(summaryContent);
																				if (imgSrcMatcher.find()) {
																					contentImageHref = imgSrcMatcher.group(1);
																					if (contentImageHref.startsWith("//")) {
																						contentImageHref = "http:" + contentImageHref;
																					}
																				}

																				// get video

																				Matcher youTubeMatcher = youtubePattern.matcher(summaryContent);
																				if (youTubeMatcher.find()) {
																					String videoId = youTubeMatcher.group(1);
																					contentImageHref = "http://i.ytimg.com/vi/" + videoId + "/default.jpg";
																				}
																			}
																		}
																	}
																}
															} else if ("enclosure".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
																			enclosureType = "";
																			enclosureHref = "";
																			while (jp.nextToken() != JsonToken.END_OBJECT) {
																				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																					token = jp.getCurrentName();

																					if ("href".equals(token)) {
																						jp.nextToken();
																						enclosureHref = jp.getText();
																					} else if ("type".equals(token)) {
																						jp.nextToken();
																						enclosureType = jp.getText();
																					}
																				}
																			}

																			if (mimeType.getType(enclosureType) == MimeType.IMAGE) {
																				if (TextUtils.isEmpty(enclosureImageHref)) {
																					enclosureImageType = enclosureType;
																					enclosureImageHref = enclosureHref;
																				}
																			} else if (mimeType.getType(enclosureType) == MimeType.AUDIO) {
																				if (TextUtils.isEmpty(enclosureAudioHref)) {
																					enclosureAudioType = enclosureType;
																					enclosureAudioHref = enclosureHref;
																				}
																			} else if (mimeType.getType(enclosureType) == MimeType.VIDEO) {
																				if (TextUtils.isEmpty(enclosureVideoHref)) {
																					enclosureVideoType = enclosureType;
																					enclosureVideoHref = enclosureHref;
																				}
																			}
																		}
																	}
																}
															} else if ("alternate".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
																			while (jp.nextToken() != JsonToken.END_OBJECT) {
																				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																					token = jp.getCurrentName();

																					if ("href".equals(token)) {
																						jp.nextToken();
																						href = jp.getText();
																					}
																				}
																			}
																		}
																	}
																}
															} else if ("author".equals(token)) {
																jp.nextToken();
																author = jp.getText();
															} else if ("origin".equals(token)) {
																if (jp.nextToken() == JsonToken.START_OBJECT) {
																	while (jp.nextToken() != JsonToken.END_OBJECT) {
																		if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																			token = jp.getCurrentName();

																			if ("streamId".equals(token)) {
																				jp.nextToken();
																				originId = jp.getText();
																			} else if ("title".equals(token)) {
																				jp.nextToken();
																				originTitle = jp.getText();
																			} else if ("htmlUrl".equals(token)) {
																				jp.nextToken();
																				originHtmlUrl = jp.getText();
																			}
																		}
																	}
																}
															}
														}
													}

													Article article = new Article(id, crawlTimeMsec, timestampUsec, title, published, updated, summaryDirection, summaryContent, summaryText, href, author, contentImageHref, originId, originTitle, originHtmlUrl, articleTag, accountId);
													article.setEnclosureImageType(enclosureImageType);
													article.setEnclosureImageHref(enclosureImageHref);
													article.setEnclosureAudioType(enclosureAudioType);
													article.setEnclosureAudioHref(enclosureAudioHref);
													article.setEnclosureVideoType(enclosureVideoType);
													article.setEnclosureVideoHref(enclosureVideoHref);

													articleArrayList.add(article);

													// clean up for next loop

													enclosureImageType = "";
													enclosureImageHref = "";
													enclosureAudioType = "";
													enclosureAudioHref = "";
													enclosureVideoType = "";
													enclosureVideoHref = "";
													contentImageHref = "";

													articleStateArrayList.add(new ArticleState(id, timestampUsec, is_read, is_starred));

													is_read = false;
													is_starred = false;

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		articleJsonFile.delete();

		// insert articles
		SearchArticleDatabase.deleteAll(context, authority, accountId);
		SearchArticleDatabase.bulkInsert(context, articleArrayList, authority, accountId);

		// clean up articleArrayList
		articleArrayList.clear();

		// insert state
		ArticleStateDatabase.bulkInsert(context, articleStateArrayList, authority, accountId);
		articleStateArrayList.clear();

		return true;
	}

	public static boolean parseAndStoreSearchStarredArticle(Context context, File articleJsonFile, String articleTag, String authority, String accountId, String continuation) {
		if (!(context instanceof Context)) {
			return false;
		}
		if (!(articleJsonFile instanceof File)) {
			return false;
		}
		if (TextUtils.isEmpty(articleTag)) {
			return false;
		}
		if (TextUtils.isEmpty(accountId)) {
			return false;
		}

		Pattern imgPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Pattern youtubePattern = Pattern.compile("<iframe[^>]+id\\s*=\\s*['\"]youtube\\-([^'\"]+)['\"][^>]*>");

		Pattern readStatePattern = Pattern.compile("^user/[0-9]+/state/read$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern starredStatePattern = Pattern.compile("^user/[0-9]+/state/starred$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		MimeType mimeType = new MimeType();

		JsonFactory jsonFactory = new JsonFactory();

		String token;

		ArrayList<Article> articleArrayList = new ArrayList<Article>();
		ArrayList<ArticleState> articleStateArrayList = new ArrayList<ArticleState>();

		String summaryContent = "";
		String summaryText = "";

		String enclosureType;
		String enclosureHref;

		// working vars

		boolean is_read = false;
		boolean is_starred = false;

		// final vars

		String id = "";
		String crawlTimeMsec = "";
		String timestampUsec = "";
		String title = "";
		String published = "";
		String updated = "";
		String summaryDirection = "";
		String href = "";
		String author = "";

		String enclosureImageType = "";
		String enclosureImageHref = "";
		String enclosureAudioType = "";
		String enclosureAudioHref = "";
		String enclosureVideoType = "";
		String enclosureVideoHref = "";
		String contentImageHref = "";

		String originId = "";
		String originTitle = "";
		String originHtmlUrl = "";

		try (JsonParser jp = jsonFactory.createJsonParser(articleJsonFile)) {

			if (jp.nextToken() != JsonToken.START_OBJECT) {
				return false;
			}

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
					token = jp.getCurrentName();

					if ("articles".equals(token)) {
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
									token = jp.getCurrentName();

									if ("items".equals(token)) {
										if (jp.nextToken() == JsonToken.START_ARRAY) {
											while (jp.nextToken() != JsonToken.END_ARRAY) {
												if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
													id = crawlTimeMsec = timestampUsec = title = published = updated = summaryDirection = summaryContent = summaryText = href = author = originId = originTitle = originHtmlUrl = "";

													while (jp.nextToken() != JsonToken.END_OBJECT) {
														if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
															token = jp.getCurrentName();

															if ("id".equals(token)) {
																jp.nextToken();
																id = jp.getText();
															} else if ("categories".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (readStatePattern.matcher(jp.getText()).matches()) {
																			is_read = true;
																		}
																		if (starredStatePattern.matcher(jp.getText()).matches()) {
																			is_starred = true;
																		}
																	}
																}
															} else if ("crawlTimeMsec".equals(token)) {
																jp.nextToken();
																crawlTimeMsec = jp.getText();
															} else if ("timestampUsec".equals(token)) {
																jp.nextToken();
																timestampUsec = jp.getText();
															} else if ("title".equals(token)) {
																jp.nextToken();
																title = jp.getText();
															} else if ("published".equals(token)) {
																jp.nextToken();
																published = jp.getText();
															} else if ("updated".equals(token)) {
																jp.nextToken();
																updated = jp.getText();
															} else if ("summary".equals(token)) {
																if (jp.nextToken() == JsonToken.START_OBJECT) {
																	while (jp.nextToken() != JsonToken.END_OBJECT) {
																		if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																			token = jp.getCurrentName();

																			if ("direction".equals(token)) {
																				jp.nextToken();
																				summaryDirection = jp.getText();
																			} else if ("content".equals(token)) {
																				jp.nextToken();

																				// get summary and try to get image
																				summaryContent = jp.getText();
																				summaryText = Utils.trim(Jsoup.parse(summaryContent).text());
																				if (summaryText.length() > 250) {
																					summaryText = summaryText.substring(0, 250);
																				}

																				// get image

																				Matcher imgSrcMatcher = imgPattern.matcher(summaryContent);
																				if (imgSrcMatcher.find()) {
																					contentImageHref = imgSrcMatcher.group(1);
																					if (contentImageHref.startsWith("//")) {
																						contentImageHref = "http:" + contentImageHref;
																					}
																				}

																				// get video

																				Matcher youTubeMatcher = youtubePattern.matcher(summaryContent);
																				if (youTubeMatcher.find()) {
																					String videoId = youTubeMatcher.group(1);
																					contentImageHref = "http://i.ytimg.com/vi/" + videoId + "/default.jpg";
																				}
																			}
																		}
																	}
																}
															} else if ("enclosure".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
																			enclosureType = "";
																			enclosureHref = "";
																			while (jp.nextToken() != JsonToken.END_OBJECT) {
																				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																					token = jp.getCurrentName();

																					if ("href".equals(token)) {
																						jp.nextToken();
																						enclosureHref = jp.getText();
																					} else if ("type".equals(token)) {
																						jp.nextToken();
																						enclosureType = jp.getText();
																					}
																				}
																			}

																			if (mimeType.getType(enclosureType) == MimeType.IMAGE) {
																				if (TextUtils.isEmpty(enclosureImageHref)) {
																					enclosureImageType = enclosureType;
																					enclosureImageHref = enclosureHref;
																				}
																			} else if (mimeType.getType(enclosureType) == MimeType.AUDIO) {
																				if (TextUtils.isEmpty(enclosureAudioHref)) {
																					enclosureAudioType = enclosureType;
																					enclosureAudioHref = enclosureHref;
																				}
																			} else if (mimeType.getType(enclosureType) == MimeType.VIDEO) {
																				if (TextUtils.isEmpty(enclosureVideoHref)) {
																					enclosureVideoType = enclosureType;
																					enclosureVideoHref = enclosureHref;
																				}
																			}
																		}
																	}
																}
															} else if ("alternate".equals(token)) {
																if (jp.nextToken() == JsonToken.START_ARRAY) {
																	while (jp.nextToken() != JsonToken.END_ARRAY) {
																		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
																			while (jp.nextToken() != JsonToken.END_OBJECT) {
																				if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																					token = jp.getCurrentName();

																					if ("href".equals(token)) {
																						jp.nextToken();
																						href = jp.getText();
																					}
																				}
																			}
																		}
																	}
																}
															} else if ("author".equals(token)) {
																jp.nextToken();
																author = jp.getText();
															} else if ("origin".equals(token)) {
																if (jp.nextToken() == JsonToken.START_OBJECT) {
																	while (jp.nextToken() != JsonToken.END_OBJECT) {
																		if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
																			token = jp.getCurrentName();

																			if ("streamId".equals(token)) {
																				jp.nextToken();
																				originId = jp.getText();
																			} else if ("title".equals(token)) {
																				jp.nextToken();
																				originTitle = jp.getText();
																			} else if ("htmlUrl".equals(token)) {
																				jp.nextToken();
																				originHtmlUrl = jp.getText();
																			}
																		}
																	}
																}
															}
														}
													}

													Article article = new Article(id, crawlTimeMsec, timestampUsec, title, published, updated, summaryDirection, summaryContent, summaryText, href, author, contentImageHref, originId, originTitle, originHtmlUrl, articleTag, accountId);
													article.setEnclosureImageType(enclosureImageType);
													article.setEnclosureImageHref(enclosureImageHref);
													article.setEnclosureAudioType(enclosureAudioType);
													article.setEnclosureAudioHref(enclosureAudioHref);
													article.setEnclosureVideoType(enclosureVideoType);
													article.setEnclosureVideoHref(enclosureVideoHref);

													articleArrayList.add(article);

													// clean up for next loop

													enclosureImageType = "";
													enclosureImageHref = "";
													enclosureAudioType = "";
													enclosureAudioHref = "";
													enclosureVideoType = "";
													enclosureVideoHref = "";
													contentImageHref = "";

													articleStateArrayList.add(new ArticleState(id, timestampUsec, is_read, is_starred));

													is_read = false;
													is_starred = false;

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		articleJsonFile.delete();

		// insert articles
		SearchStarredArticleDatabase.deleteAll(context, authority, accountId);
		SearchStarredArticleDatabase.bulkInsert(context, articleArrayList, authority, accountId);

		// clean up articleArrayList
		articleArrayList.clear();

		// insert state
		ArticleStateDatabase.bulkInsert(context, articleStateArrayList, authority, accountId);
		articleStateArrayList.clear();

		return true;
	}

}
