package com.appyet.metadata;

public class MetadataSetting {
    /** 1 shows a search menu item, 2 the search field in the app bar. */
    public int SearchBarMode;
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;

    public int getSearchBarMode() {
        return SearchBarMode;
    }
}
