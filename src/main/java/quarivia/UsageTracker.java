package quarivia;

/** Counts the phone's use since it was last reset. */
public class UsageTracker {

    long since = System.currentTimeMillis();
    int events = 0;

    void reset() {
        since = System.currentTimeMillis();
        events = 0;
    }
}
