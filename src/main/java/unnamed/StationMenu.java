package unnamed;

import java.util.Vector;

/**
 * Lists the stations of line CityData.selectedLineId, minus the other route endpoint. Where the
 * pick goes depends on mode: modes 0 and 1 store it in RouteFinder, mode 2 writes the station's
 * centre point into CityData.
 */
public final class StationMenu extends BaseScreen {

    /** Screen mode: destination (0), origin (1), or station lookup (2). */
    private int mode;

    /** Remembered selected index, keyed by state hash. */
    private static int savedIndex = 0;
    /**
     * Written on every handleKey together with savedIndex, so buildScreen can tell whether the
     * remembered index belongs to the same city, excluded station and line.
     */
    private static int savedHash;

    /** Id of the station left out of the list (the other endpoint). */
    private int excludedId;

    public StationMenu(int width, int height, int returnState, int mode) {
        super(0, 0, width, height, returnState);
        this.mode = mode;
    }

    public final void buildScreen() {
        scrollable = false;
        bordered = false;
        // Two cells high, one for each header item added below.
        ListPanel headerPanel = new ListPanel(0, 0, width, cellSize << 1, true);
        ActionItem titleItem = new ActionItem(mode != 2 ? "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c" : "\u041d\u0430\u0439\u0442\u0438 \u0441\u0442\u0430\u043d\u0446\u0438\u044e");
        titleItem.disable();
        titleItem.setBordered(false);

        String dir;
        switch (mode) {
            case 0:  dir = "\u0414\u043e";   break;
            case 1:  dir = "\u041e\u0442";    break;
            case 2:  dir = "\u041d\u0430";    break;
            default: dir = "";
        }
        String lineLabel = CityData.findLine(CityData.selectedLineId).name + " " + "\u043b\u0438\u043d\u0438\u0438";
        ActionItem lineItem = new ActionItem("<b>" + dir + "</b> " + lineLabel, 2);
        headerPanel.add(titleItem);
        headerPanel.add(lineItem);
        headerPanel.layout();
        header = headerPanel;
        panel = new ListPanel(x, y, width, height - BitmapFont.lineHeight() * 3, false);
        RouteFinder rf = RouteFinder.getInstance();

        // Mode 1 edits the origin, so the destination is left out; modes 0 and 2 leave out the
        // origin.
        if (mode == 1) {
            excludedId = rf.getToId();
        } else {
            excludedId = rf.getFromId();
        }

        refreshList(CityData.selectedLineId, excludedId);
        panel.layout();
        // A changed city, excluded station or line makes the old index meaningless, so selection
        // restarts at the first row.
        if (savedHash != currentKeyHash()) {
            savedIndex = 0;
        }
        panel.setSelectedIndex(savedIndex, true);
        panel.setFocused(true);
    }

    public final void handleCommand(int command) {
        switch (command) {
            // With a single city each mode goes to its own state instead of returnState.
            case 65538:
                if (CityData.getLines().size() == 1) {
                    switch (mode) {
                        case 0:  MetroCanvas.setState(MetroCanvas.STATE_PICK_TO); return;
                        case 1:  MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM); return;
                        case 2:  MetroCanvas.setState(MetroCanvas.STATE_SEARCH);
                    }
                    return;
                }
                MetroCanvas.setState(returnState);
                break;
            case 65543:
                activateSelection();
        }
    }

    public final void handleKey() {
        try {
            savedHash = currentKeyHash();
            savedIndex = panel.selectedIndex;
            switch (MetroCanvas.getActiveKey()) {
                case 8:   // center click
                    activateSelection();
                    break;
                case 48:
                    MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                    return;
            }
            panel.tick();
        } catch (Exception ex) {}
    }

    /** Handle a selection from the station list. */
    private void activateSelection() {
        ListEntry entry = (ListEntry) panel.children.elementAt(panel.selectedIndex);
        switch (mode) {
            case 0:
                RouteFinder.getInstance().setToId(entry.key);
                MetroCanvas.setState(MetroCanvas.STATE_ROUTE_VARIANTS);
                return;

            case 1:
                RouteFinder.getInstance().setFromId(entry.key);
                MetroCanvas.setState(MetroCanvas.STATE_PICK_TO);
                return;

            case 2: {
                // In mode 2 the entry id is used directly as an index into CityData.records.
                CityDetail station = (CityDetail) CityData.records.elementAt(entry.key);
                if (station != null) {
                    CityData.savedCenterX = station.centerX;
                    CityData.savedCenterY = station.centerY;
                }
                MetroCanvas.setState(MetroCanvas.STATE_MAP);
                break;
            }
        }
    }

    /** Fill the list with the stations of a line, except one, sorted by order. */
    private void refreshList(int lineId, int excludeId) {
        Vector filtered = new Vector(50);
        for (int i = 0; i < CityData.records.size(); i++) {
            CityDetail station = (CityDetail) CityData.records.elementAt(i);
            if (station.lineId == lineId && station.id != excludeId) {
                filtered.addElement(station);
            }
        }

        panel.children.removeAllElements();

        // Insertion sort by order
        for (int i = 0; i < filtered.size(); i++) {
            // Insertion sort is stable: stations with equal order keep their CityData.records
            // order.
            for (int j = i; j > 0 && ((CityDetail) filtered.elementAt(j - 1)).order > ((CityDetail) filtered.elementAt(j)).order; j--) {
                Object tmp = filtered.elementAt(j);
                filtered.setElementAt(filtered.elementAt(j - 1), j);
                filtered.setElementAt(tmp, j - 1);
            }
        }

        for (int i = 0; i < filtered.size(); i++) {
            CityDetail station = (CityDetail) filtered.elementAt(i);
            ListEntry entry = new ListEntry(station.name, station.id, station.lineId, 0, 65543, 65538);
            panel.add(entry);
        }
    }

    private int currentKeyHash() {
        // Packs the city into bits 16 and up, excludedId into bits 8-15 and the line into bits 0-7;
        // e.g. city 2, station 5, line 3 gives 0x20503. The parts stay apart only while excludedId
        // and selectedLineId are in 0..255.
        return (CityData.getCurrent() << 16) | (excludedId << 8) | CityData.selectedLineId;
    }
}
