/*
 * Stand-in for the forum server that a Forum module's URL names (not part of the app): a small
 * XML-RPC server on loopback that keeps its forums, topics and users in memory, loaded from a data
 * file (stubs/data/forum.json unless the system property forum.data names another). It checks
 * logins, hands out sessions, searches topic titles, and pages and stores the signed-in user's
 * conversations for real.
 */
package stubs;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForumServer implements XmlRpcHandlerMapping, XmlRpcHandler {
    /** The port that the shipped metadata.json names. */
    public static final int PORT = 18631;
    private static ForumServer shared;

    public static class User {
        public String id;
        public String username;
        public String avatar;
        public String password;
        public boolean staff;
    }

    public static class Forum {
        public String id;
        public String parentId;
        public String name;
        public boolean isCategory;
        /** Only staff users may open it. */
        public boolean staff;
        public String url;
    }

    public static class Topic {
        public String forumId;
        public String title;
    }

    public static class Message {
        public String author;
        public String body;
    }

    public static class Conversation {
        public String id;
        public String title;
        public String author;
        public String to;
        public String date;
        public List<Message> messages;
    }

    public static class Data {
        public Map<String, Object> config;
        public List<User> users;
        public List<Forum> forums;
        public List<Topic> topics;
        public List<Conversation> conversations;
    }

    public final Data data;
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final WebServer webServer;

    public ForumServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        webServer.getXmlRpcServer().setHandlerMapping(this);
        webServer.start();
    }

    /** The server on PORT with the default data, started once per process. */
    public static synchronized ForumServer startShared() throws IOException {
        if (shared == null) {
            shared = new ForumServer(PORT, System.getProperty("forum.data", "stubs/data/forum.json"));
        }
        return shared;
    }

    public void stop() {
        webServer.shutdown();
    }

    @Override
    public XmlRpcHandler getHandler(String handlerName) {
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException {
        String method = request.getMethodName();
        switch (method) {
            case "forum.getConfig":
                return new HashMap<>(data.config);
            case "forum.login":
                return login((String) request.getParameter(0), (String) request.getParameter(1));
            case "forum.getForums":
                return forums(sessions.get((String) request.getParameter(0)));
            case "forum.getTopics":
                return titles((String) request.getParameter(1), null);
            case "forum.search":
                return titles(null, ((String) request.getParameter(1)).toLowerCase(Locale.ROOT));
            case "forum.getConversations":
                return conversations(sessions.get((String) request.getParameter(0)),
                        (Integer) request.getParameter(1), (Integer) request.getParameter(2));
            case "forum.newConversation":
                return newConversation(sessions.get((String) request.getParameter(0)), (String) request.getParameter(1),
                        (String) request.getParameter(2), (String) request.getParameter(3));
            case "forum.getMessages":
                return messages(sessions.get((String) request.getParameter(0)), (String) request.getParameter(1));
            default:
                throw new XmlRpcException("Unknown method " + method);
        }
    }

    private Map<String, Object> login(String username, String password) {
        for (User user : data.users) {
            if (user.username.equals(username) && user.password.equals(password)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                return reply(true, "session", session);
            }
        }
        return refused("Wrong username or password");
    }

    private Object[] forums(User user) {
        List<Object> rows = new ArrayList<>();
        for (Forum forum : data.forums) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", forum.id);
            row.put("parentId", forum.parentId);
            row.put("name", forum.name);
            row.put("isCategory", forum.isCategory);
            row.put("accessible", !forum.staff || (user != null && user.staff));
            if (forum.url != null) row.put("url", forum.url);
            rows.add(row);
        }
        return rows.toArray();
    }

    private static Map<String, Object> reply(boolean ok, String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", ok);
        result.put(key, value);
        return result;
    }

    private static Map<String, Object> refused(String message) {
        return reply(false, "message", message);
    }

    private User user(String key, boolean byName) {
        for (User user : data.users) {
            if ((byName ? user.username : user.id).equals(key)) return user;
        }
        return null;
    }

    /** The user's conversations, newest first, from start on. */
    private synchronized Map<String, Object> conversations(User user, int start, int count) {
        if (user == null) return refused("Please sign in to read your conversations");
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : data.conversations) {
            if (conversation.author.equals(user.id) || conversation.to.equals(user.id)) mine.add(conversation);
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        List<Object> rows = new ArrayList<>();
        for (Conversation conversation : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", conversation.id);
            row.put("title", conversation.title);
            row.put("author", conversation.author);
            row.put("date", Date.from(Instant.parse(conversation.date)));
            Map<String, Object> users = new HashMap<>();
            for (String id : new String[] {conversation.author, conversation.to}) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("username", user(id, false).username.getBytes(StandardCharsets.UTF_8));
                fields.put("icon_url", user(id, false).avatar);
                users.put(id, fields);
            }
            row.put("users", users);
            rows.add(row);
        }
        return reply(true, "conversations", rows.toArray());
    }

    private synchronized Map<String, Object> newConversation(User user, String recipient, String subject, String body) {
        if (user == null) return refused("Please sign in to start a conversation");
        User to = user(recipient, true);
        if (to == null) return refused("No user is called " + recipient);
        Conversation conversation = new Conversation();
        conversation.id = "c" + (data.conversations.size() + 1);
        conversation.title = subject;
        conversation.author = user.id;
        conversation.to = to.id;
        conversation.date = Instant.now().toString();
        Message message = new Message();
        message.author = user.id;
        message.body = body;
        conversation.messages = new ArrayList<>(List.of(message));
        data.conversations.add(conversation);
        return reply(true, "id", conversation.id);
    }

    private synchronized Object[] messages(User user, String conversationId) throws XmlRpcException {
        for (Conversation conversation : data.conversations) {
            if (conversation.id.equals(conversationId) && user != null
                    && (conversation.author.equals(user.id) || conversation.to.equals(user.id))) {
                List<Object> rows = new ArrayList<>();
                for (Message message : conversation.messages) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("author", user(message.author, false).username);
                    row.put("body", message.body);
                    rows.add(row);
                }
                return rows.toArray();
            }
        }
        throw new XmlRpcException("No such conversation");
    }

    /** Titles of the forum's topics, or of all topics whose title holds the query. */
    private Object[] titles(String forumId, String query) {
        List<Object> titles = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (forumId != null ? topic.forumId.equals(forumId) : topic.title.toLowerCase(Locale.ROOT).contains(query)) {
                titles.add(topic.title);
            }
        }
        return titles.toArray();
    }
}
