package unnamed;

import java.util.Vector;

/**
 * Lists the stops of the selected route under a header with both endpoints, the duration and the
 * transfer count. Runs of stops inside one line collapse into "..." rows that expand on request.
 */
public final class RouteDetailsScreen extends BaseScreen
{
    private int firstIndex;
    private int lastIndex;
    /**
     * Saved when key 48 leaves the screen. Reused only while savedFocus equals stateKey().
     */
    private static int savedIndex = 0;
    private static int savedFocus;
    private static boolean savedExpanded = false;
    private boolean expanded;

    public RouteDetailsScreen(final int x, final int y) {
        super(0, 0, x, y, 4);
        // The parameters named x and y are the screen width and height. The position is always
        // 0,0.
        this.x = 0;
        this.y = 0;
        this.width = x;
        this.height = y;
        this.returnState = 4;
    }

    public final void buildScreen() {
        final RouteFinder route_finder = RouteFinder.getInstance();
        final int cursor_pos = route_finder.getPass();
        // A route vector is read end to start: the last element is the origin and element 0 the
        // destination. The fallback uses the same roles, with lastIndex as the from id, counts 0
        // minutes and no transfers, and lists no stops.
        final boolean found = route_finder.isReady() && cursor_pos >= 0 && cursor_pos < route_finder.getRoutes().length;
        if (found) {
            final Vector route = route_finder.getRoutes()[cursor_pos];
            this.firstIndex = (Integer) route.elementAt(0);
            this.lastIndex = (Integer) route.elementAt(route.size() - 1);
        }
        else {
            this.lastIndex = route_finder.getFromId();
            this.firstIndex = route_finder.getToId();
        }
        final boolean bordered = false;
        final CityDetail origin = (CityDetail)CityData.records.elementAt(this.lastIndex);
        final CityDetail destination = (CityDetail)CityData.records.elementAt(this.firstIndex);
        final ListPanel header_13 = new ListPanel(0, 0, this.width, this.height, true);
        final ListEntry from_15 = new ListEntry(new StringBuffer().append(BrowserUtil.localize("От")).append(" ").append(origin.name).toString(), origin.id, origin.lineId, 0, 65535, 65535);
        from_15.setBordered(bordered);
        from_15.disableClipText();
        from_15.setFlipped(true);
        from_15.enableSolidBackground();
        final ListEntry to_17 = new ListEntry(new StringBuffer().append(BrowserUtil.localize("До")).append(" ").append(destination.name).toString(), destination.id, destination.lineId, 0, 65535, 65535);
        to_17.setBordered(bordered);
        to_17.disableClipText();
        to_17.setFlipped(true);
        to_17.enableSolidBackground();
        final int duration = found ? route_finder.getTimes()[cursor_pos] : 0;
        final int transfers = found ? route_finder.getTransfers()[cursor_pos] : 0;
        // Zero transfers reads "без " followed by the plural noun. Otherwise the count is shown.
        final String transfer_text = transfers == 0 ? "без " : new StringBuffer().append(transfers).append(" ").toString();
        final ActionItem action_item_23 = new ActionItem(new StringBuffer().append("").append(duration).append(" ").append(BrowserUtil.pluralize(duration, 0)).append(" ").append(transfer_text).append(BrowserUtil.pluralize(transfers, 1)).toString(), 65535, 65535);
        action_item_23.setBordered(bordered);
        action_item_23.disableClipText();
        action_item_23.setFlipped(true);
        action_item_23.enableSolidBackground();
        header_13.add(from_15);
        header_13.add(to_17);
        header_13.add(action_item_23);
        // One cell of height for each of the three header rows.
        header_13.setHeight(cellSize * 3);
        this.header = header_13;
        this.scrollable = false;
        this.panel = new ListPanel(0, 0, this.width, this.height, false);
        // A saved selection belongs to one city and pair of endpoints. Any other route starts at
        // row 0, collapsed.
        if (RouteDetailsScreen.savedFocus != this.stateKey()) {
            RouteDetailsScreen.savedIndex = 0;
            RouteDetailsScreen.savedExpanded = false;
        }
        if (found) {
            this.layoutRoute(RouteDetailsScreen.savedExpanded);
        }
    }

    /**
     * Rebuilds the stop list, expanded or collapsed, and tries to keep the selection on the same
     * stop by key.
     */
    private void layoutRoute(final boolean expanded) {
        this.expanded = expanded;
        final int last_index = this.panel.selectedIndex;
        // This sentinel's absolute value is at least 10000, so the key search below is skipped.
        int last_key = -1000000;
        if (last_index >= 0 && last_index < this.panel.children.size()) {
            final Object last = this.panel.children.elementAt(last_index);
            if (last instanceof IconButton) {
                last_key = ((IconButton)last).key;
            }
            else {
                last_key = ((ListEntry)last).key;
            }
        }
        // "..." rows carry a negated column key. Taking the absolute value lets one match its stop
        // after expanding.
        final int abs_last_key = Math.abs(last_key);
        this.panel.children.removeAllElements();
        final RouteFinder route_finder = RouteFinder.getInstance();
        final int cursor_pos = route_finder.getPass();
        final Vector stops = route_finder.getRoutes()[cursor_pos];
        final boolean bordered = false;
        byte line = -1;
        boolean has_visible = false;
        int hidden_count = 0;
        // Walks from the origin (last element) to the destination.
        for (int i = stops.size() - 1; i >= 0; --i) {
            final int stop_key = (Integer) stops.elementAt(i);
            final CityDetail stop = (CityDetail)CityData.records.elementAt(stop_key);
            // A change of line between consecutive stops inserts a transfer icon. It is cut from a
            // strip at IconButton.iconSize * (lineId - 1); for example, line 3 starts at 2 * iconSize.
            if (i < stops.size() - 1 && line != stop.lineId) {
                final IconButton icon_button_38 = new IconButton("Переход", new int[] { IconButton.iconSize * (stop.lineId - 1), 0, IconButton.iconSize, IconButton.iconSize });
                icon_button_38.key = stop.id;
                icon_button_38.setBordered(bordered);
                this.panel.add(icon_button_38);
            }
            if (expanded || this.isIntermediate(stops, i, true)) {
                // A visible stop after hidden ones rewrites the last child's text to the hidden
                // count, for example "[+] 4 ...".
                if (hidden_count > 0) {
                    final String collapsed = new StringBuffer().append("[+] ").append(hidden_count).append(' ').append(BrowserUtil.pluralize(hidden_count, 2)).append("...").toString();
                    ((ListEntry)this.panel.children.lastElement()).text = collapsed;
                    hidden_count = 0;
                }
                final ListEntry list_entry_50 = new ListEntry(stop.name, stop.id, stop.lineId, 1, 65545, 65538);
                list_entry_50.setBordered(bordered);
                if (i == stops.size() - 1 || i == 0) {
                    list_entry_50.setFlipped(true);
                }
                this.panel.add(list_entry_50);
                has_visible = true;
            }
            else {
                ++hidden_count;
                // Only the first stop of a hidden run adds a "..." row. has_visible is cleared, so
                // the rest of the run adds nothing.
                if (has_visible) {
                    final ListEntry expand_item = new ListEntry("...", -stop.id, stop.lineId, 1, 65548, 65538);
                    expand_item.setBordered(bordered);
                    this.panel.add(expand_item);
                }
                has_visible = false;
            }
            line = stop.lineId;
        }
        // When expanded, the newest entry whose key equals the old key is preferred. Then the old
        // index, then savedIndex.
        if (expanded) {
            int target = -1;
            if (abs_last_key >= 0 && abs_last_key < 10000) {
                final Vector children = this.panel.children;
                for (int j = children.size() - 1; j >= 0; --j) {
                    final Object item = children.elementAt(j);
                    if (item instanceof ListEntry && ((ListEntry)item).key == abs_last_key) {
                        target = j;
                        break;
                    }
                }
            }
            if (target >= 0) {
                this.panel.setSelectedIndex(target, true);
            }
            else if (last_index >= 0) {
                this.panel.setSelectedIndex(last_index, true);
            }
            else {
                this.panel.setSelectedIndex(RouteDetailsScreen.savedIndex, true);
            }
        }
        else {
            this.panel.setSelectedIndex(RouteDetailsScreen.savedIndex, true);
        }
        this.panel.layout();
        this.panel.setFocused(true);
    }

    private static int stopLine(final Vector stops, final int index) {
        final int stop_key = (Integer) stops.elementAt(index);
        return ((CityDetail)CityData.records.elementAt(stop_key)).lineId;
    }

    // Packs the city and both route endpoints into one key
    private int stateKey() {
        // For example, city 2, last 5 and first 9 give 131072 + 1280 + 9 = 132361. The fields stay
        // distinct only while both indices are below 256.
        return CityData.getCurrent() << 16 | this.lastIndex << 8 | this.firstIndex;
    }

    /**
     * True means the stop stays visible. That covers endpoints, stops where the line changes on
     * either side, and, at the top level, a stop whose neighbours are both visible, so no run of
     * one is hidden.
     */
    private boolean isIntermediate(final Vector stops, final int index, final boolean at_terminus) {
        if (index == stops.size() - 1 || index == 0) {
            return true;
        }
        final int line = stopLine(stops, index);
        return stopLine(stops, index - 1) != line || stopLine(stops, index + 1) != line || (at_terminus && this.isIntermediate(stops, index - 1, false) && this.isIntermediate(stops, index + 1, false));
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                // Leaving by back discards the saved selection and expansion.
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

    public final void handleKey() {
        try {
            final int n = MetroCanvas.getActiveKey();
            switch (n) {
                case 8: {
                    this.selectCurrent();
                    break;
                }
                case 48: {
                    RouteDetailsScreen.savedFocus = this.stateKey();
                    RouteDetailsScreen.savedIndex = this.panel.selectedIndex;
                    RouteDetailsScreen.savedExpanded = this.expanded;
                    MetroCanvas.setState(19);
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

    private void selectCurrent() {
        final Object selected = this.panel.children.elementAt(this.panel.selectedIndex);
        final int target_key;
        int selected_key;
        if (selected instanceof IconButton) {
            selected_key = (target_key = ((IconButton)selected).key);
        }
        else {
            selected_key = (target_key = ((ListEntry)selected).key);
            // A negative key marks a "..." row. Selecting it expands the list instead of opening
            // the map.
            if (selected_key < 0) {
                this.layoutRoute(true);
                return;
            }
        }
        focusStop(target_key);
    }

    /**
     * Centres the map on the stop with this key at the midpoints of its bounds. Key -1 averages
     * over all stops instead; for example, sums of 30 and 60 over two stops give 90 / 6 = 15.
     */
    public static void focusStop(final int target_key) {
        final RouteFinder route_finder = RouteFinder.getInstance();
        final int cursor_pos = route_finder.getPass();
        final Vector stops = route_finder.getRoutes()[cursor_pos];
        int sum_x = 0;
        int sum_y = 0;
        for (int i = 0; i < stops.size(); ++i) {
            final int stop_key = (Integer) stops.elementAt(i);
            final CityDetail stop = (CityDetail)CityData.records.elementAt(stop_key);
            if (stop_key == target_key) {
                CityData.selectedIndex = stop.left + stop.right >> 1;
                CityData.previousIndex = stop.top + stop.bottom >> 1;
                break;
            }
            if (target_key == -1) {
                sum_x += stop.centerX + stop.left + stop.right;
                sum_y += stop.centerY;
            }
        }
        if (target_key == -1) {
            CityData.selectedIndex = sum_x / (stops.size() * 3);
            CityData.previousIndex = sum_y / stops.size();
        }
        // Switches to the map in state 4.
        Cleaner.requestMode(true, true);
        MetroCanvas.setState(4);
    }
}
