/*
 *  Stand-in for the session host's SDK: the interface of an authentication module,
 *  with only the members that the StartSession module implements.
 */
package auth.sdk;

import java.util.Hashtable;

public interface Authentication {
    String getName();
    String getVersion();
    AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access);
    void fini();
}
