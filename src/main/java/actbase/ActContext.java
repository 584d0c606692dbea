package actbase;

/**
 * A page that the launcher Activity hosts first.
 */
public interface ActContext {
}
