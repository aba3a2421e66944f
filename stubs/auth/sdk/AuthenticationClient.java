/*
 *  Stand-in for the session host's SDK: the interface of a module's client,
 *  with only the members that StartSessionClient implements.
 */
package auth.sdk;

import java.util.Hashtable;

public interface AuthenticationClient {
    void close();
    boolean connReq(Hashtable arg);
    String getGlobalName();
    String getLocalName();
    String getModuleName();
    String getServiceInitCommand();
    String getSessionManagerId();
    boolean message(String opcode, Hashtable args);
}
