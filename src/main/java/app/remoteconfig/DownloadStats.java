package app.remoteconfig;

/**
 * Records the outcome of each download try; the caller of OssConfigLoader hands it in.
 */
public interface DownloadStats {
    void record(boolean success, String url, String taskId, int attempt, int costMillis);
}
