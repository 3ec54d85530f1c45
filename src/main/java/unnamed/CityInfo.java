package unnamed;

/**
 * A metro line of the current city; color is the line's colour as 0xRRGGBB.
 */
public final class CityInfo {
    public int id;
    public String name;
    public int color;
}
