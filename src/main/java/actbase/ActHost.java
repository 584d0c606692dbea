package actbase;

/**
 * A page that hosts the game.
 */
public interface ActHost {
}
