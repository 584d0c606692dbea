package b;

/**
 * The kinds of event that Apm reports, each with its code a.
 */
public enum a_2 {
    CRASH_JAVA(1),
    CRASH_NATIVE(2),
    ANR(3),
    OOM(4);

    public final int a;

    a_2(int a) {
        this.a = a;
    }
}
