/*
 * Shows one found route: a fixed header with origin, destination, minutes and transfers, then a
 * list of stops with transfer icons where the line changes. Inner stops of a stretch on one line
 * can be folded into one row that expands when selected. Expanding rebuilds the list and keeps the
 * selection on the matching stop. Choosing a stop or an icon centres the map on that stop and
 * switches to the map state. Static fields keep the selected row and the expanded flag across a
 * visit to the exit check, tagged with a key so a different route starts fresh.
 */
package unnamed;

import java.util.Vector;

public final class RouteDetailsScreen extends BaseScreen
{
    private int toId;
    private int fromId;
    /**
     * Saved when key 48 leaves the screen. Reused only while savedKey equals stateKey().
     */
    private static int savedIndex = 0;
    private static int savedKey;
    private static boolean savedExpanded = false;
    /**
     * Whether the current list shows every stop; copied to savedExpanded when key 48 leaves.
     */
    private boolean expanded;

    public RouteDetailsScreen(final int width, final int height) {
        super(0, 0, width, height, MetroCanvas.STATE_MAP);
        this.x = 0;
        this.y = 0;
        this.width = width;
        this.height = height;
        this.returnState = MetroCanvas.STATE_MAP;
    }

    public final void buildScreen() {
        final RouteFinder finder = RouteFinder.getInstance();
        final int routeIndex = finder.getSelectedRoute();
        // A route vector is read end to start: the last element is the origin and element 0 the
        // destination. The fallback uses the same roles, taking fromId and toId from the finder,
        // counts 0 minutes and no transfers, and lists no stops.
        final boolean found = finder.isReady() && routeIndex >= 0 && routeIndex < finder.getRoutes().length;
        if (found) {
            final Vector route = finder.getRoutes()[routeIndex];
            this.toId = (Integer) route.elementAt(0);
            this.fromId = (Integer) route.elementAt(route.size() - 1);
        }
        else {
            this.fromId = finder.getFromId();
            this.toId = finder.getToId();
        }
        // Both ids are used directly as positions in CityData.records.
        final CityDetail origin = (CityDetail)CityData.records.elementAt(this.fromId);
        final CityDetail destination = (CityDetail)CityData.records.elementAt(this.toId);
        final ListPanel headerPanel = new ListPanel(0, 0, this.width, this.height, true);
        final ListEntry fromRow = new ListEntry(new StringBuffer().append(BrowserUtil.localize("От")).append(" ").append(origin.name).toString(), origin.id, origin.lineId, 0, 65535, 65535);
        fromRow.setBordered(false);
        fromRow.disableClipText();
        fromRow.setBold(true);
        fromRow.enableSolidBackground();
        final ListEntry toRow = new ListEntry(new StringBuffer().append(BrowserUtil.localize("До")).append(" ").append(destination.name).toString(), destination.id, destination.lineId, 0, 65535, 65535);
        toRow.setBordered(false);
        toRow.disableClipText();
        toRow.setBold(true);
        toRow.enableSolidBackground();
        // Without a found route both values are 0, so the summary reads as zero minutes with no
        // transfers.
        final int duration = found ? finder.getTimes()[routeIndex] : 0;
        final int transfers = found ? finder.getTransfers()[routeIndex] : 0;
        // Zero transfers gives the "без " text. Otherwise the count and a space come first; for
        // example, 2 gives "2 " before the pluralized word.
        final String transferText = transfers == 0 ? "без " : new StringBuffer().append(transfers).append(" ").toString();
        final ActionItem summaryRow = new ActionItem(new StringBuffer().append("").append(duration).append(" ").append(BrowserUtil.pluralize(duration, 0)).append(" ").append(transferText).append(BrowserUtil.pluralize(transfers, 1)).toString(), 65535, 65535);
        summaryRow.setBordered(false);
        summaryRow.disableClipText();
        summaryRow.setBold(true);
        summaryRow.enableSolidBackground();
        headerPanel.add(fromRow);
        headerPanel.add(toRow);
        headerPanel.add(summaryRow);
        // Header height is fixed at three cells, one for each row added above.
        headerPanel.setHeight(cellSize * 3);
        this.header = headerPanel;
        this.scrollable = false;
        this.panel = new ListPanel(0, 0, this.width, this.height, false);
        // savedKey differs when the city or either endpoint changed since key 48 last saved, so
        // the saved row and flag are dropped.
        if (RouteDetailsScreen.savedKey != this.stateKey()) {
            RouteDetailsScreen.savedIndex = 0;
            RouteDetailsScreen.savedExpanded = false;
        }
        // Without a found route the stop list stays empty.
        if (found) {
            this.layoutRoute(RouteDetailsScreen.savedExpanded);
        }
    }

    /**
     * Rebuilds the stop list from the route's last element down to element 0, in folded or
     * expanded form. Before clearing, it reads the key of the selected row so the same stop can be
     * selected again in the new list.
     */
    private void layoutRoute(final boolean expanded) {
        this.expanded = expanded;
        final int oldIndex = this.panel.selectedIndex;
        // -1000000 marks that no row was selected. Its absolute value fails the range check below,
        // so it matches no row.
        int oldKey = -1000000;
        if (oldIndex >= 0 && oldIndex < this.panel.children.size()) {
            final Object last = this.panel.children.elementAt(oldIndex);
            if (last instanceof IconButton) {
                oldKey = ((IconButton)last).key;
            }
            else {
                oldKey = ((ListEntry)last).key;
            }
        }
        // "..." rows carry a negated station id. Taking the absolute value lets one match its stop
        // after expanding.
        final int absOldKey = Math.abs(oldKey);
        this.panel.children.removeAllElements();
        final RouteFinder finder = RouteFinder.getInstance();
        final int routeIndex = finder.getSelectedRoute();
        final Vector stops = finder.getRoutes()[routeIndex];
        // line holds the previous stop's line. The i < size - 1 test keeps the origin from getting
        // a transfer icon.
        byte line = -1;
        boolean hasVisible = false;
        int hiddenCount = 0;
        for (int i = stops.size() - 1; i >= 0; --i) {
            final int stopKey = (Integer) stops.elementAt(i);
            final CityDetail stop = (CityDetail)CityData.records.elementAt(stopKey);
            // A change of line between consecutive stops inserts a transfer icon. It is cut from a
            // strip at IconButton.iconSize * (lineId - 1); for example, line 3 starts at 2 * iconSize.
            if (i < stops.size() - 1 && line != stop.lineId) {
                final IconButton transferIcon = new IconButton("Переход", new int[] { IconButton.iconSize * (stop.lineId - 1), 0, IconButton.iconSize, IconButton.iconSize });
                transferIcon.key = stop.id;
                transferIcon.setBordered(false);
                this.panel.add(transferIcon);
            }
            // When a shown stop follows a hidden run, the "..." row added at the start of the run
            // is relabelled with the run length, e.g. "[+] 3 " plus the plural word and "...". It
            // is the last panel element because hidden stops add nothing else.
            if (expanded || this.staysVisible(stops, i, true)) {
                if (hiddenCount > 0) {
                    final String collapsed = new StringBuffer().append("[+] ").append(hiddenCount).append(' ').append(BrowserUtil.pluralize(hiddenCount, 2)).append("...").toString();
                    ((ListEntry)this.panel.children.lastElement()).text = collapsed;
                    hiddenCount = 0;
                }
                final ListEntry stopRow = new ListEntry(stop.name, stop.id, stop.lineId, 1, 65545, 65538);
                stopRow.setBordered(false);
                // The first and last stops of the route are shown in bold.
                if (i == stops.size() - 1 || i == 0) {
                    stopRow.setBold(true);
                }
                this.panel.add(stopRow);
                hasVisible = true;
            }
            else {
                ++hiddenCount;
                // Only the first stop of a hidden run adds a "..." row. hasVisible is cleared, so
                // the rest of the run adds nothing.
                if (hasVisible) {
                    final ListEntry expandItem = new ListEntry("...", -stop.id, stop.lineId, 1, 65548, 65538);
                    expandItem.setBordered(false);
                    this.panel.add(expandItem);
                }
                hasVisible = false;
            }
            line = stop.lineId;
        }
        if (expanded) {
            int target = -1;
            // Searches from the bottom for a ListEntry whose key equals the absolute old key. For
            // example, after a "..." row with key -42 is expanded, the stop row with key 42 is
            // selected. Without a match it falls back to the old index, then to savedIndex.
            if (absOldKey >= 0 && absOldKey < 10000) {
                final Vector children = this.panel.children;
                for (int j = children.size() - 1; j >= 0; --j) {
                    final Object item = children.elementAt(j);
                    if (item instanceof ListEntry && ((ListEntry)item).key == absOldKey) {
                        target = j;
                        break;
                    }
                }
            }
            if (target >= 0) {
                this.panel.setSelectedIndex(target, true);
            }
            else if (oldIndex >= 0) {
                this.panel.setSelectedIndex(oldIndex, true);
            }
            else {
                this.panel.setSelectedIndex(RouteDetailsScreen.savedIndex, true);
            }
        }
        else {
            // The folded list always selects savedIndex.
            this.panel.setSelectedIndex(RouteDetailsScreen.savedIndex, true);
        }
        this.panel.layout();
        this.panel.setFocused(true);
    }

    private static int stopLine(final Vector stops, final int index) {
        final int stopKey = (Integer) stops.elementAt(index);
        return ((CityDetail)CityData.records.elementAt(stopKey)).lineId;
    }

    // Packs the city and both route endpoints into one key
    private int stateKey() {
        // For example, city 2, fromId 5 and toId 9 give 131072 + 1280 + 9 = 132361. The fields stay
        // distinct only while both ids are below 256.
        return CityData.getCurrent() << 16 | this.fromId << 8 | this.toId;
    }

    /**
     * Decides whether an inner stop stays in the folded list. Endpoints always stay. An inner stop
     * stays when either neighbour is on another line, that is, when it is beside a transfer. With
     * checkNeighbours set it also stays when both neighbours pass that test. The nested calls pass
     * false, so recursion is one level deep. For example, a five-stop route on one line shows only
     * its two ends and hides the three inner stops.
     */
    private boolean staysVisible(final Vector stops, final int index, final boolean checkNeighbours) {
        if (index == stops.size() - 1 || index == 0) {
            return true;
        }
        final int line = stopLine(stops, index);
        return stopLine(stops, index - 1) != line || stopLine(stops, index + 1) != line || (checkNeighbours && this.staysVisible(stops, index - 1, false) && this.staysVisible(stops, index + 1, false));
    }

    /**
     * 65538 clears the saved row and flag before going back, so a later visit starts folded at the
     * top. 65545 opens the selected row and 65548 expands the list.
     */
    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                RouteDetailsScreen.savedIndex = 0;
                RouteDetailsScreen.savedExpanded = false;
                MetroCanvas.setState(this.returnState);
                break;
            }
            case 65545: {
                this.selectCurrent();
                return;
            }
            case 65548: {
                this.layoutRoute(true);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Key 48 stores the route key, the selected row and the expanded flag before the exit check.
     * It is the only place savedKey is written.
     */
    public final void handleKey() {
        try {
            final int n = MetroCanvas.getActiveKey();
            switch (n) {
                case 8: {
                    this.selectCurrent();
                    break;
                }
                case 48: {
                    RouteDetailsScreen.savedKey = this.stateKey();
                    RouteDetailsScreen.savedIndex = this.panel.selectedIndex;
                    RouteDetailsScreen.savedExpanded = this.expanded;
                    MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                    return;
                }
                default: {
                    break;
                }
            }
            this.panel.tick();
        }
        catch (Exception ignored_) {
        }
    }

    /**
     * Icons and stop rows carry a station key. A negative key marks a "..." row, which expands the
     * list instead of moving the map.
     */
    private void selectCurrent() {
        final Object selected = this.panel.children.elementAt(this.panel.selectedIndex);
        final int selectedKey;
        if (selected instanceof IconButton) {
            selectedKey = ((IconButton)selected).key;
        }
        else {
            selectedKey = ((ListEntry)selected).key;
            if (selectedKey < 0) {
                this.layoutRoute(true);
                return;
            }
        }
        focusStop(selectedKey);
    }

    /**
     * Sets the map centre, then switches to the map state. For a key found in the route, the
     * centre is the midpoint of that stop's bounds; for example, left 10 and right 30 give x 20.
     * With -1, no stop matches, because each element is a records position. X is then the mean of
     * centerX, left and right over all stops, and Y the mean of centerY. Any other unmatched key
     * leaves the centre unchanged.
     */
    public static void focusStop(final int targetKey) {
        final RouteFinder finder = RouteFinder.getInstance();
        final int routeIndex = finder.getSelectedRoute();
        final Vector stops = finder.getRoutes()[routeIndex];
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < stops.size(); ++i) {
            final int stopKey = (Integer) stops.elementAt(i);
            final CityDetail stop = (CityDetail)CityData.records.elementAt(stopKey);
            if (stopKey == targetKey) {
                CityData.savedCenterX = stop.left + stop.right >> 1;
                CityData.savedCenterY = stop.top + stop.bottom >> 1;
                break;
            }
            if (targetKey == -1) {
                sumX += stop.centerX + stop.left + stop.right;
                sumY += stop.centerY;
            }
        }
        if (targetKey == -1) {
            CityData.savedCenterX = sumX / (stops.size() * 3);
            CityData.savedCenterY = sumY / stops.size();
        }
        Cleaner.requestMode(true, true);
        MetroCanvas.setState(MetroCanvas.STATE_MAP);
    }
}
