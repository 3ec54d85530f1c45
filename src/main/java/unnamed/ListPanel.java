/*
 * Vertical list that lays out child components, tracks one selected child and scrolls them in
 * whole cellSize rows. tick reads the active key to move the selection or the view; clampScroll
 * sets scrollY within its range and can make it follow the selection. paint moves children by
 * lastScroll, culls and clips them, and draws a proportional scrollbar. Scrolling waits for the
 * first paint: a request made before it is stored in pendingLayout and replayed once at the end of
 * that paint. Nested ListPanels are laid out by their parent and pass focus down to their selected
 * child.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scrollable list of child components
 */
public final class ListPanel extends Component {

    /**
     * Child elements
     */
    public Vector children;
    /**
     * -1 means no child is selected; otherwise it is an index into children.
     */
    public int selectedIndex;
    /**
     * The offset actually applied to children at the last paint, while scrollY is the target;
     * clampScroll brings the two together.
     */
    private int lastScroll;
    /**
     * Pixel offset of the rows. After a clamp it lies from 0 (top) down to -(children -
     * visibleCount)·cellSize.
     */
    public int scrollY;
    /**
     * Visible elements count
     */
    public int visibleCount;
    /**
     * Set by the first paint; until then clampScroll only records requests.
     */
    private boolean laidOut;
    private int imageWidth;
    private int imageHeight;
    /**
     * Recomputed on every paint from lastScroll and the list length.
     */
    private int thumbOffset;
    private int thumbSize;
    /**
     * A request to make scrolling follow the selection, made before the first paint.
     */
    private boolean pendingLayout;
    /**
     * When set, focused children do not update the soft keys
     */
    public boolean locked;
    /**
     * When set, the arrow keys scroll the view without moving the selection, and losing focus
     * leaves children focused.
     */
    public boolean lockedFocus;
    public boolean showShadow;
    /**
     * Fixed lists never move children by scroll, show no scrollbar and do not narrow their
     * children.
     */
    private boolean fixed;
    /**
     * When false, selection is frozen: arrows only scroll, and the view never follows a child.
     */
    public boolean enabled;

    public ListPanel(boolean fixed) {
        this(0, 0, 0, 0, fixed);
    }

    public ListPanel(int x, int y, int width, int height, boolean fixed) {
        super(x, y, width, height, null, null);
        // Integer division: a height of 100 with cellSize 18 gives 5 rows.
        visibleCount = height / cellSize;
        this.fixed = fixed;
        scrollY = 0;
        lastScroll = 0;
        pendingLayout = false;
        children = new Vector();
        lockedFocus = false;
        selectedIndex = -1;
        showShadow = false;
        bordered = false;
        enabled = true;
        // Turns on the dark border colour for the panel.
        setHighlight(true);
    }

    public final void onSelect() {
    }

    /**
     * Called each canvas cycle; it handles one key per call and always finishes by clamping the
     * scroll.
     */
    public final void tick() {
        boolean shifted = true;
        Component focusable = null;
        // The child is read only to see whether a text field (Menu) should keep the page keys.
        if (focused && selectedIndex >= 0) {
            focusable = (Component) children.elementAt(selectedIndex);
        }
        // These key codes come from MetroCanvas.getActiveKey; 1 and 6 step by one row, 50 and 56
        // page.
        switch (MetroCanvas.getActiveKey()) {
            // up
            case 1: {
                // If a selectable child lies above, move to it. Otherwise only scroll the view.
                if (!onlyScrolls(true)) {
                    stepSelection(true, true, false);
                    break;
                }
                // If scrolling could not change scrollY because the view is already at the top,
                // the selection is stepped instead, which wraps to the last child.
                int before = scrollY;
                scrollBy(true, false);
                clampScroll(false, false);
                if (scrollY == before) {
                    stepSelection(true, true, false);
                    updateScroll(true);
                    clampScroll(false, false);
                }
                break;
            }
            // down
            case 6: {
                if (!onlyScrolls(false)) {
                    stepSelection(false, true, false);
                    break;
                }
                int before = scrollY;
                scrollBy(false, false);
                clampScroll(false, false);
                if (scrollY == before) {
                    stepSelection(false, true, false);
                    updateScroll(true);
                    clampScroll(false, false);
                }
                break;
            }
            // key 2: page up, unless a text field (Menu) is selected
            case 50:
                // Paging works only when the list holds more than two screens of children.
                if (children.size() > (visibleCount << 1)) {
                    if (focusable != null
                            && focusable instanceof Menu) {
                        // shifted stays false so the final clamp does not chase the selection.
                        shifted = false;
                        break;
                    }
                    stepSelection(true, true, true);
                }
                break;
            // key 8: page down, unless a text field (Menu) is selected
            case 56:
                // Mirror of the page-up case.
                if (children.size() > (visibleCount << 1)) {
                    if (focusable != null
                            && focusable instanceof Menu) {
                        shifted = false;
                        break;
                    }
                    stepSelection(false, true, true);
                }
                break;
            default:
                shifted = false;
                break;
        }
        // After a move, a brute clamp brings the selected child into view; for other keys scrollY
        // is only kept within range.
        updateScroll(shifted);
    }

    private void updateScroll(boolean brute) {
        // A disabled list never follows its selection, only clamps its range.
        if (enabled) {
            clampScroll(brute, true);
        } else {
            clampScroll(false, false);
        }
    }

    public final void onKey(int key) {
        // Keys go only to the selected child; with nothing selected they are dropped.
        if (selectedIndex >= 0) {
            ((Component) children.elementAt(selectedIndex)).onKey(key);
        }
    }

    /**
     * Steps without pushing soft keys, then jumps the view so the new child is fully shown.
     */
    public final void moveSelection(boolean prev) {
        stepSelection(prev, false, false);
        clampScroll(true, true);
    }

    /**
     * True when no selectable child lies in that direction, so only the view
     * scrolls.
     */
    private boolean onlyScrolls(boolean prev) {
        // Disabled lists report false, so the caller's step only scrolls.
        boolean can = false;
        if (enabled) {
            if (prev) {
                // Upward it also requires the view not to be at the top (scrollY below 0); at the
                // top this returns false and the step wraps.
                if (selectedIndex > 0 && scrollY < 0) {
                    can = true;
                    for (int i = selectedIndex - 1; i >= 0; --i) {
                        if (((Component) children.elementAt(i)).isSelectable()) {
                            return false;
                        }
                    }
                    return can;
                }
            } else if (selectedIndex < children.size() - 1) {
                // Downward it only needs the selection not to be on the last child.
                can = true;
                for (int i = selectedIndex + 1; i < children.size(); ++i) {
                    if (((Component) children.elementAt(i)).isSelectable()) {
                        return false;
                    }
                }
                return can;
            }
        }
        return can;
    }

    /**
     * Acts only when nothing is selected. It prefers a child that already has focus, else the
     * first selectable child; with neither, the index stays -1.
     */
    private void selectFirst() {
        // Children that already report focus win over position, so focus set before layout is
        // kept.
        if (enabled && selectedIndex < 0 && children.size() > 0) {
            for (int i = 0; i < children.size(); ++i) {
                if (((Component) children.elementAt(i)).isFocused()) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex < 0) {
                for (int i = 0; i < children.size(); ++i) {
                    if (((Component) children.elementAt(i))
                            .isSelectable()) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
        // Runs even when nothing changed; before the first paint this only sets pendingLayout.
        clampScroll(true, true);
    }

    /**
     * With no selection it does nothing. Otherwise some child must be plain text, because the
     * walk stops only on one. The walk wraps at both ends, and a wrap moves the view to that end.
     */
    private void stepSelection(boolean up, boolean updateKeys, boolean byPage) {
        // Disabled or focus-locked lists turn the key into a plain scroll by one row or a page.
        if (!enabled || lockedFocus) {
            scrollBy(up, byPage);
            return;
        }
        if (selectedIndex < 0) {
            return;
        }
        ((Component) children.elementAt(selectedIndex)).setFocused(false);
        // The old child loses focus first; for a nested ListPanel that also clears its children's
        // focus.
        int initial = selectedIndex;
        Component next;
        while (true) {
            if (up) {
                if (selectedIndex == 0) {
                    selectedIndex = children.size() - 1;
                    // Wrapping up to the last child puts that row at the top of the view;
                    // clampScroll later limits it. With 10 children and 5 visible rows of 18 it
                    // goes from -162 to -90.
                    scrollY = -selectedIndex * cellSize;
                } else {
                    --selectedIndex;
                }
            } else {
                if (selectedIndex == children.size() - 1) {
                    selectedIndex = 0;
                    // Wrapping down shows the top of the list again.
                    scrollY = 0;
                } else {
                    ++selectedIndex;
                }
            }
            // Unselectable children are passed over, so the walk continues past them.
            next = (Component) children.elementAt(selectedIndex);
            if (next.isSelectable()) {
                // Paging continues until at least visibleCount - 1 rows from the start, or until
                // the walk returns to the start. From row 2 with 5 visible, paging down stops on
                // the first selectable row at 6 or later.
                if (!byPage
                        || Math.abs(selectedIndex - initial) >= visibleCount - 1
                        || selectedIndex == initial) {
                    break;
                }
            }
        }
        Math.abs(initial - selectedIndex);
        // updateKeys decides whether the new child pushes its soft keys.
        next.applyFocus(true, updateKeys);
    }

    public final void refreshScroll() {
        clampScroll(false, false);
    }

    /**
     * A positive delta moves the content down, toward the start of the list; a page is
     * visibleCount rows.
     */
    private void scrollBy(boolean up, boolean byPage) {
        int delta = byPage
                ? visibleCount * cellSize : cellSize;
        if (up) {
            scrollY += delta;
        } else {
            scrollY -= delta;
        }
    }

    /**
     * brute lets the view move to show the selected child; follow chooses a jump over a one-row
     * step.
     */
    private void clampScroll(boolean brute, boolean follow) {
        // Before the first paint nothing is placed yet; a brute request is stored for the end of
        // that paint.
        if (!laidOut) {
            if (brute) {
                pendingLayout = true;
            }
            return;
        }
        Component selected = null;
        if (focused && selectedIndex >= 0) {
            selected = (Component) children
                    .elementAt(selectedIndex);
            // The selected child is ticked here, which is how its frame counter advances while the
            // list has focus.
            selected.tick();
        }
        // Shorter lists skip clamping and lastScroll is not updated.
        if (children.size() >= visibleCount) {
            if (brute && enabled && selected != null) {
                // Children still sit at lastScroll from the last paint, so adding pending predicts
                // where the selected child will be after the next paint.
                int pending = scrollY - lastScroll;
                if (focused
                        && selected.getY() + pending < y) {
                    if (follow) {
                        // Following puts the selected row at the top: index 7 with rows of 18
                        // gives -126. Otherwise the view moves by one row.
                        scrollY = -selectedIndex * cellSize;
                    } else {
                        scrollY += cellSize;
                    }
                } else if (focused
                        && selected.getY() + pending + selected.getHeight()
                            > y + height) {
                    if (follow) {
                        // Puts the selected row's bottom at the panel bottom: index 7, height 90
                        // and rows of 18 give -144 + 90 = -54.
                        scrollY = -(selectedIndex + 1) * cellSize + height;
                    } else {
                        scrollY -= cellSize;
                    }
                }
            }
            // The top limit is 0, so the first row cannot drop below the panel top.
            if (scrollY > 0) {
                scrollY = 0;
                lastScroll = scrollY;
            }
            // Lowest offset: 10 children with 5 visible rows of 18 gives -90.
            int last = -(children.size() - visibleCount) * cellSize;
            if (scrollY  < last) {
                scrollY = last;
                lastScroll = scrollY;
            }
            // lastScroll always ends equal to scrollY here, which makes pending zero until scrollY
            // moves again.
            lastScroll = scrollY;
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < children.size(); ++i) {
            Component c = (Component) children.elementAt(i);
            if (c == null) {
                continue;
            }
            // Each child is placed at its layout y plus lastScroll before it is culled.
            if (!fixed) {
                c.setYFromSaved(lastScroll);
            }
            // skipping of invisible elements
            if (c.getY() + c.getHeight() <= y
                    || c.getY() >= y + height) {
                continue;
            }
            // The clip is reset every pass because a child's paint can leave it changed, as
            // paintShadow does.
            g.setClip(x, y,
                    width, height);
            g.clipRect(c.x, c.y, c.width, c.height);
            c.paint(g);
        }
        // Border and shadow are drawn with the clip set back to the whole panel.
        g.setClip(x, y, width, height);
        paintBorder(g);
        if (showShadow) {
            paintShadow(g);
        }
        // An empty list shows placeholder text across its box in place of rows.
        if (children.size() == 0) {
            ImageCache.drawText(g, "Подождите",
                    getX(), getY(), (getWidth()),
                    getHeight());
        }
        int yy = this.y;
        // The scrollbar appears only on scrolling lists longer than one screen.
        if (!fixed && children.size() > visibleCount) {
            Image track = ImageCache.get(2);
            Image thumb = ImageCache.get(3);
            if (track != null && thumb != null) {
                imageWidth = track.getWidth();
                imageHeight = track.getHeight();
                // Offset is proportional to the scroll: height 90, 10 rows of 18 (180 pixels) and
                // lastScroll -54 give 27.
                thumbOffset = -(lastScroll * height)
                        / (children.size() * cellSize);
                // Rounded height²/contentHeight using 5 fractional bits: 8100·32/180 is 1440, plus
                // 16 gives 1456, shifted right by 5 gives 45.
                thumbSize = (height * height << 5)
                        / (children.size() * cellSize) + 16 >> 5;
                // The track image is tiled down the right edge; the last piece is cut to end at
                // the panel bottom.
                for (int i = yy; i < yy + height; i += imageHeight) {
                    g.drawRegion(
                            track, 0, 0, imageWidth,
                            i + imageHeight < yy + height
                                ? imageHeight
                                : yy + height - i,
                            Sprite.TRANS_NONE, getX() + width - imageWidth, i,
                            Graphics.TOP|Graphics.LEFT);
                }
                // The thumb is tiled the same way from thumbOffset, over thumbSize pixels.
                for (int i = yy + thumbOffset;
                        i < yy + thumbOffset + thumbSize; i += imageHeight) {
                    g.drawRegion(
                            thumb, 0, 0, imageWidth,
                            i + imageHeight < yy + thumbOffset + thumbSize
                                ? imageHeight : yy + thumbOffset + thumbSize - i,
                            Sprite.TRANS_NONE, getX() + width - imageWidth, i,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Only the first paint replays a brute clamp that was requested too early.
        if (!laidOut) {
            laidOut = true;
            if (pendingLayout) {
                clampScroll(true, true);
            }
        }
    }

    public final void add(Component c) {
        addAt(c, 0);
    }

    /**
     * tag is the layout role: 0 stacks from the top, 2 stacks from the bottom and 1 shares the
     * space left over. A nested ListPanel is laid out as soon as it is added.
     */
    public final void addAt(Component c, int tag) {
        if (c != null) {
            c.setParent(this);
            c.setTag(tag);
            children.addElement(c);
            if (c instanceof ListPanel) {
                ((ListPanel) c).layout();
            }
        }
    }

    public static int getScrollbarWidth() {
        Image i = ImageCache.get(2);
        if (i == null)
            return 5;
        return i.getWidth();
    }

    /**
     * Must run after the panel's box is set and after children are added, since it places every
     * child from the box.
     */
    public final void layout() {
        int top = y, bottom = y + height;
        int total = 0;
        Component c;
        for (int i = 0; i < children.size(); ++i) {
            c = (Component) children.elementAt(i);
            c.setParent(this);
            c.setX(x);
            c.setWidth(width);
            // Top and bottom children each take one cell; the top edge moves down and the bottom
            // edge moves up as they are placed.
            if (c.getTag() == 0) {
                c.setY(top);
                c.setHeight(cellSize);
                top += c.getHeight();
            } else if (c.getTag() == 2) {
                c.setY(bottom - cellSize);
                c.setHeight(cellSize);
                bottom -= c.getHeight();
            } else if (c.getTag() == 1) {
                ++total;
            }
        }
        // Children with other tags keep their current y and height.
        if (total > 0) {
            int ys = top;
            // Integer division: 64 pixels left for 2 fill children gives 32 each, and any
            // remainder is left unused at the bottom.
            int dy = (bottom - top) / total;
            for (int i = 0; i < children.size(); ++i) {
                c = (Component) children.elementAt(i);
                if (c.getTag() == 1) {
                    c.setY(ys);
                    c.setHeight(dy);
                    ys += dy;
                }
                // Nested panels are laid out again here, inside the fill pass.
                if (c instanceof ListPanel) {
                    ((ListPanel) c).layout();
                }
            }
        }
        // When the list overflows, every child is narrowed by the scrollbar width so rows do not
        // run under the bar.
        if (!fixed) {
            if (children.size() > visibleCount) {
                for (int i = 0; i < children.size(); ++i) {
                    c = (Component) children.elementAt(i);
                    int scrollbarWidth = getScrollbarWidth();
                    c.setWidth(width - scrollbarWidth);
                }
            }
        }
        // A selection is chosen at the end of layout, once children have positions.
        selectFirst();
    }

    /**
     * The new child gains focus and, if updateKeys is set, pushes its soft keys.
     */
    public final void setSelectedIndex(int index, boolean updateKeys) {
        if (index >= 0 && children.size() > selectedIndex) {
            // Under lockedFocus the old child keeps its focus.
            if (!lockedFocus && selectedIndex >= 0) {
                if (children != null) {
                    ((Component) children
                            .elementAt(selectedIndex)).setFocused(false);
                }
            }
            selectedIndex = index;
            ((Component) children
                    .elementAt(selectedIndex)).applyFocus(true, updateKeys);
            // Only scrolling, overflowing lists jump to show the new child.
            if (!fixed) {
                if (children.size() > visibleCount) {
                    clampScroll(true, true);
                }
            }
        }
    }

    /**
     * Keeps visibleCount in step with the new height.
     */
    public final void setHeight(int height) {
        this.height = height;
        visibleCount = height / cellSize;
    }

    public final void setFocused(boolean focused) {
        // A disabled list records the flag without touching its children.
        if (!enabled) {
            this.focused = focused;
            return;
        }
        // A selection is made first so that focusing has a child to pass focus to.
        selectFirst();
        this.focused = focused;
        if (focused) {
            if (selectedIndex >= 0
                    && children.size() > selectedIndex) {
                ((Component) children
                        .elementAt(selectedIndex)).setFocused(true);
            }
        } else if (!lockedFocus) {
            // Losing focus clears every child, unless lockedFocus keeps them as they are.
            for (Enumeration e = children.elements();
                    e.hasMoreElements();) {
                ((Component) e.nextElement())
                        .setFocused(false);
            }
        }
    }
}
