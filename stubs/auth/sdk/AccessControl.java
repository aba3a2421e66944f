/*
 *  Stand-in for the session host's SDK: the host's side of a connection, which the host
 *  hands to a module; only the members that the StartSession module calls.
 */
package auth.sdk;

import java.util.Hashtable;

public interface AccessControl {
    void send(String opcode, Hashtable args);
    boolean connect(String reason);
    void disconnect(String reason);
    String getServiceStartCommand(String sessionType);
    String getDefaultSessionHost();
    int getDefaultSessionPort();
}
