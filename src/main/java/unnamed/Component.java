/*
 * Base widget for the canvas UI: it holds a box, focus and visibility flags, a frame counter and
 * the soft-key bindings sent to MetroCanvas when focus is gained. Subclasses override paint and
 * build on paintTiles, paintText, paintBorder and paintShadow. tick advances the frame counter,
 * and paintText uses that counter to slide text that is too wide. ListPanel relies on setParent,
 * setTag, setY/setYFromSaved and isSelectable to lay children out, scroll them and pick which ones
 * can be selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base widget holding a box, focus, a frame counter and the soft-key bindings pushed on focus. A
 * width of 0 falls back to the parent's width and a height of 0 to cellSize, so read the size
 * through getWidth and getHeight.
 */
public class Component {

    /**
     * Holds the y last given to setY, so setYFromSaved can add a scroll offset to the laid-out
     * position without the offsets piling up.
     */
    private int savedY;

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean focused;
    protected boolean visible;
    /**
     * Advanced by tick at most once per call and reset to 0 by every applyFocus, so sliding text
     * restarts from its start position on each focus change.
     */
    protected int frame;
    /**
     * Passed to MetroCanvas.setKeys when this component gains focus with key updates allowed.
     */
    protected KeyBinding[] leftKeys;
    protected KeyBinding[] rightKeys;

    /**
     * Static and shared by all components: it is the default height and the row pitch ListPanel
     * uses for scrolling.
     */
    public static int cellSize = 18;

    protected boolean bordered;
    /**
     * Stored negated so that the default false means selectable.
     */
    private boolean unselectable;
    private boolean clipText;
    private boolean bold;
    private boolean solidBackground;

    protected Component parent;
    private int tag;

    private boolean animated;
    private long lastTick;
    private int highlightColor;

    protected Component() {
        this(null, null);
    }

    public Component(KeyBinding[] left, KeyBinding[] right) {
        this(0, 0, 0, 0, left, right);
    }

    protected Component(int x, int y, int width, int height, KeyBinding[] left,
            KeyBinding[] right) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A null binding array becomes an empty array, so applyFocus passes arrays to MetroCanvas.
        this.leftKeys = left == null ? new KeyBinding[0] : left;
        this.rightKeys = right == null ? new KeyBinding[0] : right;
        bordered = true;
        clipText = true;
        visible = true;
        animated = false;
        // Starting the clock at construction means the first frame advance comes no sooner than 90
        // ms later.
        lastTick = System.currentTimeMillis();
        // false selects the light border colour; ListPanel switches itself to the strong one.
        setHighlight(false);
    }

    public void onSelect() {
    }

    /**
     * Unfocused, non-animated components keep their frame frozen.
     */
    public void tick() {
        if (!focused && !animated) {
            return;
        }
        // Strictly more than 90 ms must pass. A long pause still adds only one frame, because
        // lastTick is reset to the current time.
        if (System.currentTimeMillis() - lastTick > 90) {
            frame++;
            lastTick = System.currentTimeMillis();
        }
    }

    public void onKey(int key) {
    }

    public void paint(Graphics g) {
        // disabled hides only this base paint; subclasses that skip super.paint still draw.
        if (!visible || disabled) {
            return;
        }
        if (solidBackground) {
            g.setColor(0xEEF7EE);
            g.fillRect(x, y, getWidth(), getHeight());
        } else {
            // Image 10 when focused, else 11. It is repeated left to right from x, so the last
            // copy may run past the width unless the caller clips.
            Image tile = ImageCache.get(focused ? 10 : 11);
            int xtile = tile.getWidth();
            for (int xx = x, xmax = xx + getWidth(); xx < xmax;
                    xx += xtile) {
                g.drawImage(tile, xx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Same strip as paint but with image 8 when unfocused, and it ignores visible and disabled.
     */
    protected final void paintTiles(Graphics g) {
        Image tile = ImageCache.get(focused ? 10 : 8);
        int xtile = tile.getWidth();
        for (int xx = x, xmax = xx + getWidth(); xx < xmax;
                xx += xtile) {
            g.drawImage(tile, xx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void paintBorder(Graphics g) {
        if (bordered) {
            g.setColor(highlightColor);
            // The size is reduced by one because drawRect covers width + 1 by height + 1 pixels.
            g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        }
    }

    protected final void paintShadow(Graphics g) {
        // The clip is grown by one pixel so the right and bottom shadow lines fall inside it; it
        // is left set for the caller.
        g.setClip(x, y, getWidth() + 1, getHeight() + 1);
        g.setColor(0x003000);
        g.drawLine(x + getWidth(), y + 1,
                x + getWidth(), y + getHeight());
        g.drawLine(x + 1, y + getHeight(), x + getWidth(),
                y + getHeight());
    }

    /**
     * Draws text vertically centered in the given box; when center is set,
     * the horizontal start is x + (width - textWidth) / 2.
     */
    protected final void paintText(Graphics g, String text, int x, int y,
            int width, int height, int frame, boolean center) {
        if (text == null) {
            return;
        }
        // Style 1 is used for bold and 0 otherwise, matching the drawString calls below.
        int w = BitmapFont.measureWidth(text, bold ? (byte) 1 : (byte) 0);
        int tx = center ? x + ((width - w) >> 1) : x;
        // With height 18 and a line height of 12, the text starts 3 pixels below the box top.
        y = y + ((height - BitmapFont.lineHeight()) >> 1);
        if (clipText) {
            // overlong text slides back and forth with the frame counter
            if (w > width) {
                // With w 100 and width 80: range 13, size 51, so the cycle repeats every 51
                // frames.
                int range = (w + 6 - width) >> 1;
                int size = (range << 1) + 25;
                // At frame 0, dx is 51, minus 25 gives 26, clamped to 13; at frame 25, dx is 1,
                // minus 25 gives -24, clamped to -13. The clamp makes the text pause at both ends.
                int dx = ((frame % size) << 1) - size;
                if (dx < 0) {
                    dx = -dx;
                }
                dx -= size >> 1;
                if (dx > range) {
                    dx = range;
                } else if (dx < -range) {
                    dx = -range;
                }
                // Left-aligned text moves over -2·range..0, starting flush left. The +6 in range
                // adds a few pixels past the text end (26 against an overflow of 20 in the
                // example).
                if (!center) {
                    dx -= range;
                }
                tx += dx;
            }
            // The caller's clip is saved here and restored after drawing.
            int cx0 = g.getClipX();
            int cy0 = g.getClipY();
            int cw0 = g.getClipWidth();
            int ch0 = g.getClipHeight();
            // Only the horizontal clip is narrowed to the text box, so sliding text stays inside
            // it while the vertical clip is kept.
            g.setClip(x, cy0, width, ch0);
            // White when focused, black when selectable, grey-green for unselectable items.
            BitmapFont.drawString(g, text, tx, y,
                    focused ? 0xFFFFFF : isSelectable() ? 0x000000
                    : 0x859985,
                    bold ? (byte) 1 : (byte) 0);
            g.setClip(cx0, cy0, cw0, ch0);
        } else {
            // Without clipping, text is cut by clipString, drawn in black and never slides.
            BitmapFont.drawString(g, BrowserUtil.clipString(text,
                    width, bold ? (byte) 1 : (byte) 0),
                    tx, y, 0x000000, bold ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * Left-aligned text.
     */
    protected final void paintText(Graphics g, String text, int x, int y,
            int width, int height, int frame) {
        paintText(g, text, x, y, width, height, frame, false);
    }

    public final boolean isFocused() {
        return focused;
    }

    /**
     * Soft keys are pushed only when gaining focus with updateKeys set, and not when the parent is
     * a locked ListPanel; the focus flag and frame reset apply in every case.
     */
    public void applyFocus(boolean focused, boolean updateKeys) {
        if (focused && updateKeys) {
            if (parent== null || !(parent instanceof ListPanel) ||
                    !((ListPanel)parent).locked)
                MetroCanvas.setKeys(leftKeys, rightKeys);
        }
        this.focused = focused;
        frame = 0;
    }

    public void setFocused(boolean focused) {
        applyFocus(focused, true);
    }

    public final int getX() {
        return x;
    }

    public final void setX(int v) {
        x = v;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int v) {
        y = v;
        // setY also records savedY; setX has no such saved value.
        savedY = y;
    }

    public final int getWidth()
    {
        // Only the parent's raw width field is read, so the fallback goes up a single level.
        return width == 0 && parent != null ? parent.width : width;
    }

    public final void setWidth(int v) {
        width = v;
    }

    public final int getHeight() {
        // A zero height reports cellSize, so an unsized child still takes one row.
        return height == 0 ? cellSize : height;
    }

    public void setHeight(int v) {
        height = v;
    }

    public final void setBordered(boolean flag) {
        bordered = flag;
    }

    /**
     * ListPanel lands only on selectable children; a child is selectable unless
     * setSelectable(false) was called.
     */
    public final boolean isSelectable() {
        return !unselectable;
    }

    public final void setSelectable(boolean flag) {
        unselectable = !flag;
    }

    public final void disableClipText() {
        clipText = false;
    }

    public final boolean isBold() {
        return bold;
    }

    public final void setBold(boolean flag) {
        bold = flag;
    }

    public final void enableSolidBackground() {
        solidBackground = true;
    }

    public final void setLeftKeys(KeyBinding[] keys)
    {
        leftKeys = keys;
    }

    public final void setParent(Component parent) {
        this.parent = parent;
    }

    public final void enableAnimation() {
        animated = true;
    }

    protected final void setTag(int v)
    {
        tag = v;
    }

    public final int getTag()
    {
        return tag;
    }

    /**
     * ListPanel passes lastScroll here: savedY 40 with scroll -36 gives y 4, and repeated calls
     * give the same result.
     */
    public final void setYFromSaved(int v)
    {
        y = v + savedY;
    }

    public final void setHighlight(boolean v)
    {
        // Used by paintBorder; true gives the dark green border.
        highlightColor = v ? 0x028D03 : 0xE6EEE6;
    }

    /**
     * Checked only in Component.paint; nothing here clears it once set.
     */
    private boolean disabled;
    public final void disable()
    {
        disabled = true;
    }
}
