package app.data.forum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What is known of one forum module: its server, config, forums, topics and session.
 */
public class ForumData {
    public final long moduleId;
    public String url;
    public Map<String, Object> config;
    public List<ForumItem> forums;
    public final Map<String, List<String>> topics = new HashMap<>();
    public String session;

    public ForumData(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isRestricted() {
        return config != null && Boolean.TRUE.equals(config.get("restricted"));
    }

    public boolean isSearchSupported() {
        return config != null && Boolean.TRUE.equals(config.get("search"));
    }

    /** A signed-in session exists. */
    public boolean hasSession() {
        return session != null;
    }

    public boolean isSignedIn() {
        return hasSession();
    }
}
