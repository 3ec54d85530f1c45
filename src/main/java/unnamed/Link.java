package unnamed;

/**
 * A ride or a transfer between two stations, taking time seconds.
 */
public final class Link {
    public int time;
    public int from;
    public int to;
}
