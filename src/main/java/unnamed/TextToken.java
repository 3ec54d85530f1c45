package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A piece of wrapped markup text on one line: a word run in one style, or a slice of an image.
 */
public final class TextToken {
    public String text;
    public boolean bold;
    public boolean underline;
    public int color;
    /** The image this line shows a slice of, or null. */
    public Image image;
    /** Left edge within the line. */
    public int x;
}
