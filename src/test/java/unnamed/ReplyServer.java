package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A server for the client's failures: it answers every request, after delay ms, with the given
 * HTTP code and body, and counts its answers. EmulatorRunner loads it outside MicroEmulator's
 * loader, as it does the stand-in server.
 */
public final class ReplyServer implements HttpHandler {
    private final HttpServer http;
    private final int code;
    private final String body;
    private final long delay;
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile int answered;

    public ReplyServer(int code, String body, long delay) throws IOException {
        this.code = code;
        this.body = body;
        this.delay = delay;
        // Port 0 lets the system pick a free loopback port, and address() reports it. A backlog of
        // 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int answered() {
        return answered;
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The delay lets a test make the client time out before the answer comes.
            Thread.sleep(delay);
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            // The client has hung up.
        } finally {
            // Counted in finally, so a request whose client hung up still counts.
            answered++;
        }
    }
}
