package hmDT;

import android.util.Log;

public class OVX {

    public static void jiO(String tag, String msg) {
        Log.i(tag, msg);
    }
}
