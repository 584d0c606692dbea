package com.common.apm.interfaces;

import com.common.apm.bean.EventBean;

/**
 * What the app implements to receive the events Apm reports; immediately asks for an upload now.
 */
public interface EventDataReportInterface {
    void reportEvent(EventBean event, boolean immediately);
}
