package Sn;

/**
 * A boolean online parameter.
 */
public class w {

    public static boolean a(String key, boolean defValue) {
        return com.pdragon.ad.c.a(key, defValue);
    }
}
