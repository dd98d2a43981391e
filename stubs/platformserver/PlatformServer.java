package platformserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the online platform's game server (an outside service), plain Java SE, on this
 * machine's loopback. It answers each URL the game's client (unnamed.RequestSender) sends with
 * rows computed from the request and from what it holds: guest logins and their sessions, each
 * player's best uploaded score and data, and the feed of uploaded achievements. An uploaded score
 * shows on the score top list; the payment URLs always answer unpaid. The wire: GET with a query
 * of name=value pairs; the reply is UTF-8 text, one row a line, each row name=value pairs joined
 * by '&', percent-encoded. Unknown URLs answer 404.
 *
 * Start: java -cp target/classes platformserver.PlatformServer [port [gameServerAddress]]
 * (port 8765 by default). The game finds it through the setting GTS-Platform-URL, e.g.
 * -DGTS-Platform-URL=http://127.0.0.1:8765/ . gameServerAddress is what its login hands out as
 * the game_server setting (by default its own address).
 */
public final class PlatformServer implements HttpHandler {
    private HttpServer http;
    private String gameServer;
    private Hashtable players = new Hashtable();
    private Hashtable sessions = new Hashtable();
    private Vector feeds = new Vector();
    private int guests;

    /**
     * Listens on the loopback at port (0: any free port); gameServer may be null.
     */
    public PlatformServer(int port, String gameServer) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        this.gameServer = gameServer;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("platform server at " + server.address());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The address the game's setting names, ending with '/'.
     */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void handle(HttpExchange exchange) throws IOException {
        Hashtable params = new Hashtable();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        }
        Vector rows;
        synchronized (this) {
            rows = answer(exchange.getRequestURI().getPath().substring(1), params);
        }
        if (rows == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            for (int k = 0; k + 1 < row.length; k += 2) {
                body.append(k == 0 ? "" : "&").append(URLEncoder.encode(row[k], "UTF-8")).append('=')
                        .append(URLEncoder.encode(row[k + 1], "UTF-8"));
            }
            body.append('\n');
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static final class Player {
        String uid;
        String nick;
        String token;
        String sid;
        int score;
        String dataKey = "";
        String dataValue = "";
        long time;
    }

    private Vector answer(String path, Hashtable params) {
        Player me = null;
        String sid = param(params, "_sid");
        if (sid.length() > 0 && param(params, "_uid").equals(sessions.get(sid))) {
            me = (Player) players.get(sessions.get(sid));
        }
        String type = param(params, "_type");
        Vector rows = new Vector();
        if (path.equals("index.m")) {
            rows.addElement(new String[] { "type", "title", "text", "\u793e\u533a\u9996\u9875" });
            rows.addElement(text(me == null ? "\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55" : "\u6b22\u8fce, " + me.nick));
            rows.addElement(link("\u5728\u7ebf\u73a9\u5bb6", "onlineList.m", me));
            if (me == null) {
                rows.addElement(link("\u767b\u5f55", "loginInput.m", me));
            } else {
                rows.addElement(link("\u4e2a\u4eba\u8d44\u6599", "profile.m", me));
                rows.addElement(link("\u9000\u51fa\u767b\u5f55", "logout.m", me));
            }
            rows.addElement(link("\u5e2e\u52a9", "help.m", me));
        } else if (path.equals("scoreTop.m")) {
            // The score top list is data: the game shows it on its own screen (38).
            addRankRows(rows);
            rows.addElement(result(9, 0, "\u6392\u884c\u699c\u5df2\u66f4\u65b0"));
        } else if (path.equals("profile.m")) {
            if (me == null) {
                // Without a session the profile sends the player to the login page.
                rows.addElement(new String[] { "type", "redirect", "href", "loginInput.m", "addField", "", "cache", "" });
            } else {
                rows.addElement(new String[] { "type", "title", "text", "\u4e2a\u4eba\u8d44\u6599" });
                rows.addElement(text(me.nick + " (" + me.uid + ")"));
                rows.addElement(text("\u6700\u9ad8\u79ef\u5206: " + me.score));
                rows.addElement(link("\u8fd4\u56de\u9996\u9875", "index.m", me));
            }
        } else if (path.equals("loginInput.m")) {
            rows.addElement(new String[] { "type", "title", "text", "\u767b\u5f55" });
            rows.addElement(text("\u4ee5\u6e38\u5ba2\u8eab\u4efd\u767b\u5f55\u793e\u533a"));
            rows.addElement(link("\u6e38\u5ba2\u767b\u5f55", "login.m", me));
        } else if (path.equals("login.m")) {
            if (me == null) {
                me = new Player();
                me.uid = "u" + (++guests);
                me.nick = "\u6e38\u5ba2" + guests;
                players.put(me.uid, me);
                sid = "s" + System.nanoTime();
                sessions.put(sid, me.uid);
                me.sid = sid;
            }
            me.token = Integer.toHexString((me.uid + sid).hashCode());
            rows.addElement(setting("_uid", me.uid));
            rows.addElement(setting("_sid", sid));
            rows.addElement(setting("_a8", Integer.toHexString(sid.hashCode())));
            rows.addElement(setting(me.uid, me.token));
            rows.addElement(setting("_vertifyValue", "0"));
            rows.addElement(setting("_vCInterval", "3"));
            rows.addElement(setting("game_server", gameServer != null ? gameServer : address()));
            rows.addElement(new String[] { "type", "title", "text", "\u767b\u5f55\u6210\u529f" });
            rows.addElement(text("\u6b22\u8fce, " + me.nick));
            rows.addElement(link("\u8fd4\u56de\u9996\u9875", "index.m", me));
        } else if (path.equals("logout.m")) {
            sessions.remove(sid);
            if (me != null) {
                me.sid = null;
            }
            rows.addElement(setting("_uid", ""));
            rows.addElement(setting("_sid", ""));
            rows.addElement(setting("_a8", ""));
            rows.addElement(text("\u5df2\u9000\u51fa\u767b\u5f55"));
            rows.addElement(link("\u8fd4\u56de\u9996\u9875", "index.m", null));
        } else if (path.equals("verify.m")) {
            boolean valid = me != null && me.token != null && me.token.equals(params.get(me.uid));
            rows.addElement(result(2, valid ? 0 : 1,
                    valid ? "\u9a8c\u8bc1\u901a\u8fc7" : "\u9a8c\u8bc1\u5931\u8d25, \u8bf7\u91cd\u65b0\u767b\u5f55"));
        } else if (path.equals("onlineList.m")) {
            rows.addElement(new String[] { "type", "title", "text", "\u5728\u7ebf\u73a9\u5bb6" });
            Enumeration online = sessions.elements();
            while (online.hasMoreElements()) {
                rows.addElement(text(((Player) players.get(online.nextElement())).nick));
            }
            if (sessions.size() == 0) {
                rows.addElement(text("\u6682\u65e0\u5728\u7ebf\u73a9\u5bb6"));
            }
            rows.addElement(link("\u8fd4\u56de\u9996\u9875", "index.m", me));
        } else if (path.equals("help.m")) {
            rows.addElement(new String[] { "type", "title", "text", "\u5e2e\u52a9" });
            rows.addElement(text("\u767b\u5f55\u540e\u53ef\u4e0a\u4f20\u6e38\u620f\u79ef\u5206"));
            rows.addElement(text("\u79ef\u5206\u6392\u884c\u663e\u793a\u5404\u73a9\u5bb6\u7684\u6700\u9ad8\u79ef\u5206"));
            rows.addElement(link("\u8fd4\u56de\u9996\u9875", "index.m", me));
        } else if (path.equals("invoke/getFeedInfo.m")) {
            for (int i = feeds.size() - 1; i >= 0; i--) {
                String[] feed = (String[]) feeds.elementAt(i);
                if (type.equals("0") || type.equals(feed[9])) {
                    rows.addElement(feed);
                }
            }
            rows.addElement(result(1504 + Integer.parseInt(type), 0, rows.size() + "\u6761\u52a8\u6001"));
        } else if (path.equals("invoke/uploadData.m")) {
            if (me == null) {
                rows.addElement(result(2100, 1, "\u8bf7\u5148\u767b\u5f55\u793e\u533a, \u518d\u4e0a\u4f20\u6210\u7ee9"));
            } else {
                int score = Integer.parseInt(param(params, "_score"));
                if (score >= me.score) {
                    me.score = score;
                    me.time = System.currentTimeMillis() / 1000;
                }
                if (param(params, "_dataValue").length() > 0) {
                    me.dataKey = param(params, "_dataKey");
                    me.dataValue = param(params, "_dataValue");
                }
                String extInfo = param(params, "_extInfo");
                int colon = extInfo.indexOf(':');
                if (colon > 0) {
                    feeds.addElement(new String[] { "type", "list", "id", "9", "uid", me.uid, "nickName", me.nick,
                            "iType", extInfo.substring(0, colon), "score", String.valueOf(score), "dataValue",
                            extInfo.substring(colon + 1), "time", String.valueOf(System.currentTimeMillis() / 1000) });
                }
                addRankRows(rows);
                rows.addElement(result(9, 0, "\u4e0a\u4f20\u6210\u529f! \u79ef\u5206" + score + ", \u6392\u540d\u7b2c"
                        + (ranked().indexOf(me) + 1)));
            }
        } else if (path.equals("invoke/pay.m")) {
            rows.addElement(result(type.equals("2") ? 2 : 1, 1, "\u5c1a\u672a\u4ed8\u8d39"));
        } else {
            return null;
        }
        return rows;
    }

    /**
     * The list rows of the players with a score, best first.
     */
    private void addRankRows(Vector rows) {
        Vector top = ranked();
        for (int i = 0; i < top.size(); i++) {
            Player p = (Player) top.elementAt(i);
            rows.addElement(new String[] { "type", "list", "id", "9", "uid", p.uid, "nickName", p.nick, "score",
                    String.valueOf(p.score), "time", String.valueOf(p.time), "dataKey", p.dataKey, "dataValue",
                    p.dataValue });
        }
    }

    private Vector ranked() {
        Vector top = new Vector();
        Enumeration all = players.elements();
        while (all.hasMoreElements()) {
            Player p = (Player) all.nextElement();
            if (p.time == 0) {
                continue;
            }
            int at = 0;
            while (at < top.size() && ((Player) top.elementAt(at)).score >= p.score) {
                at++;
            }
            top.insertElementAt(p, at);
        }
        return top;
    }

    private static String param(Hashtable params, String name) {
        String value = (String) params.get(name);
        return value == null ? "" : value;
    }

    private static String[] text(String text) {
        return new String[] { "type", "text", "text", text };
    }

    private static String[] setting(String name, String value) {
        return new String[] { "type", "setting", "name", name, "value", value };
    }

    private static String[] result(int id, int code, String msg) {
        return new String[] { "type", "result", "id", String.valueOf(id), "code", String.valueOf(code), "msg", msg };
    }

    /**
     * A link to a page; it carries the session, since a followed link sends only what it adds.
     */
    private static String[] link(String text, String href, Player me) {
        String fields = "";
        if (me != null) {
            fields = "_uid=" + me.uid + "&_sid=" + me.sid;
        }
        return new String[] { "type", "link", "text", text, "href", href, "addField", fields };
    }
}
