package a;

import android.content.Context;

import com.common.apm.bean.EventBean;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import p4.kTrMK_2;

/**
 * Base of the capture abilities: the config they run with, the sampling check and the report.
 */
public abstract class a_2 {

    protected OptionConfig a_5;

    /**
     * Whether this occurrence is sampled, for a rate from 0 (never) to 1 (always).
     */
    public static boolean a(float rate) {
        return rate > 0 && Math.random() < rate;
    }

    /**
     * Hands the event to the app's report interface.
     */
    public static void a(Context context, EventBean event, OptionConfig config, EventDataReportInterface reportInterface, boolean immediately) {
        kTrMK_2.a("Apm", "report " + event.getEventName() + " of " + context.getPackageName(), 2);
        reportInterface.reportEvent(event, immediately);
    }
}
