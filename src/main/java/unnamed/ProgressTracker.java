package unnamed;

/**
 * The key profile: 0 finds the soft, clear and select keys by their names, 1 uses the common
 * codes and 2 the codes of phones whose soft keys are -21 and -22.
 */
public final class ProgressTracker {
    private static int mode;

    public static int getMode() {
        return mode;
    }

    public static void setMode(int m) {
        mode = m;
        KeyCodes.leftSoftKey = m == 2 ? -21 : -6;
        KeyCodes.rightSoftKey = m == 2 ? -22 : -7;
        KeyCodes.selectKey = m == 2 ? -20 : -5;
        Settings.keyCode = KeyCodes.rightSoftKey;
    }
}
