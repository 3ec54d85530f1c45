package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The interface images /n.png, loaded once, and the colours of the current city's lines.
 */
public final class ImageCache {
    private static Hashtable images = new Hashtable();

    public static Image get(int n) {
        Integer key = new Integer(n);
        Image img = (Image) images.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/" + n + ".png");
                images.put(key, img);
            } catch (Exception e) {
                return null;
            }
        }
        return img;
    }

    /** Colour levelColorBase + id is the colour of line id; unknown lines are grey. */
    public static int getColor(int n) {
        CityInfo line = CityData.getLines() == null ? null
                : CityData.findLine(n - KeyCodes.levelColorBase);
        return line == null ? 0x9A9A9A : line.color;
    }

    /** Draws text centred in the box. */
    public static void drawText(Graphics g, String text, int x, int y, int w, int h) {
        BitmapFont.drawString(g, text, x + (w - BitmapFont.measureWidth(text)) / 2,
                y + (h - BitmapFont.lineHeight()) / 2, 0x000000);
    }

    public static void clear() {
        images.clear();
    }
}
