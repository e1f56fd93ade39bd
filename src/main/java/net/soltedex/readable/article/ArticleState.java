/*
 * Mutable record of an article's read and starred flags, together with its id and timestamp text;
 * nothing here persists or validates it.
 */
package net.soltedex.readable.article;

public class ArticleState {
    /**
     * The defaults are "" and false, so a default-built state reads as unread and unstarred.
     */
    private String mArticleId = "";
    private String mTimestampUsec = "";
    private boolean mIsRead = false;
    private boolean mIsStarred = false;
    
    public ArticleState()
    {
    }
    
    /**
     * Arguments are stored as given; a null id or timestamp replaces the "" default.
     */
    public ArticleState(String articleId, String timestampUsec,
            boolean isRead, boolean isStarred) {

        mArticleId = articleId;
        mTimestampUsec = timestampUsec;
        mIsRead = isRead;
        mIsStarred = isStarred;
    }
    
    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }
    
    public void setTimestampUsec(String timestampUsec) {
        mTimestampUsec = timestampUsec;
    }
    
    public void setIsRead(boolean isRead) {
        mIsRead = isRead;
    }
    
    public void setIsStarred(boolean isStarred) {
        mIsStarred = isStarred;
    }
    
    public String getArticleId() {
        return mArticleId;
    }
    
    public String getTimestampUsec() {
        return mTimestampUsec;
    }
    
    public boolean isRead() {
        return mIsRead;
    }
    
    public boolean isStarred() {
        return mIsStarred;
    }
}
