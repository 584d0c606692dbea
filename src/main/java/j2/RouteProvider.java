package j2;

/**
 * Base of the route providers that the app looks up.
 */
public interface RouteProvider {
}
