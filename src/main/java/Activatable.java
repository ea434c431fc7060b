/**
 * Declares a single callback, onStateChanged, that takes the new boolean state.
 */
public interface Activatable {
    void onStateChanged(boolean state);
}
