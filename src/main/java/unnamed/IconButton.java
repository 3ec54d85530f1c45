package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Action item with an icon
 */
public final class IconButton extends ActionItem {

    /**
     * Cell size in the icon strip; column n starts at n*iconSize, so column 3 starts at 54.
     */
    public static int iconSize = 18;
    
    private int iconIndex;
    private int targetState;
    private int[]iconRegion;
    private boolean iconRight;
    private boolean plain;
    
    public IconButton(String text, int column) {
        super(text);
        iconIndex = 6;
        // The region is {x, y, width, height} within image iconIndex.
        iconRegion = new int[]{column * iconSize, 0,
            iconSize, iconSize};
        targetState = -1;
        iconRight = true;
        plain = true;
        hasIcon = true;
    }
    
    public IconButton(String text, int column,
            int left, int right) {
        super(text, left, right);
        iconIndex = 6;
        iconRegion = new int[]{column * iconSize, 0,
            iconSize, iconSize};
        targetState = -1;
        iconRight = false;
        plain = false;
        hasIcon = true;
    }

    /**
     * The region array is stored as given, so later changes to it appear on the next paint.
     */
    public IconButton(String text, int[] extIcon) {
        super(text, 65545, 65538);
        iconIndex = 7;
        iconRegion = extIcon;
        targetState = -1;
        iconRight = false;
        plain = false;
        hasIcon = true;
    }

    public IconButton(String text, int[] leftActions, int rightAction) {
        // This class's own icon here is column 3 of image 6, whatever leftActions holds.
        super(text, leftActions, rightAction);
        iconIndex = 6;
        iconRegion = new int[]{3 * iconSize, 0,
            iconSize, iconSize};
        targetState = -1;
        iconRight = false;
        plain = false;
        hasIcon = true;
    }
    
    public final void onKey(int key) {
        // Switches canvas state only when targetState is not -1.
        if (key == 65543 && targetState != -1) {
            MetroCanvas.setState(targetState);
        }
    }

    public final void putIconRight() {
        iconRight = true;
    }

    public final void setPlain() {
        plain = true;
    }
    
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Plain buttons get Component's background, which honours disabled; others get the tile
        // strip.
        if (plain)
            super.paint(g);
        else
            paintTiles(g);
        Image img = null;
        if (iconIndex != 0) {
            img = ImageCache.get(iconIndex);
        }
        int w = iconRegion[2];
        int h = iconRegion[3];
        int iconTop = (getHeight() - h) / 2;
        if (img != null) {
            // Active buttons put the icon at the right edge, others at the left edge.
            g.drawRegion(img, iconRegion[0],
                    iconRegion[1],
                    iconRegion[2],
                    iconRegion[3],
                    Sprite.TRANS_NONE, iconRight ? this.x + getWidth()  - iconSize - 2 : this.x + 2,
                    this.y + iconTop, Graphics.TOP | Graphics.LEFT);
        }
        // Width 120, icon on the left with an 18-pixel icon: text starts at +28 and is 88 wide.
        // Icon on the right: it starts at +4 and is 94 wide.
        int dx = 0, x = this.x;
        if (iconRight) {
            dx = iconSize;
            x += 4;
        } else {
            x += w + 10;
        }
        paintText(g, text, x, this.y,
                getWidth() - (x - this.x) - dx - 4,
                getHeight(),
                frame);
        paintBorder(g);
    }
}
