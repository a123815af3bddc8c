/*
 * Stand-in for the forum server that a Forum module's URL names (not part of the app): a small
 * XML-RPC server on loopback that keeps its forums, topics and users in memory, loaded from a data
 * file (stubs/data/forum.json unless the system property forum.data names another). It checks
 * logins, hands out sessions and searches topic titles for real.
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
import java.util.ArrayList;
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
        public String username;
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

    public static class Data {
        public Map<String, Object> config;
        public List<User> users;
        public List<Forum> forums;
        public List<Topic> topics;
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
            default:
                throw new XmlRpcException("Unknown method " + method);
        }
    }

    private Map<String, Object> login(String username, String password) {
        Map<String, Object> result = new HashMap<>();
        for (User user : data.users) {
            if (user.username.equals(username) && user.password.equals(password)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                result.put("result", true);
                result.put("session", session);
                return result;
            }
        }
        result.put("result", false);
        result.put("message", "Wrong username or password");
        return result;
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
