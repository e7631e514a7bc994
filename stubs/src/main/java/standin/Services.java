// Stand-ins for the outside services the plug-in calls, run inside the stand-in server's process.
package standin;

final class Services {
    private Services() {}

    static void start(StandIn server) {}

    /** A console line for one of the services; false when none knows it. */
    static boolean step(String[] a, String line) { return false; }
}
