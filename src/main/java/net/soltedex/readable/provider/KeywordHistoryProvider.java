/*
 * Recent-query suggestion provider under a fixed authority, recording each submitted query with no
 * second display line.
 */
package net.soltedex.readable.provider;

import android.content.SearchRecentSuggestionsProvider;

public class KeywordHistoryProvider extends SearchRecentSuggestionsProvider {
	public KeywordHistoryProvider() {
		setupSuggestions("net.soltedex.readable.keywordhistory", 
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
	}
}
