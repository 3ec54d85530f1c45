/*
 * Paints a single tab button whose width follows its caption. It draws a filled box with an
 * outline and a dark line on the bottom and right, then the caption. Focus switches between a
 * green fill with white text and a grey-blue fill with black text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Window tab button
 */
public final class TabItem extends Component {

    /**
     * The caption is fixed at construction, and its width is measured once in the constructor.
     */
    private String caption = KeyCodes.labels[28][1];
    private int captionWidth;
    
    public TabItem() {
        super(KeyBinding.keysFor(65537),
                KeyBinding.keysFor(65538));
        captionWidth = BitmapFont.measureWidth(caption);
    }

    public final void paint(Graphics g) {
        int x = this.x + 4;
        int y = this.y + ((getHeight() - BitmapFont.lineHeight()) >> 1);

        // top is the tab's top edge, one pixel below this.y, and ybottom is its bottom edge.
        int top = this.y + 1;
        // The right end of the tab is the caption width plus 24 pixels of padding.
        int xright = captionWidth + 8 + 8 + 8;
        int boxHeight = getHeight() - 2 * 1;
        int ybottom = top + boxHeight;
        // The clip never starts above the parent's top, so a tab scrolled partly above its panel
        // is cut off there.
        g.setClip(this.x, Math.max(this.y, parent== null ? 0 : parent.getY()),
                width, height);
        y -= 1;
        
        // Both branches draw the same shapes; only the fill, outline and text colours differ.
        if (focused) {
            g.setColor(0x2D9538);
            g.fillRect(x + 1, top + 1, xright - 2 * x - 1,
                    boxHeight - 2);
            g.setColor(0x4F657D);
            g.drawRect(x, top,
                    xright - 2 * x - 1, boxHeight - 2);
            g.setColor(0xB9E9BE);
            g.drawRect(x, top, xright - 2*x, boxHeight - 1);
            g.setColor(0x000000);
            g.drawLine(x, ybottom - 1, xright - x, ybottom - 1);
            g.drawLine(xright - x, top, xright - x, ybottom - 1);
            BitmapFont.drawString(g, caption, x + 8, y,
                    0xFFFFFF);
        } else {
            g.setColor(0xADB6C7);
            g.fillRect(x + 1, top + 1, xright - 2 * x - 1,
                    boxHeight - 2);
            g.setColor(0x4F657D);
            g.drawRect(x, top, xright - 2*x - 1, boxHeight - 2);
            g.setColor(0xC1CCD9);
            g.drawRect(x, top, xright - 2*x, boxHeight - 1);
            g.setColor(0x000000);
            g.drawLine(x, ybottom - 1, xright - x, ybottom - 1);
            g.drawLine(xright - x, top, xright - x, ybottom - 1);
            BitmapFont.drawString(g, caption, x + 8, y,
                    0x000000);
        }
    }
}
