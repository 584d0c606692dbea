package Sn;

/**
 * A boolean online parameter.
 */
public class OnlineSwitch {

    public static boolean isOn(String key, boolean defValue) {
        return com.pdragon.ad.OnlineParams.getBoolean(key, defValue);
    }
}
