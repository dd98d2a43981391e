package unnamed;

/**
 * Told of each result row of the platform: the result id the server gave it and its code and
 * message.
 */
public interface GameListener {
    /**
     * Called once for each result row; PlatformListener treats id 9 as a rank list.
     */
    public void onResponse(int id, Response result);
}
