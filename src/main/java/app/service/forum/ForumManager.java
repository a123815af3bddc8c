/*
 * Talks to each forum module's XML-RPC server, decoding the untyped maps and arrays of its replies
 * into ForumItem, Conversation, title lists and ServiceResult. Per-module state lives in a
 * ForumData that is created lazily and shared by all calls: the server url, the session and the
 * cached forums and topics. Most public calls start with prepare, which points the shared field
 * current at a module and refreshes its url. login and isLoggedIn act on whatever current holds at
 * that moment. loadForumConfig and loadForums read data.url without calling prepare, so prepare
 * must already have run for that module.
 */
package app.service.forum;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumData;
import app.data.forum.ForumItem;

/**
 * The client of the forum modules' XML-RPC servers. Each module's data is cached in one ForumData.
 * prepare picks the module that isLoggedIn and login speak of.
 */
@SuppressWarnings("unchecked")
public class ForumManager {
    private final ApplicationContext app;
    /**
     * Keyed by module id, with one ForumData per module for the life of this manager.
     */
    private final Map<Long, ForumData> forumData = new HashMap<>();
    /**
     * The module chosen by the last prepare call, or null before the first one.
     */
    private ForumData current;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * The lookup and the lazy creation share one lock, so two threads asking for the same id
     * receive the same instance.
     */
    public synchronized ForumData getForumData(long moduleId) {
        ForumData data = forumData.get(moduleId);
        if (data == null) {
            data = new ForumData(moduleId);
            forumData.put(moduleId, data);
        }
        return data;
    }

    /** The cached forum with this id, or null. */
    public ForumItem getForum(long moduleId, String forumId) {
        // Null until loadForums has run, or again after resetForums; either way the result here is
        // null.
        List<ForumItem> forums = getForumData(moduleId).forums;
        if (forums != null) {
            for (ForumItem item : forums) {
                if (item.id.equals(forumId)) return item;
            }
        }
        return null;
    }

    public void prepare(long moduleId) {
        current = getForumData(moduleId);
        // Read from the store on every prepare, so a changed module link takes effect on the next
        // call.
        current.url = app.dbAdapter.getModule(moduleId).getLink();
    }

    public boolean isLoggedIn() {
        return current != null && current.hasSession();
    }

    /** Signs in to the prepared module's forum; with no saved username it is read as a guest. */
    public void login(String username, String password) throws XmlRpcException {
        // With no saved username there is no server call and no exception, and the session stays
        // as it was.
        if (username == null) return;
        Map<String, Object> result = (Map<String, Object>) call(current, "forum.login", username, password);
        // A missing or non-boolean result field counts as failure, and the server's message
        // becomes the exception text.
        if (!Boolean.TRUE.equals(result.get("result"))) {
            throw new XmlRpcException((String) result.get("message"));
        }
        // Kept on the module's ForumData, so every later call for that module sends this session.
        current.session = (String) result.get("session");
    }

    public void loadForumConfig(long moduleId) throws XmlRpcException {
        ForumData data = getForumData(moduleId);
        data.config = (Map<String, Object>) call(data, "forum.getConfig");
    }

    public void loadForums(long moduleId) throws XmlRpcException {
        ForumData data = getForumData(moduleId);
        List<ForumItem> forums = new ArrayList<>();
        // The reply is an array of maps, one per forum; before sign-in the session sent is the
        // empty string.
        for (Object row : (Object[]) call(data, "forum.getForums", session(data))) {
            Map<String, Object> fields = (Map<String, Object>) row;
            ForumItem item = new ForumItem();
            item.id = (String) fields.get("id");
            item.parentId = (String) fields.get("parentId");
            item.name = (String) fields.get("name");
            // A missing flag is read as false.
            item.isCategory = Boolean.TRUE.equals(fields.get("isCategory"));
            item.accessible = Boolean.TRUE.equals(fields.get("accessible"));
            item.url = (String) fields.get("url");
            forums.add(item);
        }
        // The list is swapped in only after every row has parsed, so a failure midway leaves the
        // previous list in place.
        data.forums = forums;
    }

    public void resetForums(long moduleId) {
        getForumData(moduleId).forums = null;
    }

    public void resetTopics(long moduleId) {
        // Drops the cached titles of every forum in the module, not just one.
        getForumData(moduleId).topics.clear();
    }

    /** The titles of a forum's topics, cached until resetTopics. */
    public List<String> getTopics(long moduleId, String forumId) throws XmlRpcException {
        prepare(moduleId);
        List<String> topics = current.topics.get(forumId);
        if (topics == null) {
            // An empty reply is cached too, so only resetTopics causes a refetch.
            topics = titles(call(current, "forum.getTopics", session(current), forumId));
            current.topics.put(forumId, topics);
        }
        return topics;
    }

    /** The titles of the topics that match the query. */
    public List<String> searchTopics(long moduleId, String query) throws XmlRpcException {
        prepare(moduleId);
        // Search results are not cached; each query goes to the server.
        return titles(call(current, "forum.search", session(current), query));
    }

    /** Signs in to the module's forum and keeps the credentials for later starts. */
    public void signIn(long moduleId, String username, String password) throws XmlRpcException {
        prepare(moduleId);
        login(username, password);
        // Runs only when login did not throw. With a null username login returns early, and the
        // null pair is stored anyway.
        app.credentialStore.setCredentials(moduleId, username, password);
    }

    /** A 0-based page of the user's conversations; saved credentials sign in first. */
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        prepare(moduleId);
        // A missing session is first replaced through the saved credentials, which do nothing when
        // none are saved.
        if (!isLoggedIn()) {
            login(app.credentialStore.getUsername(current), app.credentialStore.getPassword(current));
        }
        Map<String, Object> reply = (Map<String, Object>) call(current, "forum.getConversations",
                session(current), page * pageSize, pageSize);
        ServiceResult<ConversationPage> result = result(reply);
        // On failure data stays null and only the message is set.
        if (result.success) {
            result.data = new ConversationPage();
            for (Object row : (Object[]) reply.get("conversations")) {
                Map<String, Object> fields = (Map<String, Object>) row;
                Conversation conversation = new Conversation();
                conversation.id = (String) fields.get("id");
                conversation.title = (String) fields.get("title");
                conversation.author = (String) fields.get("author");
                // XML-RPC dateTime values arrive as java.util.Date.
                conversation.date = (Date) fields.get("date");
                conversation.users = (Map<String, Object>) fields.get("users");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** Sends a new conversation; the result's data is its id. */
    public ServiceResult<String> newConversation(long moduleId, String recipient, String subject, String message) throws XmlRpcException {
        prepare(moduleId);
        Map<String, Object> reply = (Map<String, Object>) call(current, "forum.newConversation",
                session(current), recipient, subject, message);
        ServiceResult<String> result = result(reply);
        // Read whatever success says; it is null when the reply has no id.
        result.data = (String) reply.get("id");
        return result;
    }

    /** A conversation's messages, each as "author: text". */
    public List<String> getMessages(long moduleId, String conversationId) throws XmlRpcException {
        prepare(moduleId);
        List<String> messages = new ArrayList<>();
        for (Object row : (Object[]) call(current, "forum.getMessages", session(current), conversationId)) {
            Map<String, Object> fields = (Map<String, Object>) row;
            // String concatenation turns a missing author or body into the text null.
            messages.add(fields.get("author") + ": " + fields.get("body"));
        }
        return messages;
    }

    private static <T> ServiceResult<T> result(Map<String, Object> reply) {
        ServiceResult<T> result = new ServiceResult<>();
        // Shared by the calls that return a map, and read the same way login reads its reply.
        result.success = Boolean.TRUE.equals(reply.get("result"));
        result.message = (String) reply.get("message");
        return result;
    }

    private static List<String> titles(Object rows) {
        List<String> titles = new ArrayList<>();
        // Every element must be a String; any other type throws ClassCastException.
        for (Object title : (Object[]) rows) titles.add((String) title);
        return titles;
    }

    private static String session(ForumData data) {
        // The server receives an empty string rather than null when there is no session.
        return data.session == null ? "" : data.session;
    }

    private static Object call(ForumData data, String method, Object... params) throws XmlRpcException {
        // A new client and config are built for each call, from the url of the ForumData passed
        // in.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(data.url));
        } catch (MalformedURLException ex) {
            // Wrapped so that callers deal with only one exception type.
            throw new XmlRpcException(ex.getMessage(), ex);
        }
        // Apache XML-RPC takes these in milliseconds: 15 s to connect and 30 s to wait for the
        // reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }
}
