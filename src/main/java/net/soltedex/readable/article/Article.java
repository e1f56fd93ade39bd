/*
 * Mutable record of one stored article whose fields, times included, are all strings.
 * ArticleDatabase.bulkInsert copies almost every getter into a column of the same meaning.
 * getArticle and insertArticle move the same column set between a cursor and ContentValues without
 * using this class.
 */
package net.soltedex.readable.article;

public class Article {
    /**
     * Every field starts as "", so a default-built Article hands "" rather than null to
     * ArticleDatabase; a null passed to the constructor or a setter replaces that default.
     */
    private String mId                          = "";
    /**
     * Crawl time and timestamp are kept as text and never parsed here; ArticleDatabase sorts rows
     * by these columns.
     */
    private String mCrawlTimeMsec               = "";
    private String mTimestampUsec               = "";
    private String mTitle                       = "";
    private String mPublished                   = "";
    private String mUpdated                     = "";
    private String mSummaryDirection            = "";
    private String mSummaryContent              = "";
    /**
     * The stripped summary is a separate value set by callers; nothing here derives it from
     * mSummaryContent.
     */
    private String mStrippedSummaryContent      = "";
    private String mHref                        = "";
    private String mAuthor                      = "";
    private String mContentImageHref            = "";
    /**
     * The six enclosure fields have no constructor parameter and keep "" unless their setters are
     * called.
     */
    private String mEnclosureImageType          = "";
    private String mEnclosureImageHref          = "";
    private String mEnclosureAudioType          = "";
    private String mEnclosureAudioHref          = "";
    private String mEnclosureVideoType          = "";
    private String mEnclosureVideoHref          = "";
    /**
     * These three fields are filled from the origin_* constructor parameters.
     */
    private String mOriginalSubscriptionId      = "";
    private String mOriginalSubscriptionTitle   = "";
    private String mOriginalSubscriptionUrl     = "";
    /**
     * ArticleDatabase.bulkInsert does not read this value; it writes its own subscriptionId
     * argument into subscription_id.
     */
    private String mSubscriptionId              = "";
    /**
     * bulkInsert stores this value for each article, whereas insertArticle takes user_id from its
     * argument.
     */
    private String mUserId                      = "";
    
    /**
     * Leaves every field at "", for callers that fill the article through setters.
     */
    public Article()
    {
    }
    
    /**
     * Takes seventeen positional String parameters, so swapped arguments still compile;
     * alternate_href fills mHref, image_href fills mContentImageHref, and story_direction fills
     * mSummaryDirection.
     */
    public Article(String id, String crawl_time_msec,
             String timestamp_usec, String story_title,
             String story_published, String story_updated,
             String story_direction, String summary, 
             String stripped_summary, String alternate_href, 
             String author, String image_href, 
             String origin_stream_id, String origin_title,
             String origin_http_url, String subscription_id, 
             String user_id) {

        mId = id;
        mCrawlTimeMsec = crawl_time_msec;
        mTimestampUsec = timestamp_usec;
        mTitle = story_title;
        mPublished = story_published;
        mUpdated = story_updated;
        mSummaryDirection = story_direction;
        mSummaryContent = summary;
        mStrippedSummaryContent = stripped_summary;
        mHref = alternate_href;
        mAuthor = author;
        mContentImageHref = image_href;
        mOriginalSubscriptionId = origin_stream_id;
        mOriginalSubscriptionTitle = origin_title;
        mOriginalSubscriptionUrl = origin_http_url;
        mSubscriptionId = subscription_id;
        mUserId = user_id;
    }
    
    public void setId(String id) {
        mId = id;
    }

    public void setCrawlTimeMsec(String crawl_time_msec) {
        mCrawlTimeMsec = crawl_time_msec;
    }
    
    public void setTimestampUsec(String timestamp_usec) {
        mTimestampUsec = timestamp_usec;
    }
    
    public void setTitle(String story_title) {
        mTitle = story_title;
    }
    
    public void setPublished(String story_published) {
        mPublished = story_published;
    }
    
    public void setUpdated(String story_updated) {
        mUpdated = story_updated;
    }
    
    public void setSummaryDirection(String story_direction) {
        mSummaryDirection = story_direction;
    }
    
    /**
     * Summary content is stored exactly as given, with no stripping or trimming.
     */
    public void setSummaryContent(String summary) {
        mSummaryContent = summary;
    }
    
    public void setStrippedSummaryContent(String stripped_summary) {
        mStrippedSummaryContent = stripped_summary;
    }
    
    public void setHref(String alternate_href) {
        mHref = alternate_href;
    }
        
    public void setAuthor(String author) {
        mAuthor = author;
    }
    
    /**
     * This is separate from the enclosure image href and maps to the content_image_href column.
     */
    public void setContentImageHref(String image_href) {
        mContentImageHref = image_href;
    }
    
    /**
     * The type and href of each enclosure are set independently; nothing keeps the pair
     * consistent.
     */
    public void setEnclosureImageType(String enclosure_image_type) {
        mEnclosureImageType = enclosure_image_type;
    }
    
    public void setEnclosureImageHref(String enclosure_image_href) {
        mEnclosureImageHref = enclosure_image_href;
    }
    
    public void setEnclosureAudioType(String enclosure_audio_type) {
        mEnclosureAudioType = enclosure_audio_type;
    }
    
    public void setEnclosureAudioHref(String enclosure_audio_href) {
        mEnclosureAudioHref = enclosure_audio_href;
    }
    
    public void setEnclosureVideoType(String enclosure_video_type) {
        mEnclosureVideoType = enclosure_video_type;
    }
    
    public void setEnclosureVideoHref(String enclosure_video_href) {
        mEnclosureVideoHref = enclosure_video_href;
    }
    
    /**
     * origin_stream_id goes into the original subscription id, not into mSubscriptionId.
     */
    public void setOriginalSubscriptionId(String origin_stream_id) {
        mOriginalSubscriptionId = origin_stream_id;
    }
    
    public void setOriginalSubscriptionTitle(String origin_title) {
        mOriginalSubscriptionTitle = origin_title;
    }
    
    public void setOriginalSubscriptionUrl(String origin_http_url) {
        mOriginalSubscriptionUrl = origin_http_url;
    }
    
    public void setSubscriptionId(String subscription_id) {
        mSubscriptionId = subscription_id;
    }
    
    public void setUserId(String user_id) {
        mUserId = user_id;
    }
    
    /**
     * ArticleDatabase.getArticle and deleteArticle match rows against this value with id = ?.
     */
    public String getId() {
        return mId;
    }
    
    /**
     * When getArticle picks its single row, it sorts by this column, descending.
     */
    public String getCrawlTimeMsec() {
        return mCrawlTimeMsec;
    }
    
    /**
     * Returned as stored text; getLatestArticleTimestamp reads the same column back.
     */
    public String getTimestampUsec() {
        return mTimestampUsec;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public String getPublished() {
        return mPublished;
    }

    public String getUpdated() {
        return mUpdated;
    }
    
    public String getSummaryDirection() {
        return mSummaryDirection;
    }
    
    public String getSummaryContent() {
        return mSummaryContent;
    }
    
    public String getStrippedSummaryContent() {
        return mStrippedSummaryContent;
    }
    
    public String getHref() {
        return mHref;
    }
    
    public String getAuthor() {
        return mAuthor;
    }
    
    public String getContentImageHref() {
        return mContentImageHref;
    }
    
    public String getEnclosureImageType() {
        return mEnclosureImageType;
    }
    
    public String getEnclosureImageHref() {
        return mEnclosureImageHref;
    }
    
    public String getEnclosureAudioType() {
        return mEnclosureAudioType;
    }
    
    public String getEnclosureAudioHref() {
        return mEnclosureAudioHref;
    }
    
    public String getEnclosureVideoType() {
        return mEnclosureVideoType;
    }
    
    public String getEnclosureVideoHref() {
        return mEnclosureVideoHref;
    }
    
    public String getOriginalSubscriptionId() {
        return mOriginalSubscriptionId;
    }
    
    public String getOriginalSubscriptionTitle() {
        return mOriginalSubscriptionTitle;
    }
    
    public String getOriginalSubscriptionUrl() {
        return mOriginalSubscriptionUrl;
    }
    
    /**
     * Returns "" for a default Article and otherwise the last value set; getArticle does not
     * project this column.
     */
    public String getSubscriptionId() {
        return mSubscriptionId;
    }
    
    /**
     * getArticle's projection also leaves out user_id.
     */
    public String getUserId() {
        return mUserId;
    }
}
