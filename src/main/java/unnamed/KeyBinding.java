package unnamed;

/**
 * An action offered on a soft key. A binding made from a text, such as "(3)", leads to 65556.
 */
public final class KeyBinding {
    public int action;
    public boolean visible = true;
    public boolean enabled = true;
    private String text;

    public KeyBinding(int action) {
        this.action = action;
    }

    public KeyBinding(int action, boolean visible) {
        this.action = action;
        this.visible = visible;
    }

    public KeyBinding(String text) {
        this.action = 65556;
        this.text = text;
    }

    /** The single binding of code, or null for 65535, which means no action. */
    public static KeyBinding[] keysFor(int code) {
        return code == 65535 ? null : new KeyBinding[] {new KeyBinding(code)};
    }

    public String getLabel() {
        return text != null ? text : KeyCodes.labels[action - 65535][0];
    }
}
