package a;

import android.content.Context;

import com.common.apm.bean.EventBean;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import p4.ApmLog;

/**
 * Base of the capture abilities: the config they run with, the sampling check and the report.
 */
public abstract class BaseAbility {

    protected OptionConfig config;

    /**
     * Whether this occurrence is sampled, for a rate from 0 (never) to 1 (always).
     */
    public static boolean isSampled(float rate) {
        return rate > 0 && Math.random() < rate;
    }

    /**
     * Hands the event to the app's report interface.
     */
    public static void report(Context context, EventBean event, OptionConfig config, EventDataReportInterface reportInterface, boolean immediately) {
        ApmLog.log("Apm", "report " + event.getEventName() + " of " + context.getPackageName(), 2);
        reportInterface.reportEvent(event, immediately);
    }
}
