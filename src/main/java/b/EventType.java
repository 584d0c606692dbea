package b;

/**
 * The kinds of event that Apm reports, each with its code.
 */
public enum EventType {
    CRASH_JAVA(1),
    CRASH_NATIVE(2),
    ANR(3),
    OOM(4);

    public final int code;

    EventType(int code) {
        this.code = code;
    }
}
