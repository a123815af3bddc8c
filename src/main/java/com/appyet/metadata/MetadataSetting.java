package com.appyet.metadata;

public class MetadataSetting {
    /** 1 shows a search menu item, 2 the search field in the app bar. */
    public int SearchBarMode;

    public int getSearchBarMode() {
        return SearchBarMode;
    }
}
