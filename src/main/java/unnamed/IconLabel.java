/*
 * Builds a text screen that, at widths of 280 or more, gives the superclass offsets 120 and 12 and
 * a width reduced by 120, then paints image 14 at (12, 7) after the text. Narrower widths instead
 * put an inline centred /14.png img tag before the text and keep the full width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends TextScreen to display an icon alongside the text.
 */
final class IconLabel extends TextScreen
{
    private boolean hasIcon;

    public IconLabel(String text, int width, int height, int returnState)
    {
        super(null, (width < 280 ? "<img src=\"/14.png\" align=\"C\"/>" : "") + text,
            width >= 280 ? 120 : 0,
            width >= 280 ? 12 : 0,
            width >= 280 ? width - 120 : width, height, returnState);
        this.hasIcon = width >= 280;
        this.header = null;
        this.bordered = false;
        this.scrollable = false;
        this.cyclic = false;
        this.visible = true;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);

        if (hasIcon) {
            Image icon = ImageCache.get(14);
            if (icon != null) {
                // Widens the clip to the whole screen so the icon, which lies left of the text
                // area, is not cut by any clip still in place.
                g.setClip(0, 0, MetroCanvas.screenWidth, MetroCanvas.screenHeight);
                g.drawImage(icon, 12, 7, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
