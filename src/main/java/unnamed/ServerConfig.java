package unnamed;

/**
 * Where the platform's server is. serverAddress is read by GameView from the setting named
 * PROPERTY (a JAD property, else a system property of the same name), and a reply's *_server
 * setting row moves it. Request urls are appended to it, so it ends with '/'.
 */
public final class ServerConfig {
    public static final String PROPERTY = "GTS-Platform-URL";
    /**
     * null until GameView sets it, and send appends it as it is.
     */
    public static String serverAddress;
}
