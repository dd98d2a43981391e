package unnamed;

import java.util.Hashtable;

/**
 * One request to the platform: url is relative to ServerConfig.serverAddress, except that a
 * redirect may name a whole address ("http://..."). params are sent with it. A request with a
 * cache key is answered from the rows kept under that key once they have been fetched.
 */
public final class Request {
    /**
     * A redirect skips the server prefix only when its url also contains "://".
     */
    public boolean redirect;
    public String url = "";
    public Hashtable params;
    /**
     * An empty key means never cached; any other key makes later requests reuse the first reply.
     */
    String cache = "";

    public final void setCache(String key) {
        cache = key;
    }
}
