package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 *  Start a connection manager-controlled session.
 */

public class StartSession implements Authentication {

    /** name of this module on the config line */
    protected String instanceName; 

    /** maps token types to accept/reject for those token types */
    protected Hashtable policy = new Hashtable();

    /** session parms */
    protected String sessionType = null;
    protected String sessionOptions = null;

    /** SCCS Id */
    protected static String version = new String("@(#) StartSession.java 1.3@(#)");

    /** our module name */
    private static String name = new String("StartSession");

    /** used to determine if we should init the client when the raw token or the current token arrives */
    protected final String RAW_TOKEN = "raw";
    protected final String CURRENT_TOKEN = "current";
    protected String whichInsertToken = CURRENT_TOKEN;
    protected String whichRedirectToken = CURRENT_TOKEN; 
       
    /** holds the clients owned by this module */
    protected Hashtable clients = new Hashtable(4);

    /*
     *  CONSTRUCTOR
     *  If you call this constructor, you almost certainly won't get what you
     *  expect; instead you need to get a StartSession instance from the
     *  getAuthenticationObject() factory method
     */
    public StartSession() {
        instanceName = "--BOGUS--";
        Log.unexpectedError("AuthmoduleOK BOGUS constructor called");
    }

    /*
     *  CONSTRUCTOR
     */
    public StartSession(String instanceName, String opt) {
	Enumeration e;
	ParseOptions po;

	this.instanceName = instanceName;
	boolean specifiedAccept = false;

	// Options: a and r take comma lists of token types, s and t/T take a value, p is a bare flag.
	// If a type appears in both lists, whichever option is handled last sets its policy.
	po = new ParseOptions(opt, "a:r:s:pt:T:");
	e = po.keys();
	while (e.hasMoreElements()) {
	    Character key = (Character)e.nextElement();
	    Object val = po.getValue(key);
	    switch (key) {
	    case 'a':
		specifiedAccept = true;
		StringTokenizer st = new StringTokenizer((String)val, ",");
		while (st.hasMoreTokens()) {
		    String tokenType = st.nextToken();
		    policy.put(tokenType, "accept");
		    Log.debug(instanceName+" policy "+tokenType+"=accept");
		}
		break;

	    case 'r':
		st = new StringTokenizer((String)val, ",");
		while (st.hasMoreTokens()) {
		    String tokenType = st.nextToken();
		    policy.put(tokenType, "reject");
		}
		break;

	    case 's':
		sessionType = (String)val;
		break;

            case 'p':
                sessionOptions = "-p";
                break;

	    case 't':
		whichInsertToken = (String)val;
		break;

	    case 'T':
		whichRedirectToken = (String)val;
		break;

	    default:
		// usage() exits the process, so an unknown option stops startup rather than being skipped.
		usage(instanceName+": invalid option: '"+key+"'");

	    }
	}

	/* set default if not yet set */
        if (policy.containsKey("default") == false) {
	    Log.debug(instanceName+" !policy.containsKey(\"default\") is true");
            // An explicit accept list makes every unlisted type a reject; with no accept list,
            // unlisted types are accepted. A "default" key given through -a or -r is kept as it
            // is.
            if (specifiedAccept == true) {
                policy.put("default", "reject");
            } else {
                policy.put("default", "accept");
            }
        }
	Log.debug(instanceName+" policy="+policy);
	return;
    }

    /* 
     *  cleanup: close and drop all clients
     */
    public void fini() {
	// Removing entries from the Hashtable while walking its keys Enumeration relies on Hashtable's
	// enumeration tolerating removal.
	Enumeration e = clients.keys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    StartSessionClient client = (StartSessionClient)clients.get(key);
	    client.close();
	    clients.remove(key);
	}
    }

    /* 
     *  factory method
     */
    public static Authentication getAuthenticationObject(String name, String opt) {
	return new StartSession(name, opt);
    }

    /* 
     * required methods for Authentication
     *
     */ 
    public String getName() { return new String(instanceName); }
    public String getVersion() { 
	// The literal is split so that it does not itself match the "%A%" keyword pattern.
	if (version.equals("%"+"A%"))
	    version = "Development";
	return version; 
    }
    public AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access) {
	Log.debug("StartSession:In isMyTokenType");
	String event = (String)attrib.get("event");
	// Only insert events can create a client; every other event is declined with null.
	if (event == null || event.equals("insert") == false)
	    return null;

	String type = (String)attrib.get("type");
	if (type == null)
	    type = "noType";
	String id = (String)attrib.get("id");
	if (id == null)
	    id = "noId";
	String rawType = (String)attrib.get("rawType");
	String rawId = (String)attrib.get("rawId");

	String cause = (String)attrib.get("cause");
	if (cause == null)
	    cause = "nocause";

        /*
         * determine the action: accept or reject
         */
	String action = null;
	// cause decides whether -t or -T picks the raw or the current token type for the policy
	// lookup. A value other than "raw" or "current" declines every token for that cause.
	if (cause.equals("insert")) {
	    if (whichInsertToken.equals(RAW_TOKEN)) {
		// A token with no rawType has no policy of its own and falls to "default".
		if (rawType != null)
		    action = (String)policy.get(rawType);
	    } else if (whichInsertToken.equals(CURRENT_TOKEN)) {
		action = (String)policy.get(type);
	    } else {
		Log.notice("StartSession: Invalid token type specified: "+whichInsertToken);
		return null;
	    }
	} else if (cause.equals("redirect")) {
	    if (whichRedirectToken.equals(RAW_TOKEN)) {
		if (rawType != null)
		    action = (String)policy.get(rawType);
	    } else if (whichRedirectToken.equals(CURRENT_TOKEN)) {
		action = (String)policy.get(type);
	    } else {
		Log.notice("StartSession: Invalid token type specified: "+whichRedirectToken);
		return null;
	    }
	} else {
	    Log.notice("StartSession: Invalid cause: "+cause);
	    return null;
	}

        /*
         * check against default if no token specific action found
         */
        if (action == null)
            action = (String)policy.get("default");

        /*
         * reject if still null
         */
        if (action == null)
            action = "reject";

        /*
         * reject the client if action isn't "accept"
         */
	if (action.equals("accept") == false)
	    return null;

	/*
	 * hack mondex token.id as a decimal number
	 */
	if (type.equals("mondex") && id.startsWith("0x")) {
	    // Reads the hex id as a decimal string, e.g. "0x1F" becomes "31". Malformed hex or a value
	    // above Long.MAX_VALUE throws NumberFormatException.
	    id = Long.toString(Long.parseLong(id.substring(2),16));
	}

	/*
	 *  create StartSessionClient instance
	 */
	StartSessionClient client = new StartSessionClient(access, this,
	    rawType+"."+rawId, 
	    type+"."+id, sessionType, sessionOptions);
	if (client == null)
	    return null;
	// Clients are keyed by their raw name, so a second client with the same rawType.rawId replaces
	// the first without closing it.
	clients.put(client.getLocalName(), client);
	return client;
    }


    protected static void usage(String str) {
	Log.configError(str);
	Log.configError("usage: [-a acceptTokenType[,type,...]]"+
		"[-r rejectTokenType[,type,...]] [-s sessionType] [-t whichtoken]");
	// Ends the whole JVM, not just this module.
	System.exit(1);
    }

    
}
