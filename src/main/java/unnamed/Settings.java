package unnamed;

/**
 * Values the map reads: where the city's resources came from, and the key pressed for a station.
 */
public final class Settings {
    /** 1 when the city pack holds its own resources, 2 for the bundled defaults. */
    public static int resourceMode;
    /** Pressed when select is used on a station: the right soft key, so the route menu opens. */
    public static int keyCode = KeyCodes.rightSoftKey;
}
