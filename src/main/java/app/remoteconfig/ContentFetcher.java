package app.remoteconfig;

/**
 * Fetches the text at a URL; the caller of OssConfigLoader hands it in.
 */
public interface ContentFetcher {
    String fetch(String url) throws Exception;
}
