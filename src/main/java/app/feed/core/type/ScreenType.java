package app.feed.core.type;

/** The screens that the screen tracker tells apart. */
public enum ScreenType {
    FeedArticleView
}
