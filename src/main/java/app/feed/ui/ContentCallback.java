package app.feed.ui;

/** A screen whose content asks the host to act. */
public interface ContentCallback {
    void onContentAction();
}
