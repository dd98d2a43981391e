package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends the platform's requests over HTTP, one at a time, each on its own thread: a GET of
 * ServerConfig.serverAddress + url, with the request's params and the page's added params as a
 * query of name=value pairs. The reply is UTF-8 text, one row a line, each row name=value pairs
 * joined by '&'. Names and values travel percent-encoded (UTF-8 bytes; '+' also reads as a
 * space). The rows go to the handler's storeResponses and then dispatchResponses, on the
 * display's event thread; a failure (no connection, an HTTP code other than 200) goes to its
 * showError. A request that was cancelled, or replaced by a newer one, is dropped with its reply.
 */
final class RequestSender {
    private GameView app;
    private ResponseHandler handler;
    private boolean closed;
    private Request current;
    private HttpConnection connection;
    /**
     * Parsed replies by cache key, kept for this sender's life and shared by every request with
     * that key.
     */
    private Hashtable cache;

    RequestSender(GameView app, ResponseHandler handler) {
        this.app = app;
        this.handler = handler;
        this.cache = new Hashtable();
    }

    /**
     * Lets requests through again after close.
     */
    final void open() {
        closed = false;
    }

    /**
     * Drops the request in flight and lets none through until open.
     */
    final void close() {
        closed = true;
        cancel();
    }

    /**
     * Drops the request in flight: its connection is closed and its reply is not used.
     */
    final synchronized void cancel() {
        // current is cleared before the connection closes, so a fetch that has not yet registered
        // its connection still drops its reply.
        current = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
            connection = null;
        }
    }

    final void send(Request request, RequestParam[] params) {
        if (closed) {
            return;
        }
        StringBuffer address = new StringBuffer();
        if (!request.redirect || request.url.indexOf("://") < 0) {
            address.append(ServerConfig.serverAddress);
        }
        address.append(request.url);
        // A url that already carries a query is continued with '&'.
        char separator = request.url.indexOf('?') < 0 ? '?' : '&';
        if (request.params != null) {
            // Hashtable order is unspecified, so the order of the params in the query can vary.
            Enumeration names = request.params.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                address.append(separator).append(encode(name)).append('=').append(encode((String) request.params.get(name)));
                separator = '&';
            }
        }
        for (int i = 0; params != null && i < params.length; i++) {
            address.append(separator).append(encode(params[i].name)).append('=').append(encode(params[i].value));
            separator = '&';
        }
        // Cancelling first makes the previous fetch see current change and drop its reply.
        cancel();
        synchronized (this) {
            current = request;
        }
        // begin runs on the caller's thread, before the fetch thread starts.
        handler.begin();
        final Request sent = request;
        final String url = address.toString();
        new Thread() {
            public void run() {
                fetch(sent, url);
            }
        }.start();
    }

    private void fetch(Request request, String url) {
        // A cache hit skips the network; the rows still go through the current check below.
        Hashtable[] rows = request.cache.length() == 0 ? null : (Hashtable[]) cache.get(request.cache);
        String error = null;
        HttpConnection http = null;
        try {
            if (rows == null) {
                http = (HttpConnection) Connector.open(url);
                synchronized (this) {
                    // Cancelled or replaced while opening: return without registering; finally
                    // still closes http.
                    if (current != request) {
                        return;
                    }
                    // Registered so cancel can close it mid-read; the failing read lands in the
                    // catch and the current check then drops it.
                    connection = http;
                }
                int code = http.getResponseCode();
                if (code != HttpConnection.HTTP_OK) {
                    error = "\u670d\u52a1\u5668\u9519\u8bef(" + code + "), \u8bf7\u91cd\u8bd5!";
                } else {
                    InputStream in = http.openInputStream();
                    rows = readRows(in);
                    in.close();
                    if (request.cache.length() != 0) {
                        // Only a 200 reply is cached, so an error is retried next time.
                        cache.put(request.cache, rows);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends here, a malformed percent escape in the reply included.
            error = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25, \u8bf7\u91cd\u8bd5!";
        } finally {
            if (http != null) {
                try {
                    http.close();
                } catch (IOException e) {
                }
            }
        }
        synchronized (this) {
            // A newer send or a cancel since this fetch began: the result, error included, is
            // dropped without a message.
            if (current != request) {
                return;
            }
            current = null;
            connection = null;
        }
        final Hashtable[] batch = rows;
        final String message = error;
        // The handler runs on the display's event thread, not on this one.
        app.display.callSerially(new Runnable() {
            public void run() {
                // Runs on the display's event thread, which an exception would end.
                try {
                    if (message != null) {
                        handler.showError(message);
                        return;
                    }
                    handler.storeResponses(batch);
                    handler.dispatchResponses(batch);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static Hashtable[] readRows(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // A read of 0 bytes also ends the body.
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        // The body is plain ASCII: every other character arrives percent-encoded.
        String body = new String(buffer.toByteArray());
        Vector rows = new Vector();
        int start = 0;
        while (start < body.length()) {
            int end = body.indexOf('\n', start);
            if (end < 0) {
                end = body.length();
            }
            // trim also drops the '\r' of CRLF lines.
            String line = body.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            Hashtable row = new Hashtable();
            int from = 0;
            // Pairs without '=' or with an empty name are skipped: "a=1&&=x&b=%41" gives {a: "1",
            // b: "A"}. A duplicate name keeps its last value.
            while (from <= line.length()) {
                int to = line.indexOf('&', from);
                if (to < 0) {
                    to = line.length();
                }
                int eq = line.indexOf('=', from);
                if (eq > from && eq < to) {
                    row.put(decode(line.substring(from, eq)), decode(line.substring(eq + 1, to)));
                }
                from = to + 1;
            }
            // A non-blank line with no valid pair still yields an empty row.
            rows.addElement(row);
        }
        Hashtable[] result = new Hashtable[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private static String encode(String text) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                // Letters, digits, '-', '_' and '.' pass as they are; every other byte becomes
                // %XX, so "a b" becomes "a%20b".
                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
                    out.append((char) b);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (IOException e) {
        }
        return out.toString();
    }

    private static String decode(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                // Takes exactly two hex digits; a short or non-hex escape throws, and the whole
                // reply becomes the network error.
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Writes only the low byte of c.
                out.write(c == '+' ? ' ' : c);
            }
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Big-endian, as the result values ResponseHandler unpacks are written.
     */
    static short readShort(byte[] data, int offset) {
        // Bytes 0x01 0x2C give 300; 0xFF 0xFE give -2, since the cast keeps the sign.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }
}
