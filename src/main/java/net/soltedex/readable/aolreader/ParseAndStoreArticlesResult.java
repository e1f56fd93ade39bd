/*
 * Mutable pair of the last article id and a row count, filled by the constructor or overwritten
 * together through setValues; both fields are also public.
 */
package net.soltedex.readable.aolreader;

public class ParseAndStoreArticlesResult {
	public String mLastArticleId;
	public int    mRows;
	
	public ParseAndStoreArticlesResult(String lastArticleId, int rows) {
		mLastArticleId = lastArticleId;
		mRows          = rows;
	}
	
	public void setValues(String lastArticleId, int rows) {
		mLastArticleId = lastArticleId;
		mRows          = rows;
	}
	
	public String getLastArticleId() {
		return mLastArticleId;
	}
	
	public int getRows() {
		return mRows;
	}
}
