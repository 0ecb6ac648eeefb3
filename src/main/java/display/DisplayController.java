package display;

/**
 * Process-wide display state: enabled while the app is shown, released when no component is
 * active.
 */
public class DisplayController {

    private static final DisplayController instance = new DisplayController();

    private boolean enabled;
    private boolean released;

    private DisplayController() {
    }

    public static DisplayController getInstance() {
        return instance;
    }

    public void enable() {
        enabled = true;
        released = false;
    }

    public void disable() {
        enabled = false;
    }

    public void release() {
        enabled = false;
        released = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReleased() {
        return released;
    }
}
