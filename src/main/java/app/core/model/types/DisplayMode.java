package app.core.model.types;

/** How a topic list was opened. */
public enum DisplayMode {
    Browse
}
