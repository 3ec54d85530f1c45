package unnamed;

/**
 * A station: its line, name, label box and centre on the map, and the other stations of its
 * interchange.
 */
public final class CityDetail {
    public short id;
    public byte lineId;
    public String name;
    /** Name of the image drawn over the label box while the station is under the cursor. */
    public String iconName;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int centerX;
    public int centerY;
    /** Position along its line. */
    public int order;
    /** Colour index of its line, resolved by CityData.updateColorIndices. */
    public int colorIndex;
    /** Record positions of the other stations of the same interchange, or null. */
    public int[] linkedStations;
}
