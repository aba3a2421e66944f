package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

/*
 *  StartSessionClient - client class for StartSession module
 *
 */

public class StartSessionClient implements AuthenticationClient {
    protected AccessControl access;
    protected String myTokenType = null;
    protected String myTokenId = null;
    protected String localName;
    protected String globalName;
    protected Authentication module;
    protected String sessionType;
    protected String sessionOptions;

    /* constuctor stub */
    public StartSessionClient() {}

    /*
     *  StartSessionClient constructor
     */
    protected StartSessionClient(AccessControl access, Authentication module, String rawname,
            String logicalname, String sessionType, String sessionOptions) {
	this.access = access;
	this.module = module;
        this.sessionType = sessionType;
        this.sessionOptions = sessionOptions;
        // Whitespace-only options count as none, so no trailing " -- " is added to the start
        // command.
        if (this.sessionOptions != null) {
            this.sessionOptions = this.sessionOptions.trim();
            if (this.sessionOptions.length() == 0)
                this.sessionOptions = null;
        }
	localName = rawname;
	globalName = logicalname;
    }

    public void close() {
	/* nothing to do */
    }

    /* 
     * accept connection requests and save the token type/id
     */
    public boolean connReq(Hashtable arg) {
        /*
         *  get token type and id
         */
        myTokenType = (String)arg.get("type");
        myTokenId = (String)arg.get("id");
	// A missing id is allowed; only a missing type is refused, with a discInf sent before
	// returning false.
	if (myTokenType == null) {
	    /*
	     * tell the connection manager to disconnect the client
	     */
	    Hashtable discInfArgs = new Hashtable(3);
	    discInfArgs.put("access", "denied");
	    discInfArgs.put("cause", "invalid token type");
	    access.send("discInf", discInfArgs);
	    return false;
	}
        // Every request that carries a token type is accepted.
        return access.connect("all connections allowed");
    }

    /* 
     * the logical name (type.id) of this client
     */
    public String getGlobalName() {
	return globalName;
    }

    /*
     * the raw name (rawType.rawId) of this client
     */
    public String getLocalName() {
	return localName;
    }

    /**
     * required method for AuthenticationClient
     *
     */ 
    public String getModuleName() { return module.getName(); }

    /* 
     * build the command that starts the session service
     */
    public String getServiceInitCommand() {
	/*
	 * get the start command for the session type
	 */
	String command; 
        if (sessionType != null) {
            command = access.getServiceStartCommand(sessionType);
        } else {
            // With no -s option, the "default" service start command is used.
            command = access.getServiceStartCommand("default");
        }
        if (sessionOptions != null) {
            // Options follow "--", e.g. "cmd -- -p".
            command += " -- "+sessionOptions;
        }
        return command;
    }

    /** 
     * Returns "<hostname>:<port>" to identify the session.
     */
    public String getSessionManagerId() {
	return access.getDefaultSessionHost()+":"+
               access.getDefaultSessionPort();
    }

    /*
     * msgCallback to handle various messages
     */
    public boolean message(String opcode, Hashtable args) {
	/*
	 * if this is a connectionManager infoReq
	 */
	if (opcode.equals("infoReq")) {
	    String event = (String)args.get("event");
	    String t = (String)args.get("type");

	    // A removal of this client's own token type disconnects. A "card" removal also disconnects
	    // unless this client's type is "pseudo". Both checks need connReq to have set myTokenType,
	    // because a null value throws in the pseudo check.
	    if (event != null && 
		event.equals("remove") && t != null && 
		(t.equals(myTokenType) ||
                 (!myTokenType.equals("pseudo") && t.equals("card")))) 
            {
		/*
		 * tell connection manager to disconnect
		 */
		access.disconnect("token removed: "+myTokenType+"."+myTokenId);
		return false;
	    }

	    /*
	     * any insert event resets the session
	     */
	    if (event != null &&
		event.equals("insert")) {
		// Any insert, even of an unrelated token, ends this session so that a fresh client can be
		// created.
		access.disconnect("token removed: "+myTokenType);
		return false;
	    }

	    // Returning true keeps the session; every false return follows a disconnect.
	    return true;
	}

	/*
	 * disconnect if we get a discReq
	 */
	if (opcode.equals("discReq")) {
	    access.disconnect("discReq-or-terminated");
	    return false;
	}

	/*
	 * else ignore the message
	 */
	return true;
    }

}
