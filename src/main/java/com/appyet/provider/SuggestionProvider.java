package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches that the search field suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.malayalam.songs.lyrics.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
