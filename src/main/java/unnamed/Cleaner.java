/*
 * Shows a tiled city map that the user pans with keys, picks a start and a destination spot on,
 * and then sees the found route drawn over. Modes 0 and 2 show the level held at index 0 of the
 * size tables in a fixed view, where a rectangle marks the other level's viewport. Modes 1 and 3
 * show the level at index 1 with a centre cursor, and modes 2 and 3 add a route overlay. handleKey
 * runs per tick: it eases the view toward the scroll target, refreshes the hover, and moves the
 * route search from stateCode 3 to 4, calling rebuildTiles. rebuildTiles clips the route into
 * per-tile boxes, which paint hands to ResourceLoader.loadTile. Static fields keep mode, endpoints
 * and search state across instances, and a mode staged by requestMode takes effect at the next
 * setupLevel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses the inherited x, y, width, height and cellSize of BaseScreen as its screen area; map points
 * become screen points by subtracting viewX and viewY.
 */
public final class Cleaner extends BaseScreen {
    /**
     * Route state shared by all instances: 0 with no route, 3 while the first search runs (set in
     * enterRouteMode), 4 once a route is drawn; handleKey, updateMenu and startLoad branch on it.
     */
    private static int stateCode = 0;
    private int mapId;
    private int tileSize;
    /**
     * Indexed by mode. Entries 0 and 2 take the sizes from mapSizes columns 2 and 3, entries 1 and
     * 3 from columns 0 and 1, so modes 0 and 2 share one level size and modes 1 and 3 the other.
     */
    private int[] levelWidths;
    private int[] levelHeights;
    /**
     * True for modes 0 and 2; keys then move the viewport rectangle (panX, panY), and the map
     * itself scrolls only when that rectangle reaches a screen edge.
     */
    private boolean fixedView;
    private int tileCols;
    private int tileRows;
    /**
     * Map coordinate of the component's top-left corner as drawn; handleKey moves it halfway
     * toward targetX and targetY each tick.
     */
    private int viewX;
    private int viewY;
    /**
     * Where the view is heading; only scrollBy changes and bounds it, and handleKey eases viewX
     * and viewY toward it.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Screen position of the viewport rectangle drawn in fixed view; syncCenter saves it, and
     * clampView keeps its centre on the map.
     */
    private int panX = 0;
    private int panY = 0;
    /**
     * Component size scaled by levelWidths[0] / levelWidths[1], the rectangle that stands for the
     * other level's viewport in fixed view.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    /**
     * Step per key press: maxStep in fixed view, 3 in the other view, where scrollBy multiplies it
     * while a direction is held.
     */
    private int stepSize;
    private int maxStep;
    /**
     * Direction bits of the previous scrollBy call and the repeat counter that drives its
     * acceleration.
     */
    private int lastDir;
    private int repeatCount;
    /**
     * Mode 0 to 3, set through requestMode and switched in handleKey and handleCommand.
     */
    private static int mode = 0;
    /**
     * Half the component size, refreshed on each paint and used by scrollBy as the overscroll
     * margin outside fixed view, so the centre cursor can reach every map edge.
     */
    private static int halfW = 0;
    private static int halfH = 0;
    /**
     * Fixed-view overscroll margin, half the scaled rectangle, set in setupLevel.
     */
    private static int marginX = 0;
    private static int marginY = 0;
    /**
     * One entry per tile in row-major order; each row is a clipped box (left, top, right, bottom)
     * plus the two colour indices of its leg, and an entry is null when no leg crosses the tile.
     */
    private int[][][] tileRouteBoxes;
    /**
     * Per tile, the clipped boxes of the route's station spots, four ints each; filled only in
     * mode 3.
     */
    private int[][][] tileStopBoxes;
    /**
     * Popup for the hovered spot; updateHover rebuilds it only when the hovered record changes.
     */
    private ListEntry hoverPopup;
    /**
     * Id of the record under the cursor, or -1; outside the detailed view no hit test runs, so it
     * stays -1.
     */
    private static int hoverId;
    /**
     * Chosen start and destination record ids, -1 while unset; static so a new screen keeps the
     * selection.
     */
    private static int fromId = -1;
    private static int toId = -1;
    /**
     * Cursor point and view origin for which updateHover last ran; it skips work while both still
     * match.
     */
    private int cursorX;
    private int cursorY;
    private int anchorX;
    private int anchorY;
    /**
     * True while the follow-up search for alternative routes runs; it blocks the variants command
     * and hides the route count in the menu.
     */
    private static boolean busy;
    /**
     * Time of the last scroll with a non-zero step; paint keeps the cursor visible for 800 ms
     * after it even over a hovered spot.
     */
    private long lastTouchTime;
    /**
     * While true, scrollBy copies the target into the hover anchor; initView sets it and any key
     * in handleKey clears it.
     */
    private boolean tracking;
    private Image cursorImage;
    /**
     * Set while a start or destination command runs, so the nested handleCommand calls inside it
     * skip their own case; cleared at the end of handleCommand.
     */
    private boolean inputLocked;

    public Cleaner() {
    }

    /**
     * Order matters: setupLevel fills levelWidths and scaledWidth, which the centring of panX and
     * panY and then initView read. With a 240-pixel-wide screen and scaledWidth 120, panX starts
     * at 60.
     */
    public Cleaner(int screenW, int screenH) {
        super(0, 0, screenW, screenH, 0);
        Session.begin(MetroCanvas.screenWidth, MetroCanvas.panelY, CityData.tileSize);
        setupLevel();
        panX = (screenW - scaledWidth) / 2;
        panY = (screenH - scaledHeight) / 2;
        initView();
        cursorImage = ResourceLoader.loadImage(17);
    }

    /**
     * Applies a mode staged by requestMode, loads the level sizes of the current city and derives
     * the rectangle size. Example: width 240 and level widths 400 and 800 give scaledWidth 120 and
     * marginX 60.
     */
    private void setupLevel() {
        if (pendingLoad) {
            pendingLoad = false;
            mode = pendingMode;
        }
        // A new level never starts in the middle of an alternatives search.
        busy = false;
        tileSize = CityData.tileSize;
        mapId = CityData.getCurrent();
        levelWidths = new int[4];
        levelHeights = new int[4];
        levelWidths[0] = levelWidths[2] = CityData.mapSizes[mapId][2];
        levelWidths[1] = levelWidths[3] = CityData.mapSizes[mapId][0];
        levelHeights[0] = levelHeights[2] = CityData.mapSizes[mapId][3];
        levelHeights[1] = levelHeights[3] = CityData.mapSizes[mapId][1];
        if (mode == 0 || mode == 2) fixedView = true;
        else fixedView = false;
        // Both values use the width ratio, so the rectangle keeps the component's aspect.
        scaledWidth = width * levelWidths[0] / levelWidths[1];
        scaledHeight = height * levelWidths[0] / levelWidths[1];
        marginX = scaledWidth / 2;
        marginY = scaledHeight / 2;
        resetCaches();
    }

    /**
     * Clears ResourceLoader and RecordStore state; it runs on each level setup, before a new
     * search and before the screen hands over to another state.
     */
    private static void resetCaches() {
        ResourceLoader.clear();
        ResourceLoader.clear();
        RecordStore.reset();
    }

    /**
     * Acts only with route state 0. The route finder gets the current start, the destination and
     * the default route limit. The next state is 11 when a start is chosen, 10 otherwise.
     */
    public static void startLoad() {
        // A search is started only when no route exists or is being searched.
        if (stateCode == 0) {
            resetCaches();
            RouteFinder finder = RouteFinder.getInstance();
            if (finder != null) {
                // A plain search without alternatives, limited to the default route count, which
                // is also stored in searchMaxRoutes so that rebuildTiles later finds the two
                // equal.
                finder.setAlternatives(false);
                searchMaxRoutes = finder.getDefaultMaxRoutes();
                finder.setMaxRoutes(searchMaxRoutes);
                finder.setFromId(fromId);
                finder.setToId(toId);
            }
            // Which state follows depends only on whether a start id is set.
            MetroCanvas.setState(fromId >= 0 ? MetroCanvas.STATE_PICK_TO : MetroCanvas.STATE_PICK_FROM);
        }
    }

    /**
     * Draws the start marker (which 0) or the destination marker (which 1) beside a spot, on the
     * side given by where the spot's centre lies relative to its label box.
     */
    private void drawMarker(Graphics g, CityDetail spot, int which) {
        int mx = spot.centerX;
        int my = spot.centerY;
        int dir;
        // Centre left of the box gives 0, right of it gives 1, below its top edge gives 2,
        // otherwise 3; the 21-pixel frame then sits on that side of the centre with a 4 or 5 pixel
        // gap.
        if (mx < spot.left) dir = 0;
        else if (spot.right < mx) dir = 1;
        else if (my > spot.top) dir = 2;
        else dir = 3;
        int iconX, iconY, subX, subY;
        // Example: dir 1 with centre (100, 50) puts the frame at (105, 40) and the 9-pixel badge
        // inside it at (112, 46).
        switch (dir) {
            case 0:
                iconX = mx - 4 - 21;
                iconY = my - 10;
                subX = 5;
                subY = 6;
                break;
            case 1:
                iconX = mx + 5;
                iconY = my - 10;
                subX = 7;
                subY = 6;
                break;
            case 2:
                iconX = mx - 10;
                iconY = my + 5;
                subX = 6;
                subY = 7;
                break;
            default:
                iconX = mx - 10;
                iconY = my - 4 - 21;
                subX = 6;
                subY = 4;
                break;
        }
        // Map to screen conversion: subtract the view origin.
        int dx = iconX - viewX;
        int dy = iconY - viewY;
        // Image 12 is a strip: four 21-pixel direction frames (x 0 to 83), then 9-pixel badges
        // from x 84, one per value of which. Clipping cuts out one frame, and the clip is reset to
        // the component afterwards.
        Image img = ResourceLoader.loadImage(12);
        if (img != null) {
            g.setClip(dx, dy, 21, 21);
            g.drawImage(img, dx - dir * 21, dy, Graphics.TOP | Graphics.LEFT);
            int sx = dx + subX;
            int sy = dy + subY;
            g.setClip(sx, sy, 9, 9);
            g.drawImage(img, sx - which * 9 - 84, sy, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, width, height);
        }
    }

    /**
     * Keeps the centre of the fixed-view rectangle, taken in map coordinates, inside the level:
     * when it falls outside, panX or panY is set so that the centre lands exactly on the crossed
     * edge. Returns whether anything was changed.
     */
    private boolean clampView() {
        boolean clamped = false;
        int centerX = x + panX + scaledWidth / 2 + viewX;
        // range is the panX that puts the centre at map x 0. Example: x 0, viewX -50, scaledWidth
        // 120 give range -10, and then the centre is -10 + 60 - 50 = 0.
        int range = -x - viewX - scaledWidth / 2;
        if (centerX < 0) {
            panX = range;
            clamped = true;
        }
        if (centerX > levelWidths[0]) {
            panX = levelWidths[0] + range;
            clamped = true;
        }
        int centerY = y + panY + scaledHeight / 2 + viewY;
        range = -y - viewY - scaledHeight / 2;
        if (centerY < 0) {
            panY = range;
            clamped = true;
        }
        if (centerY > levelHeights[0]) {
            panY = levelHeights[0] + range;
            clamped = true;
        }
        return clamped;
    }

    /**
     * Places the view and sets the scroll steps for the current mode; it reads the level sizes, so
     * it must follow setupLevel.
     */
    private void initView() {
        hoverId = -1;
        // One fifth of the shorter level side: an 800 by 1000 level gives maxStep 160.
        maxStep = stepSize = Math.min(levelWidths[mode], levelHeights[mode]) / 5;
        if (!fixedView) {
            stepSize = 3;
            // CityData.savedCenterX and savedCenterY carry a saved centre point between views
            // (see syncCenter and switchMode). Here they are used once and reset to -1.
            if (CityData.savedCenterX >= 0) {
                viewX = CityData.savedCenterX - width / 2;
                viewY = CityData.savedCenterY - height / 2;
                CityData.savedCenterY = -1;
                CityData.savedCenterX = -1;
            } else {
                // Centres the level: level width 800 on a 240 screen gives viewX 280.
                viewX = (levelWidths[mode] - width) / 2;
                viewY = (levelHeights[mode] - height) / 2;
            }
        } else {
            viewX = (levelWidths[mode] - width) / 2;
            viewY = (levelHeights[mode] - height) / 2;
        }
        // A zero step with both horizontal bits moves nothing but runs scrollBy's bounds, so the
        // start position obeys the same limits as scrolling; copying the target back into the view
        // skips the easing.
        tracking = true;
        targetX = viewX;
        targetY = viewY;
        scrollBy(12, 0, false);
        viewX = targetX;
        viewY = targetY;
        // Ceiling division: 800 pixels with 64-pixel tiles gives 12 full tiles plus one partial,
        // so 13 columns.
        tileCols = levelWidths[mode] / tileSize;
        tileRows = levelHeights[mode] / tileSize;
        if (levelWidths[mode] % tileSize != 0) tileCols++;
        if (levelHeights[mode] % tileSize != 0) tileRows++;
        hoverPopup = null;
    }

    /**
     * Mode staged by requestMode; setupLevel applies it once and clears the flag.
     */
    private static boolean pendingLoad;
    private static int pendingMode;

    /**
     * With withRoute false the result is mode 0 when detailed is false and 1 when true; with
     * withRoute true it is 2 and 3. Modes 0 and 2 use the fixed view (see setupLevel), and
     * rebuildTiles builds route tiles only for 2 and 3. The mode takes effect at the next
     * setupLevel.
     */
    public static void requestMode(boolean detailed, boolean withRoute) {
        pendingMode = withRoute ? (detailed ? 3 : 2) : (detailed ? 1 : 0);
        pendingLoad = true;
        // Staging a mode also resets searchMaxRoutes to the finder's current default.
        searchMaxRoutes = RouteFinder.getInstance().getDefaultMaxRoutes();
    }

    /**
     * Hash of the route shown after the first search, used to select the same route again once the
     * alternatives arrive.
     */
    private static int lastRouteHash;

    /**
     * Box with the selected route's travel time; rebuilt by rebuildTiles, null when no route is
     * drawn.
     */
    private ListPanel infoBubble;

	/**
	 * Recomputes the per-tile overlay for the current mode. In route modes it turns each leg of
	 * the selected route into one or more boxes and clips them against every tile; in plain modes
	 * it makes tables of nulls. When the selected route is null, the previous tables stay. Each
	 * path ends by refreshing the hover and the menu.
	 */
	public final void rebuildTiles() {
        infoBubble = null;
        if (mode == 2 || mode == 3) {
            RouteFinder finder = RouteFinder.getInstance();
            // When the route finder's default route limit differs from the one this search used,
            // the search starts again instead of drawing.
            if (searchMaxRoutes != finder.getDefaultMaxRoutes()) {
                enterRouteMode();
            } else {
                // The finder's endpoints replace the local ones, so the markers match the route
                // being drawn.
                stateCode = 4;
                fromId = finder.getFromId();
                toId = finder.getToId();
                // routeIndex picks which found route is drawn. Each route is a Vector of Integer
                // spot ids whose consecutive pairs form the legs.
                int routeIndex = finder.getSelectedRoute();
                Vector routes;
                if ((routes = finder.getRoutes()[routeIndex]) != null) {
                    // Travel time of the same route index, shown in the bubble followed by the
                    // minutes unit.
                    int minutes = finder.getTimes()[routeIndex];

					ListPanel bubble = new ListPanel(true);
					ActionItem bubbleLabel;
					(bubbleLabel = new ActionItem(
							new StringBuffer().append(minutes).append(" ").append("мин.").toString()))
							.setParent(bubble);
					bubbleLabel.setBordered(false);
					bubble.add(bubbleLabel);
                    // The bubble is right-aligned at the component's right edge, cellSize - 1
                    // pixels below its top.
                    bubble.setX(x + width - bubbleLabel.getWidth());
                    bubble.setY(y + cellSize - 1);
                    bubble.setWidth(bubbleLabel.getWidth());
                    bubble.setHeight(bubbleLabel.getHeight());
                    bubble.locked = true;
                    bubble.setBordered(true);
                    bubble.showShadow = true;
                    bubble.setParent(this);
                    bubble.enabled = false;
                    bubble.layout();
                    infoBubble = bubble;

                    // extra reserves rows for point groups: when any leg's node has kind 1,
                    // CityData.getTotal() rows are added once for the whole route, not per leg.
                    int extra = 0;
                    int si;
                    for (si = 0; si < routes.size() - 1; si++) {
                        Node node;
                        if ((node = CityData.getNode(
                                ((Integer) routes.elementAt(si)).intValue(),
                                ((Integer) routes
                                        .elementAt(si + 1)).intValue())) == null
                                || node.kind != 1) {
                            continue;
                        }
                        extra = CityData.getTotal();
                        break;
                    }
                    // Rows 0 to legs - 1 belong to the legs in order; rows from wi on hold the
                    // point groups.
                    int[][] segs = new int[routes.size() - 1 + extra][6];
                    int wi = routes.size() - 1;
                    for (si = 0; si < routes.size() - 1; si++) {
                        int from = ((Integer) routes.elementAt(si)).intValue();
                        int to = ((Integer) routes.elementAt(si + 1)).intValue();
                        CityDetail ca = getSpot(from);
                        CityDetail cb = getSpot(to);
                        // Default leg box: both spot centres padded by 4 on each side. Example:
                        // centres (100, 40) and (130, 90) give (96, 36, 134, 94).
                        segs[si][0] = Math.min(ca.centerX, cb.centerX) - 4;
                        segs[si][1] = Math.min(ca.centerY, cb.centerY) - 4;
                        segs[si][2] = Math.max(ca.centerX, cb.centerX) + 4;
                        segs[si][3] = Math.max(ca.centerY, cb.centerY) + 4;
                        segs[si][4] = ca.colorIndex;
                        segs[si][5] = cb.colorIndex;
                        Node node;
                        if ((node = CityData.getNode(from, to)) == null)
                            continue;
                        if (node.kind == 0) {
                            // Kind 0 adjusts one box coordinate: slot picks index 0 to 3 and delta
                            // is added to it.
                            segs[si][node.slot] += node.delta;
                            continue;
                        }
                        // Otherwise the leg's own row is zeroed, and node.points is read in groups
                        // of four. Each group becomes an extra row that keeps the leg's two spot
                        // indices.
                        segs[si][1] = segs[si][0] = 0;
                        segs[si][2] = segs[si][3] = 0;
                        // Example: 8 points make 2 groups, filling rows wi and wi + 1 with the
                        // leg's colour indices.
                        int cnt = node.points.size() / 4;
                        int pi = 0;
                        while (true) {
                            if (pi >= cnt)
                                break;
                            segs[wi][0] = ((Integer) node.points
                                    .elementAt(pi << 2)).intValue();
                            segs[wi][1] = ((Integer) node.points
                                    .elementAt((pi << 2) + 1)).intValue();
                            segs[wi][2] = ((Integer) node.points
                                    .elementAt((pi << 2) + 2)).intValue();
                            segs[wi][3] = ((Integer) node.points
                                    .elementAt((pi << 2) + 3)).intValue();
                            segs[wi][4] = segs[si][4];
                            segs[wi][5] = segs[si][5];
                            ++wi;
                            ++pi;
                        }
                    }
                    // In mode 2 every box is scaled by levelWidths[2] / levelWidths[3]. Example:
                    // widths 400 and 800 turn (400, 200, 440, 240) into (200, 100, 220, 120).
                    if (mode == 2)
                        for (si = 0; si < segs.length; si++) {
                            segs[si][0] = segs[si][0] * levelWidths[2]
                                    / levelWidths[3];
                            segs[si][1] = segs[si][1] * levelWidths[2]
                                    / levelWidths[3];
                            segs[si][2] = segs[si][2] * levelWidths[2]
                                    / levelWidths[3];
                            segs[si][3] = segs[si][3] * levelWidths[2]
                                    / levelWidths[3];
                        }
                    int[][] rects = null;
                    // Station boxes are the label boxes of every spot on the route, in route
                    // order.
                    if (mode == 3) {
                        rects = new int[routes.size()][4];
                        si = 0;
                        while (true) {
                            if (si >= routes.size())
                                break;
                            CityDetail sp = getSpot(
                                    ((Integer) routes.elementAt(si)).intValue());
                            rects[si][0] = sp.left;
                            rects[si][1] = sp.top;
                            rects[si][2] = sp.right;
                            rects[si][3] = sp.bottom;
                            ++si;
                        }
                    }
                    // Fresh tables; in mode 2 the stop entries stay zero-length arrays, since only
                    // mode 3 fills them.
                    int count = tileCols * tileRows;
                    tileRouteBoxes = new int[count][0][0];
                    tileStopBoxes = new int[count][0][0];
                    int ti = 0;
                    tile: while (ti < tileRows) {
                        int tj = 0;
                        while (true) {
                            if (tj >= tileCols)
                                break;
                            // Row-major index: with 5 columns, the tile in row 2, column 3 is
                            // index 13, whose origin is (3 * tileSize, 2 * tileSize).
                            int tileIndex = ti * tileCols + tj;
                            int tx = tj * tileSize;
                            int ty = ti * tileSize;
                            // The last row and column are cut at the level edge, so clipped boxes
                            // never reach past the map.
                            int[] tRect = { tx, ty,
                                    Math.min(levelWidths[mode],
                                            tx + tileSize),
                                    Math.min(levelHeights[mode],
                                            ty + tileSize) };
                            // One Vector gathers the clipped boxes flat, six ints per route piece.
                            // It is then copied into tileRouteBoxes and reused for the four-int
                            // station boxes.
                            Vector clipped = new Vector();
                            // Scans every segment; when the scan ends it packs the collected ints
                            // into rows of six, then in mode 3 does the same with the station
                            // boxes in rows of four, and only then moves on to the next column.
                            int si2 = 0;
                            while (true) {
                                if (si2 >= segs.length) {
                                    if (clipped.isEmpty()) {
                                        tileRouteBoxes[tileIndex] = null;
                                    } else {
                                        tileRouteBoxes[tileIndex] = new int[clipped
                                                .size() / 6][6];
                                        int ci2 = 0;
                                        while (ci2 < clipped.size()) {
                                            tileRouteBoxes[tileIndex][ci2 / 6][0] = ((Integer) clipped
                                                    .elementAt(ci2))
                                                            .intValue();
                                            tileRouteBoxes[tileIndex][ci2 / 6][1] = ((Integer) clipped
                                                    .elementAt(ci2 + 1))
                                                            .intValue();
                                            tileRouteBoxes[tileIndex][ci2 / 6][2] = ((Integer) clipped
                                                    .elementAt(ci2 + 2))
                                                            .intValue();
                                            tileRouteBoxes[tileIndex][ci2 / 6][3] = ((Integer) clipped
                                                    .elementAt(ci2 + 3))
                                                            .intValue();
                                            tileRouteBoxes[tileIndex][ci2 / 6][4] = ((Integer) clipped
                                                    .elementAt(ci2 + 4))
                                                            .intValue();
                                            tileRouteBoxes[tileIndex][ci2 / 6][5] = ((Integer) clipped
                                                    .elementAt(ci2 + 5))
                                                            .intValue();
                                            ci2 += 6;
                                        }
                                    }
                                    // The same Vector is emptied and reused for the station boxes
                                    // of this tile.
                                    clipped.removeAllElements();
                                    if (mode == 3) {
                                        int si3 = 0;
                                        while (true) {
                                            if (si3 >= rects.length) {
                                                if (clipped.isEmpty())
                                                    tileStopBoxes[tileIndex] = null;
                                                else {
                                                    tileStopBoxes[tileIndex] = new int[clipped
                                                            .size()
                                                            / 4][4];
                                                    int ci3 = 0;
                                                    while (ci3 < clipped.size()) {
                                                        tileStopBoxes[tileIndex][ci3
                                                                / 4][0] =
                                                                        ((Integer) clipped
                                                                                .elementAt(
                                                                                        ci3))
                                                                                        .intValue();
                                                        tileStopBoxes[tileIndex][ci3
                                                                / 4][1] =
                                                                        ((Integer) clipped
                                                                                .elementAt(
                                                                                        ci3
                                                                                                + 1))
                                                                                        .intValue();
                                                        tileStopBoxes[tileIndex][ci3
                                                                / 4][2] =
                                                                        ((Integer) clipped
                                                                                .elementAt(
                                                                                        ci3
                                                                                                + 2))
                                                                                        .intValue();
                                                        tileStopBoxes[tileIndex][ci3
                                                                / 4][3] =
                                                                        ((Integer) clipped
                                                                                .elementAt(
                                                                                        ci3
                                                                                                + 3))
                                                                                        .intValue();
                                                        ci3 += 4;
                                                    }
                                                }
                                                break;
                                            }
                                            // A station box is stored only when it overlaps the
                                            // tile, and only its clipped part.
                                            if (RecordStore.overlaps(tRect,
                                                    rects[si3])) {
                                                int[] lc = RecordStore
                                                        .intersect(tRect,
                                                                rects[si3]);
                                                clipped.addElement(
                                                        new Integer(lc[0]));
                                                clipped.addElement(
                                                        new Integer(lc[1]));
                                                clipped.addElement(
                                                        new Integer(lc[2]));
                                                clipped.addElement(
                                                        new Integer(lc[3]));
                                            }
                                            ++si3;
                                        }
                                    }
                                    tj += 1;
                                    break;
                                }
                                // A segment that overlaps the tile is clipped by
                                // RecordStore.intersect, and its two colour indices are copied
                                // unchanged.
                                if (RecordStore.overlaps(tRect, segs[si2])) {
                                    int[] lc = RecordStore.intersect(tRect,
                                            segs[si2]);
                                    clipped.addElement(new Integer(lc[0]));
                                    clipped.addElement(new Integer(lc[1]));
                                    clipped.addElement(new Integer(lc[2]));
                                    clipped.addElement(new Integer(lc[3]));
                                    clipped.addElement(
                                            new Integer(segs[si2][4]));
                                    clipped.addElement(
                                            new Integer(segs[si2][5]));
                                }
                                ++si2;
                            }
                        }
                        ti += 1;
                        continue tile;
                    }
                }
            }
        } else if (mode == 0 || mode == 1) {
            // Plain modes: no route, and every tile gets null route and station data.
            stateCode = 0;
            int tn = tileCols * tileRows;
            tileRouteBoxes = new int[tn][][];
            tileStopBoxes = new int[tn][][];
        }
        // Runs after both branches so that the hover popup and the soft keys reflect the new mode.
        updateHover();
        updateMenu();
    }

    /** The map is built by laying out its tiles, hover and menus. */
    public final void buildScreen() {
        rebuildTiles();
    }

    /**
     * Default route limit in force when the current search was started; rebuildTiles restarts the
     * search if the finder's default has changed since.
     */
    private static int searchMaxRoutes;

    /**
     * Dispatches a menu command code. The centre is saved first so that any following screen or
     * level change can restore it, and inputLocked is cleared at the end whichever case runs.
     */
    public final void handleCommand(int cmd) {
        syncCenter();
        switch (cmd) {
            default:
                break;
            case 65550:
                MetroCanvas.setState(1);
                break;
            case 65551:
                MetroCanvas.setState(MetroCanvas.STATE_MAIN_MENU);
                break;
            case 65557:
                // Drops the route and endpoints and returns to the plain mode of the current view:
                // 1 outside fixed view, 0 in it.
                resetAll();
                mode = !fixedView ? 1 : 0;
                rebuildTiles();
                break;
            case 65554:
                startLoad();
                break;
            case 65555:
                MetroCanvas.setState(MetroCanvas.STATE_ROUTE_DETAILS);
                break;
            case 65556:
                if (!busy) MetroCanvas.setState(MetroCanvas.STATE_ROUTE_VARIANTS);
                break;
            case 65552:
                // Makes the hovered spot the start.
                if (hoverId != -1 && !inputLocked) {
                    inputLocked = true;
                    // If the hovered spot is the destination, it becomes the start and the
                    // destination is cleared; in mode 3 the drawn route is also dropped and the
                    // plain mode comes back.
                    if (toId == hoverId) {
                        if (mode == 3) {
                            resetAll();
                            fromId = hoverId;
                            toId = -1;
                            mode = !fixedView ? 1 : 0;
                            rebuildTiles();
                        } else {
                            fromId = hoverId;
                            toId = -1;
                        }
                    } else if (toId == -1) {
                        // With no destination only the start is set: inputLocked is already true,
                        // so the nested call skips its own case and only saves the centre again
                        // and clears the lock.
                        fromId = hoverId;
                        handleCommand(65553);
                    } else if (fromId != hoverId) {
                        fromId = hoverId;
                        enterRouteMode();
                    } else {
                        // The spot is already the start; the nested call is held by inputLocked as
                        // well.
                        handleCommand(65552);
                    }
                    updateMenu();
                }
                break;
            case 65553:
                // Mirror of the start command for the destination, with fromId and toId swapped in
                // every branch.
                if (hoverId != -1 && !inputLocked) {
                    inputLocked = true;
                    if (fromId == hoverId) {
                        if (mode == 3) {
                            resetAll();
                            fromId = -1;
                            toId = hoverId;
                            mode = !fixedView ? 1 : 0;
                            rebuildTiles();
                        } else {
                            fromId = -1;
                            toId = hoverId;
                        }
                    } else if (fromId == -1) {
                        toId = hoverId;
                        handleCommand(65552);
                    } else if (toId != hoverId) {
                        toId = hoverId;
                        enterRouteMode();
                    } else {
                        handleCommand(65553);
                    }
                    updateMenu();
                }
                break;
            case 65540:
                switchMode();
                break;
            case 65558:
                resetCaches();
                MetroCanvas.setState(MetroCanvas.STATE_SEARCH);
                break;
            case 65538:
                MetroCanvas.setState(returnState);
                break;
            case 65539:
                resetCaches();
                MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                break;
            case 65565:
                resetCaches();
                MetroCanvas.setState(MetroCanvas.STATE_ABOUT);
                break;
            case 65566:
                resetCaches();
                MetroCanvas.setState(48);
                break;
            case 65549:
                resetCaches();
                MetroCanvas.setState(MetroCanvas.STATE_SETTINGS);
                break;
            case 65541:
                // Switches from the view of modes 1 and 3 to fixed view (1 to 0, 3 to 2) and
                // places the rectangle where the viewport was.
                if (CityData.hasOverview(mapId)) {
                    if (mode == 1) requestMode(false, false);
                    else if (mode == 3) requestMode(false, true);
                    // offX is minus the view origin that initView will pick for the centred level,
                    // so the saved point is the old viewport's screen position. Example: width
                    // 240, widths 400 and 800, viewX 300: offX -80, saved x 70, which becomes
                    // panX.
                    int offX = (width - levelWidths[0]) / 2;
                    int offY = (height - levelHeights[0])
                            / 2;
                    CityData.savedCenterX = offX + viewX
                            * levelWidths[0]
                            / levelWidths[1];
                    CityData.savedCenterY = offY + viewY
                            * levelWidths[0]
                            / levelWidths[1];
                    panX = CityData.savedCenterX;
                    panY = CityData.savedCenterY;
                    setupLevel();
                    initView();
                    rebuildTiles();
                }
                break;
        }
        // Also frees the lock after nested calls made inside the start and destination cases.
        inputLocked = false;
    }

    /**
     * Clears endpoints, route state and the saved centre and selects mode 1; the handleCommand
     * callers overwrite mode right after from fixedView.
     */
    public static void resetAll() {
        stateCode = 0;
        toId = -1;
        fromId = -1;
        mode = 1;
        CityData.savedCenterX = -1;
        CityData.savedCenterY = -1;
        resetCaches();
    }

    /**
     * Per-tick step: handles the active key, eases the view toward its target, ticks the popups
     * and polls the route finder.
     */
    public final void handleKey() {
        int key = MetroCanvas.getActiveKey();
        // Hover is re-tested only on ticks without a key, so it never runs while scrolling.
        if (key == 0) updateHover();
        int speed = stepSize;
        if (key != 0) tracking = false;
        // The values match MIDP Canvas constants: KEY_NUM0 48, KEY_STAR 42, FIRE 8, KEY_POUND 35,
        // LEFT 2, UP 1, DOWN 6, RIGHT 5.
        switch (key) {
            case 48:
                repeatCount = 2;
                syncCenter();
                resetCaches();
                MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                return;
            case 42:
                handleCommand(65558);
                return;
            case 8:
                if (fixedView) {
                    switchMode();
                    return;
                }
                if (hoverId != -1) {
                    if (CityData.isAvailable(CityData.getCurrent()))
                        MetroCanvas.pressKey(Settings.keyCode);
                }
                break;
            case 35:
                if (CityData.isAvailable(CityData.getCurrent()))
                    handleCommand(65554);
                return;
            case 2:
                // scrollBy bits: 1 up, 2 down, 4 left, 8 right. fullStep is true when the step
                // equals maxStep, which holds in fixed view, so only the other view accelerates.
                scrollBy(4, speed, speed == maxStep);
                break;
            case 1:
                scrollBy(1, speed, speed == maxStep);
                break;
            case 6:
                scrollBy(2, speed, speed == maxStep);
                break;
            case 5:
                scrollBy(8, speed, speed == maxStep);
                break;
            default:
                // Any other key or no key resets the acceleration.
                repeatCount = 2;
                break;
        }
        // Easing halves the remaining distance each tick and snaps within 1. Example: view 60,
        // target 100 goes 80, 90, 95, 97, 98, 99, 100.
        if (targetX != viewX) {
            int dif;
            if ((dif = targetX - viewX) < 0) dif = -dif;
            if (dif <= 1) viewX = targetX;
            else viewX += (targetX - viewX) >> 1;
            // In fixed view the rectangle's centre is pulled back onto the map after each step.
            if (fixedView) clampView();
        }
        if (targetY != viewY) {
            int dif;
            if ((dif = targetY - viewY) < 0) dif = -dif;
            if (dif <= 1) viewY = targetY;
            else viewY += (targetY - viewY) >> 1;
            if (fixedView) clampView();
        }
        if (infoBubble != null) infoBubble.tick();
        if (hoverPopup != null) hoverPopup.tick();
        // First search done: remember the shown route, switch to the matching route mode and draw
        // it, then start a second search for alternatives with the default limit.
        if (stateCode == 3) {
            RouteFinder finder = RouteFinder.getInstance();
            if (finder.isReady()) {
                lastRouteHash = finder.getRouteHash();
                if (mode == 0) mode = 2;
                else if (mode == 1) mode = 3;
                rebuildTiles();
                stateCode = 4;
                busy = true;
                updateMenu();
                finder.setAlternatives(true);
                searchMaxRoutes = finder.getDefaultMaxRoutes();
                finder.setMaxRoutes(searchMaxRoutes);
                finder.markDirty();
                finder.setFromId(fromId);
                finder.setToId(toId);
            }
        } else if (stateCode == 4 && busy) {
            RouteFinder finder = RouteFinder.getInstance();
            if (finder.isReady()) {
                busy = false;
                int idx;
                if ((idx = finder.indexOfHash(lastRouteHash)) >= 0)
                    finder.setSelectedRoute(idx);
                updateMenu();
            }
        } else busy = false;
    }

	/**
	 * Returns the record at that position, or null for -1 or any id out of range.
	 */
	private static CityDetail getSpot(int id) {
		return id >= 0 && id < CityData.records.size()
				? (CityDetail) CityData.records.elementAt(id)
				: null;
	}

    /**
     * Finds the spot under the centre cursor and keeps the popup and menu in step with it.
     */
    private void updateHover() {
        int mx = x + (width >> 1);
        int my = y + (height >> 1);
        // Nothing changed since the last run, so the popup stays as it is.
        if (cursorX == mx && cursorY == my &&
                anchorX == viewX && anchorY == viewY) return;
        // No hit test while the view is still easing.
        if (viewX != targetX || viewY != targetY) return;
        cursorX = mx;
        cursorY = my;
        anchorX = viewX;
        anchorY = viewY;
        short hit = -1;
        if (!fixedView) {
            // Map point under the cursor; here the target equals the view.
            int tx = targetX + cursorX;
            int ty = targetY + cursorY;
            if (CityData.records != null) {
                int n = CityData.records.size();
                Vector recs = CityData.records;
                for (int i = 0; i < n; i++) {
                    CityDetail s = (CityDetail)recs.elementAt(i);
                    // Hit when the point lies inside the label box or within 4 pixels of the
                    // centre on both axes; the first record in order wins. Example: centre (120,
                    // 80) and point (123, 77) hit.
                    if ((tx >= s.left && ty >= s.top &&
                         tx <= s.right && ty <= s.bottom) ||
                        (Math.abs(s.centerX - tx) <= 4 &&
                         Math.abs(s.centerY - ty) <= 4)) {
                        hit = s.id;
                        break;
                    }
                }
            }
        }
        hoverId = hit;
        if (hit != -1 && hoverId != -1) {
            hoverId = hit;
            // A new popup is made only for a different spot, so its animation is not restarted on
            // each call.
            if (hoverPopup == null ||
                hoverPopup.spotId != hoverId) {
                CityDetail spot = getSpot(hoverId);
                hoverPopup = new ListEntry(spot);
                hoverPopup.setY(y);
                hoverPopup.setParent(this);
                hoverPopup.setShown(true);
                hoverPopup.setBordered(false);
                hoverPopup.setFocused(true);
                hoverPopup.enableAnimation();
                // highlight the spot together with its linked spots
                ListEntry entry = hoverPopup;
                entry.highlighted = true;
                entry.indices = new int[]{entry.colorIndex};
                int[] links = entry.spot.linkedStations;
                if (links != null) {
                    // The highlight list holds the spot's own colour index followed by those of
                    // its linked records.
                    int[] indices = new int[links.length + 1];
                    indices[0] = entry.colorIndex;
                    // links hold positions in CityData.records, which are mapped to each record's
                    // colour index.
                    for (int li = 0; li < links.length; li++) {
                        indices[li + 1] = ((CityDetail) CityData.records
                                .elementAt(links[li])).colorIndex;
                    }
                    entry.indices = indices;
                }
            }
            updateMenu();
        } else {
            hoverPopup = null;
            hoverId = -1;
            updateMenu();
        }
    }

    /**
     * Builds both soft-key lists from the view, availability, endpoints and search state, and
     * hands them to MetroCanvas.
     */
    private void updateMenu() {
        KeyBinding overviewItem = new KeyBinding(65541);
        // The overview switch is hidden while a route search is running.
        if (stateCode == 3 || stateCode == 4 && busy) overviewItem.visible = false;
        // The left list offers the view switch only outside fixed view and when the city has the
        // second level.
        KeyBinding[] left = new KeyBinding[]{
                CityData.hasOverview(mapId) && !fixedView ?
                overviewItem : null,
                new KeyBinding(65549),
                new KeyBinding(65550),
                new KeyBinding(65565),
                new KeyBinding(65551),
                new KeyBinding(65539)
        };
        KeyBinding[] right;
        if (fixedView) {
            right = KeyBinding.keysFor(65540);
        } else {
            if (CityData.isAvailable(mapId)) {
                // Both items are shown only over a spot. With a start set and no destination, the
                // start item is disabled and the destination item enabled; otherwise the reverse.
                KeyBinding fromItem = new KeyBinding(65552, hoverId != -1);
                KeyBinding toItem = new KeyBinding(65553, hoverId != -1);
                boolean needStart = fromId != -1 && toId == -1;
                if (fromItem.visible)
                    fromItem.enabled = !needStart;
                if (toItem.visible)
                    toItem.enabled = needStart;
                // Search only with no route, details only with a route, the "(n)" variants count
                // only after alternatives finished with more than one route, reset only when an
                // endpoint is set, and search always.
                right = new KeyBinding[]{
                        fromItem,
                        toItem,
                        stateCode == 0 ? new KeyBinding(
                                65554
                        ) : null,
                        stateCode == 4 ? new KeyBinding(
                                65555
                        ) : null,
                        stateCode == 4 &&
                        RouteFinder.getInstance()
                                .getDefaultMaxRoutes() > 1 &&
                        !busy &&
                        RouteFinder.getInstance()
                                .getRouteCount() > 1 ?
                        new KeyBinding(
                                new StringBuffer()
                                        .append(
                                                "(")
                                        .append(
                                                RouteFinder.getInstance()
                                                        .getRouteCount())
                                        .append(
                                                ")")
                                        .toString()
                        )
                        : null,
                        (fromId >= 0 ||
                                toId >= 0) ?
                        new KeyBinding(
                                65557
                        )
                        : null,
                        new KeyBinding(
                                65558
                        )
                };
            } else if (CityData.records.size() == 0) {
                // A city with no records gets no right-hand keys.
                right = null;
            } else {
                right =
                        (new KeyBinding[]{
                                new KeyBinding(
                                        65558),
                });
            }
        }
        MetroCanvas.setKeys(left, right);
    }

    /**
     * The first search asks for a single route. rebuildTiles compares searchMaxRoutes with the
     * route finder's current default and restarts the search when they differ.
     */
    private static void enterRouteMode() {
        stateCode = 3;
        RouteFinder finder = RouteFinder.getInstance();
        finder.setAlternatives(true);
        // The first pass asks for one route only; handleKey launches the search for alternatives
        // once this one is ready.
        finder.setMaxRoutes(1);
        searchMaxRoutes = finder.getDefaultMaxRoutes();
        finder.setFromId(fromId);
        finder.setToId(toId);
    }

    /**
     * Stores the position in CityData's shared centre: in fixed view the rectangle's screen
     * position, otherwise the map point at the screen centre, which initView reads back.
     */
    private void syncCenter() {
        if (fixedView) {
            CityData.savedCenterX = panX;
            CityData.savedCenterY = panY;
        } else {
            CityData.savedCenterX = viewX + width / 2;
            CityData.savedCenterY = viewY + height / 2;
        }
    }

    /**
     * Goes from fixed view to the other view (0 to 1, 2 to 3), centring it on the rectangle.
     * Example: viewX 0, panX 100, scaledWidth 120 and a width ratio of 2 give a saved centre x of
     * 320.
     */
    private void switchMode() {
        if (CityData.hasOverview(mapId)) {
            if (mode == 0) requestMode(true, false);
            else if (mode == 2) requestMode(true, true);
            CityData.savedCenterX = (viewX + panX + scaledWidth / 2) *
                    levelWidths[1] / levelWidths[0];
            CityData.savedCenterY = (viewY + panY + scaledHeight / 2) *
                    levelWidths[1] / levelWidths[0];
            setupLevel();
            initView();
            rebuildTiles();
        }
    }

    /**
     * Draws the visible tiles, the viewport rectangle or hover highlight, the endpoint markers,
     * the cursor and the popups, in that order.
     */
    public final void paint(Graphics g) {
        try {
            halfW = width >> 1;
            halfH = height >> 1;
            // Visible tile range and the pixel offset of the first tile. Example: viewX 130,
            // tileSize 64 gives first column 2 and offX -2; viewX -30 gives column 0 and offX 30,
            // leaving the margin blank.
            int firstTx = viewX / tileSize;
            int firstTy = viewY / tileSize;
            int lastTx = Math.min(tileCols, (viewX + width) / tileSize + 1);
            int lastTy = Math.min(tileRows, (viewY + height) / tileSize + 1);
            int offX = firstTx * tileSize - viewX;
            int offY = firstTy * tileSize - viewY;
            g.setClip(x, y, width, height);
            g.setColor(16777215);
            g.fillRect(x, y, width, height);
            // Route modes pass faded to loadTile together with the tile's route and station boxes.
            boolean faded = mode == 3 || mode == 2;
            int ty = Math.max(firstTy, 0);
            tile: while (ty < lastTy) {
                int tx = Math.max(firstTx, 0);
                while (true) {

                    if (tx >= lastTx) {
                        ty += 1;
                        continue tile;
                    }
                    int idx = ty * tileCols + tx;
                    int mapX = tx * tileSize;
                    int mapY = ty * tileSize;
                    int scrX = x + offX + (tx - firstTx) * tileSize;
                    int scrY = y + offY + (ty - firstTy) * tileSize;
                    if (idx < 0) {
                        g.setColor(0xffffff);
                        g.fillRect(scrX, scrY, tileSize, tileSize);
                    } else {
                        Image tile;
                        if ((tile = ResourceLoader.loadTile(mapId, fixedView,
                                idx, mapX, mapY, tileRouteBoxes[idx], tileStopBoxes[idx],
                                faded)) == null) {
                            // A tile that could not be produced is drawn as a filled, framed
                            // placeholder square.
                            g.setColor(15264236);
                            g.fillRect(scrX, scrY, tileSize, tileSize);
                            g.setColor(16053238);
                            g.drawRect(scrX, scrY, tileSize - 1, tileSize - 1);
                        } else g.drawImage(tile, scrX, scrY, Graphics.TOP | Graphics.LEFT);
                    }
                    ++tx;
                }
            }
            // Fixed view: frame the area the other view would show.
            if (fixedView) {
                g.setColor(167171);
                g.drawRect(x + panX, y + panY,
                        scaledWidth, scaledHeight);
            }
            CityDetail spot = null;
            // Over a hovered spot, a scaled icon covers its label box, or a line is drawn under
            // the box when no icon loads.
            if (!fixedView && hoverPopup != null &&
                (spot = getSpot(hoverPopup.spotId)) != null) {
                int w = spot.right - spot.left + 2;
                int hh = spot.bottom - spot.top + 2;
                Image img;
                if ((img = ResourceLoader
                        .loadScaled(spot.iconName, w, hh)) != null)
                    g.drawImage(img, spot.left - viewX - 1,
                            spot.top - viewY - 1, Graphics.TOP | Graphics.LEFT);
                else {
                    g.setColor(0);
                    g.drawLine(spot.left - viewX,
                            spot.bottom - viewY,
                            spot.right - viewX,
                            spot.bottom - viewY);
                }
                g.setColor(16711935);
                int sx = spot.centerX - viewX;
                int sy = spot.centerY - viewY;
                Image marker;
                // An 11-pixel cut of image 12 is centred on the spot's centre point.
                if ((marker = ResourceLoader.loadImage(12)) != null) {
                    sx -= 5;
                    sy -= 5;
                    g.setClip(sx, sy, 11, 11);
                    g.drawImage(marker, sx - 84, sy - 9, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x, y, width, height);
                }
            }
            if (!fixedView) {
                CityDetail fromSpot;
                if ((fromSpot = getSpot(fromId)) != null)
                    drawMarker(g, fromSpot, 0);
                CityDetail toSpot;
                if ((toSpot = getSpot(toId)) != null)
                    drawMarker(g, toSpot, 1);
                // The cursor is drawn when nothing is hovered, or within 800 ms of the last
                // scroll.
                if (spot == null || System.currentTimeMillis() -
                                lastTouchTime < 800L)
                    g.drawImage(cursorImage, cursorX - cursorImage.getWidth() / 2,
                            cursorY - cursorImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (hoverPopup != null) {
                hoverPopup.paint(g);
                g.setClip(x, y, width, height);
            }
            if (infoBubble != null) infoBubble.paint(g);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Moves the scroll target by step along the bits in dir (1 up, 2 down, 4 left, 8 right) and
     * keeps it within the level plus a margin.
     */
    private void scrollBy(int dir, int step, boolean fullStep) {
        if (step > 0) lastTouchTime = System.currentTimeMillis();
        // Fixed view moves the rectangle; when it would leave the screen it is held at the edge
        // and the map scrolls instead, by step or, with step 0, by the overshoot. Example: panX at
        // x + 2, step 10 left gives targetX -= 10, panX = x.
        if (fixedView) {
            if ((dir & 1) != 0) panY -= step;
            if ((dir & 2) != 0) panY += step;
            if ((dir & 4) != 0) panX -= step;
            if ((dir & 8) != 0) panX += step;
            if (panY < y) {
                targetY -= step == 0 ? y - panY : step;
                panY = y;
            }
            if (panY + scaledHeight > height) {
                targetY += step == 0 ? (panY + scaledHeight - height) : step;
                panY = height - scaledHeight;
            }
            if (panX < x) {
                targetX -= step == 0 ? x - panX : step;
                panX = x;
            }
            if (panX + scaledWidth > width) {
                targetX += step == 0 ? (panX + scaledWidth - width) : step;
                panX = width - scaledWidth;
            }
            // The target may go past the level by marginX or marginY, half the rectangle.
            if (targetY < -marginY)
                targetY = -marginY;
            if (targetY + height >
                    levelHeights[mode] + marginY)
                targetY = levelHeights[mode] + marginY - height;
            if (targetX < -marginX)
                targetX = -marginX;
            if (targetX + width >=
                    levelWidths[mode] + marginX)
                targetX = levelWidths[mode] + marginX - width;
            clampView();
            return;
        }
        // Holding one direction accelerates. repeatCount starts at 2 and grows on each repeat, and
        // the step becomes step * (repeatCount - 1), capped at maxStep. With step 3 and maxStep
        // 160, a held key gives 3, 6, 9, 12 and so on up to 160. Calls with fullStep set skip this
        // and use the step as given.
        if (!fullStep) {
            if (lastDir == dir && repeatCount >= 2) ++repeatCount;
            else repeatCount = 2;
            // A full-size step stores -1, so the next call does not count as a repeat.
            lastDir = (step != maxStep) ? dir : -1;
            if ((step *= repeatCount - 1) > maxStep)
                step = maxStep;
        }
        if ((dir & 1) != 0) targetY -= step;
        if ((dir & 2) != 0) targetY += step;
        if ((dir & 4) != 0) targetX -= step;
        if ((dir & 8) != 0) targetX += step;
        // The bounds let the target overshoot by half a screen, so the centre cursor reaches each
        // edge. Example: halfW 120, width 240, level 800: targetX stays within -120 and 680.
        if (targetY < -halfH) targetY = -halfH;
        if (targetY + height >
                levelHeights[mode] + halfH)
            targetY = levelHeights[mode] + halfH - height;
        if (targetX < -halfW) targetX = -halfW;
        if (targetX + width >=
                levelWidths[mode] + halfW)
            targetX = levelWidths[mode] + halfW - width;
        // While tracking, the hover anchor follows the target. Any key press in handleKey ends
        // tracking.
        if (tracking) {
            anchorX = targetX;
            anchorY = targetY;
        }
    }
}
