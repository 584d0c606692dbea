package analytics;

import com.google.gson.JsonElement;

/**
 * Keeps the event filter that the online parameters give (nds_event_filter).
 */
public class AdmobManager {

    private static final AdmobManager instance = new AdmobManager();

    private volatile JsonElement eventFilter;

    public static AdmobManager instance() {
        return instance;
    }

    public void setEventFilter(JsonElement eventFilter) {
        this.eventFilter = eventFilter;
    }
}
