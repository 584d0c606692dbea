package ad.api.files;

/**
 * Downloads of API ad files; AdsApiManager only declares a field of this type.
 */
public class DownLoaderUtil {
}
