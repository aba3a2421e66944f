/*
 *  StartSessionHost - an example of the session host's part: loads the StartSession module from
 *  a policy line, feeds it the token events and messages read from standard input, and answers
 *  for the host's side of the connection from a settings file.
 *
 *  usage: java -cp target/classes StartSessionHost host.properties "module options"
 *  input, a line each: insert|remove|opcode key=value ...
 */

import auth.module.StartSession.StartSession;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Drives an authentication module from standard input, with this class acting as the host side
 * that the module calls back. main loads the settings and builds the module from the option line.
 * It then turns each input line into an opcode and an attribute table. Token events go to the one
 * live client as an infoReq, or, when no client lives, are offered to the module to become a new
 * client that is then asked to connect. A client is dropped as soon as message or connReq answers
 * false.
 */
public class StartSessionHost implements AccessControl {
    /** service.<sessionType>, session.host and session.port */
    protected Properties settings = new Properties();

    public static void main(String[] args) throws IOException {
        StartSessionHost host = new StartSessionHost();
        try (InputStream in = new FileInputStream(args[0])) {
            host.settings.load(in);
        }
        // args[1] is the whole option line as one argument; an option the module rejects can end
        // the process here, before any input is read, as StartSessionTest checks with -x.
        Authentication module = StartSession.getAuthenticationObject("StartSession", args[1]);
        System.out.println("module "+module.getName()+" "+module.getVersion());

        // At most one client lives at a time, and null means none is connected.
        AuthenticationClient client = null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            StringTokenizer words = new StringTokenizer(line);
            if (!words.hasMoreTokens())
                continue;
            String word = words.nextToken();
            Hashtable attrib = new Hashtable();
            while (words.hasMoreTokens()) {
                String pair = words.nextToken();
                int eq = pair.indexOf('=');
                // eq > 0 skips words with no '=' and words whose key would be empty; only the
                // first '=' splits, so a=b=c stores key a with value b=c.
                if (eq > 0)
                    attrib.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            boolean tokenEvent = word.equals("insert") || word.equals("remove");
            if (tokenEvent)
                attrib.put("event", word);

            // the live client hears of every token event first, as an infoReq
            if (client != null && !client.message(tokenEvent ? "infoReq" : word, attrib)) {
                System.out.println("dropped "+client.getLocalName());
                client = null;
            }
            // Only a token event that finds no surviving client may start a new one; an insert
            // that arrives while a client lives is seen by that client alone.
            if (!tokenEvent || client != null)
                continue;

            // A remove event with no live client also gets here and is offered to the module,
            // which may decline it.
            client = module.isMyTokenType(attrib, host);
            if (client == null) {
                System.out.println("declined "+word+" "+attrib.get("type")+"."+attrib.get("id"));
                continue;
            }
            System.out.println("client "+client.getModuleName()+" local "+client.getLocalName()+
                " global "+client.getGlobalName());
            if (client.connReq(attrib)) {
                System.out.println("start "+client.getServiceInitCommand()+" session "+
                    client.getSessionManagerId());
            } else {
                System.out.println("dropped "+client.getLocalName());
                client = null;
            }
        }
        module.fini();
        System.out.println("fini");
    }

    public void send(String opcode, Hashtable args) {
        System.out.println("send "+opcode+" "+args);
    }

    public boolean connect(String reason) {
        System.out.println("connect: "+reason);
        return true;
    }

    public void disconnect(String reason) {
        System.out.println("disconnect: "+reason);
    }

    public String getServiceStartCommand(String sessionType) {
        // Gives null when the properties hold no entry for that session type.
        return settings.getProperty("service."+sessionType);
    }

    public String getDefaultSessionHost() {
        return settings.getProperty("session.host");
    }

    public int getDefaultSessionPort() {
        // A missing session.port reaches parseInt as null and throws NumberFormatException, as a
        // non-numeric value does.
        return Integer.parseInt(settings.getProperty("session.port"));
    }
}
