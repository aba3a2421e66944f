/*
 * Checks the StartSession module through its public entry point: each test builds a module from a
 * policy line and offers it token attribute tables with isMyTokenType. A RecordingAccess host logs
 * every send, connect and disconnect as text. Tests then compare the returned client, its names
 * and commands, or the recorded calls with fixed values. The helpers layer one on another, from
 * attrib to token, client, insert and connected, so most tests state only options and token types.
 */
package auth.module.StartSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.Test;

public class StartSessionTest {
    /** the host's side, as the tests play it: records what the module asks for */
    static class RecordingAccess implements AccessControl {
        List<String> calls = new ArrayList<String>();
        boolean connectAnswer = true;

        /**
         * The args are copied into a TreeMap so the recorded text lists keys in sorted order,
         * which lets tests compare it with a fixed string despite Hashtable's unordered toString.
         */
        public void send(String opcode, Hashtable args) { calls.add("send "+opcode+" "+new TreeMap(args)); }
        public boolean connect(String reason) { calls.add("connect "+reason); return connectAnswer; }
        public void disconnect(String reason) { calls.add("disconnect "+reason); }
        public String getServiceStartCommand(String sessionType) { return "start-"+sessionType; }
        public String getDefaultSessionHost() { return "localhost"; }
        public int getDefaultSessionPort() { return 7000; }
    }

    RecordingAccess access = new RecordingAccess();

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static Hashtable attrib(String... pairs) {
        Hashtable attrib = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2)
            attrib.put(pairs[i], pairs[i + 1]);
        return attrib;
    }

    /** a token event whose raw token is card.9, now read as type.1 */
    static Hashtable token(String event, String cause, String type) {
        return attrib("event", event, "cause", cause, "type", type, "id", "1",
            "rawType", "card", "rawId", "9");
    }

    static Authentication module(String options) {
        return StartSession.getAuthenticationObject("StartSession", options);
    }

    AuthenticationClient client(String options, String event, String cause, String type) {
        return module(options).isMyTokenType(token(event, cause, type), access);
    }

    AuthenticationClient insert(String options, String type) {
        return client(options, "insert", "insert", type);
    }

    /** a client of the given type that the host has connected */
    AuthenticationClient connected(String options, String type) {
        AuthenticationClient client = insert(options, type);
        assertTrue(client.connReq(token("insert", "insert", type)));
        // Clearing here leaves only the calls made after connection for the test to check.
        access.calls.clear();
        return client;
    }

    @Test
    public void policyLineSetsAcceptAndRejectLists() {
        // With both lists naming mondex, the option standing later in the line decides: rejected
        // when -r comes last, accepted when -a does.
        assertNotNull(insert("-a card,mondex -r mondex", "card"));
        assertNull(insert("-a card,mondex -r mondex", "mondex"));
        assertNotNull(insert("-r mondex -a card,mondex", "mondex"));
    }

    @Test
    public void defaultPolicyFollowsTheAcceptList() {
        // A type in no list counts as default: accepted with no accept list, declined when an
        // accept list omits default, accepted once default is listed, and declined when default is
        // rejected.
        assertNotNull(insert("-r mondex", "pseudo"));
        assertNull(insert("-a card", "pseudo"));
        assertNotNull(insert("-a card,default", "pseudo"));
        assertNull(insert("-r default", "pseudo"));
    }

    @Test
    public void unknownOptionPrintsUsageAndEndsTheProcess() throws Exception {
        // The host runs in its own JVM because the module is expected to end the process with
        // status 1; the class path and the relative example/host.properties must both be
        // reachable.
        Process host = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "StartSessionHost", "example/host.properties", "-x").start();
        // With stdin closed, a host that did not exit would meet end of input rather than hang.
        host.getOutputStream().close();
        String err = new Scanner(host.getErrorStream()).useDelimiter("\\A").next();
        assertEquals(1, host.waitFor());
        assertTrue(err, err.contains("invalid option: 'x'"));
        assertTrue(err, err.contains("usage: [-a acceptTokenType"));
    }

    @Test
    public void insertTokenMakesClientKeptByLocalName() {
        StartSession module = (StartSession)module("-a card");
        AuthenticationClient client = module.isMyTokenType(token("insert", "insert", "card"), access);
        assertEquals("card.9", client.getLocalName());
        assertEquals("card.1", client.getGlobalName());
        // The client is kept under its local name card.9, built from rawType and rawId, while its
        // global name card.1 comes from type and id.
        assertEquals(client, module.clients.get("card.9"));
        assertNull(module.isMyTokenType(token("remove", "insert", "card"), access));
    }

    @Test
    public void causePicksRawOrCurrentToken() {
        // By default cause insert judges the current type, pseudo, which -a card refuses; -t raw
        // makes it judge the raw type card instead.
        assertNull(client("-a card", "insert", "insert", "pseudo"));
        assertNotNull(client("-a card -t raw", "insert", "insert", "pseudo"));
        // -t covers only cause insert and -T only cause redirect; with -T raw the raw type card is
        // judged, so accepting only pseudo declines.
        assertNull(client("-a card -t raw", "insert", "redirect", "pseudo"));
        assertNotNull(client("-a card -T raw", "insert", "redirect", "pseudo"));
        assertNull(client("-a pseudo -T raw", "insert", "redirect", "pseudo"));
        // These attributes carry no rawType; listing both default and card lets the test pass
        // whichever of the two the module falls back to.
        Authentication noRawType = module("-a default,card -t raw -T raw");
        assertNotNull(noRawType.isMyTokenType(attrib("event", "insert", "cause", "insert", "type", "card"), access));
        assertNotNull(noRawType.isMyTokenType(attrib("event", "insert", "cause", "redirect", "type", "card"), access));
    }

    @Test
    public void unknownCauseOrTokenChoiceDeclines() {
        assertNull(client("-a card -t other", "insert", "insert", "card"));
        assertNull(client("-a card -T other", "insert", "redirect", "card"));
        assertNull(client("-a card", "insert", "reboot", "card"));
    }

    @Test
    public void mondexHexIdBecomesDecimal() {
        Hashtable mondex = attrib("event", "insert", "cause", "insert", "type", "mondex",
            "id", "0x1F", "rawType", "mondex", "rawId", "0x1F");
        // The hex id 0x1F, 1 × 16 + 15, becomes 31 in the global name, while the local name keeps
        // the raw text.
        AuthenticationClient client = module("").isMyTokenType(mondex, access);
        assertEquals("mondex.31", client.getGlobalName());
        assertEquals("mondex.0x1F", client.getLocalName());
    }

    @Test
    public void connReqConnectsAndGivesTheHostsAnswer() {
        access.connectAnswer = false;
        assertFalse(insert("", "card").connReq(token("insert", "insert", "card")));
        assertEquals("[connect all connections allowed]", access.calls.toString());
    }

    @Test
    public void connReqWithoutTypeIsDenied() {
        // Without a type attribute the host is sent a discInf denying access, and connect is never
        // called.
        assertFalse(insert("", "card").connReq(attrib("id", "1")));
        assertEquals("[send discInf {access=denied, cause=invalid token type}]", access.calls.toString());
    }

    @Test
    public void serviceInitCommandOfSessionType() {
        // The -s session type picks the host's start command, and the words left after the options
        // follow a --; with no -s the type is default.
        assertEquals("start-kiosk -- -p", insert("-s kiosk -p", "card").getServiceInitCommand());
        assertEquals("start-default", insert("", "card").getServiceInitCommand());
    }

    @Test
    public void sessionManagerIdIsDefaultSession() {
        assertEquals("localhost:7000", insert("", "card").getSessionManagerId());
    }

    @Test
    public void messagesFromConnectionManager() {
        AuthenticationClient client = connected("", "mondex");
        // Removal of another type and other opcodes keep the client and reach the host not at all;
        // removal of its own type, insert of another token and discReq each answer false after one
        // disconnect, in that order.
        assertTrue(client.message("infoReq", attrib("event", "remove", "type", "pseudo")));
        assertTrue(client.message("status", attrib()));
        assertTrue(access.calls.isEmpty());
        assertFalse(client.message("infoReq", attrib("event", "remove", "type", "mondex")));
        assertFalse(client.message("infoReq", attrib("event", "insert", "type", "pseudo")));
        assertFalse(client.message("discReq", attrib()));
        assertEquals("[disconnect token removed: mondex.1, disconnect token removed: mondex, "
            +"disconnect discReq-or-terminated]", access.calls.toString());
    }

    @Test
    public void cardRemovalSparesOnlyPseudo() {
        assertTrue(connected("", "pseudo").message("infoReq", attrib("event", "remove", "type", "card")));
        assertFalse(connected("", "mondex").message("infoReq", attrib("event", "remove", "type", "card")));
    }

    @Test
    public void finiDropsEveryClient() {
        StartSession module = (StartSession)module("");
        module.isMyTokenType(token("insert", "insert", "card"), access);
        // This token has only raw attributes yet still becomes a second client, so its local name
        // differs from card.9.
        module.isMyTokenType(attrib("event", "insert", "cause", "insert", "rawType", "pseudo", "rawId", "2"), access);
        assertEquals(2, module.clients.size());
        module.fini();
        assertTrue(module.clients.isEmpty());
    }

    @Test
    public void namesForTheHost() {
        Authentication module = module("");
        assertEquals("StartSession", module.getName());
        assertEquals("@(#) StartSession.java 1.3@(#)", module.getVersion());
        assertEquals("StartSession", module.isMyTokenType(token("insert", "insert", "card"), access).getModuleName());
    }
}
