/*
 * Declares paired calls that attach and detach a listener for a ServerConfig.
 */
package unnamed;

public interface ListenerHost
{
    public void attachListener( ServerConfig configRef );

    public void detachListener( ServerConfig configRef );
}
