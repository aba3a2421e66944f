/*
 *  Stand-in for the session host's SDK: the host's log, one line a call, with its level,
 *  on standard error.
 */
package auth.sdk;

public class Log {
    public static void debug(String str) { write("debug", str); }
    public static void notice(String str) { write("notice", str); }
    public static void configError(String str) { write("configError", str); }
    public static void unexpectedError(String str) { write("unexpectedError", str); }

    private static void write(String level, String str) {
        System.err.println(level+": "+str);
    }
}
