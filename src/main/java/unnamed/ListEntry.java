package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A station row marked with its line's colour (style 0), or with the line running through it
 * (style 1, a stop of a route). Made from a station it is the map's pop-up, marked with every
 * line of the station's interchange while highlighted.
 */
public final class ListEntry extends ActionItem {
    public CityDetail spot;
    public int spotId;
    /** Colour index of the station's line. */
    public int colorIndex;
    /** Colour indices shown while highlighted. */
    public int[] indices;
    public boolean highlighted;
    private final int lineId;
    private final int style;

    public ListEntry(String text, int id, int lineId, int style, int left, int right) {
        super(text, left, right);
        key = id;
        this.lineId = lineId;
        this.style = style;
    }

    public ListEntry(CityDetail spot) {
        super(spot.name);
        this.spot = spot;
        spotId = spot.id;
        key = spot.id;
        colorIndex = spot.colorIndex;
        lineId = spot.lineId;
        style = 0;
        width += 8 * (1 + (spot.linkedStations == null ? 0 : spot.linkedStations.length)) + 2;
    }

    public void setShown(boolean shown) {
        visible = shown;
    }

    protected int paintMarks(Graphics g) {
        int h = getHeight();
        if (style == 1) {
            g.setColor(ImageCache.getColor(KeyCodes.levelColorBase + lineId));
            g.fillRect(x + 6, y, 4, h);
            g.fillArc(x + 3, y + h / 2 - 5, 10, 10, 0, 360);
            return 14;
        }
        int[] marks = highlighted && indices != null ? indices
                : new int[] {KeyCodes.levelColorBase + lineId};
        for (int i = 0; i < marks.length; i++) {
            g.setColor(0xFFFFFF);
            g.drawRect(x + 2 + i * 8, y + (h - 8) / 2 - 1, 7, 9);
            g.setColor(ImageCache.getColor(marks[i]));
            g.fillRect(x + 3 + i * 8, y + (h - 8) / 2, 6, 8);
        }
        return marks.length * 8 + 2;
    }
}
