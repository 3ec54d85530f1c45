package unnamed;

import java.util.Vector;

/**
 * Shows origin and destination fields above the list of found route variants; editing either field
 * hands over to LineChooser.
 */
public final class VariantMenu extends BaseScreen {

    /** "From" input field. */
    private Menu fromField;

    /** "To" input field. */
    private Menu toField;

    /** Route variant list. */
    private ListPanel variantList;

    /** True once the variant list has been filled. */
    private boolean listFilled;

    /** True when at most one route was found and state 17 is opened directly. */
    private boolean openDetailsDirectly;

    /** Key command passed to the focused field on the next handleKey. */
    private int pendingKey;

    /** Current from/to station names -- compared in handleKey() to detect edits. */
    private String fromName;
    private String toName;

    /** Hash of the route array that last opened state 17 directly. */
    private static int lastHash;

    /** Remembered screen mode: 0 = from field focused, 1 = to field focused, 2 = list. */
    private static int mode = 2;

    /** Hash of the from/to names when the state was last saved. */
    private static int savedHash;

    /** Remembered caret positions of the two fields. */
    private static int savedFromCaret = -1;
    private static int savedToCaret = -1;

    public VariantMenu(int width, int height) {
        super(0, 0, width, height, MetroCanvas.STATE_MAP);
    }

    public final void buildScreen() {
        pendingKey = 0;
        header = "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c";
        scrollable = false;
        bordered = false;

        RouteFinder rf = RouteFinder.getInstance();
        int fromId = rf.getFromId();
        fromName = fromId == -1 ? "" : ((CityDetail) CityData.records.elementAt(fromId)).name;
        int toId = rf.getToId();
        toName = toId == -1 ? "" : ((CityDetail) CityData.records.elementAt(toId)).name;

        // Focus and carets are restored only while both station names match the last saveState.
        // Otherwise the list gets focus and the carets reset to -1.
        if (savedHash != (fromName.hashCode() ^ toName.hashCode())) {
            mode = 2;
            savedToCaret = -1;
            savedFromCaret = -1;
        }

        fromField = new Menu(fromName, "\u041e\u0442", 65543, 65544);
        toField = new Menu(toName, "\u0414\u043e", 65543, 65544);
        variantList = new ListPanel(false);
        listFilled = false;
        openDetailsDirectly = false;

        // If the search has not finished, handleKey fills the list once RouteFinder reports ready.
        if (rf.isReady()) {
            fillVariants();
        }

        fromField.prepare();
        fromField.setCaret(savedFromCaret);
        toField.prepare();
        toField.setCaret(savedToCaret);

        switch (mode) {
            case 0: fromField.setFocused(true); break;
            case 1: toField.setFocused(true); break;
            case 2: variantList.setFocused(true); break;
        }

        panel = new ListPanel(x, y, width, height, true);
        panel.add(fromField);
        panel.add(toField);

        ActionItem variantsLabel = new ActionItem("\u0412\u0430\u0440\u0438\u0430\u043d\u0442\u044b");
        variantsLabel.setHeader(true);
        variantsLabel.disable();
        variantsLabel.setBordered(false);

        panel.add(variantsLabel);
        panel.addAt(variantList, 1);
        panel.layout();
    }

    /** Populate the variant list from search results. */
    private void fillVariants() {
        RouteFinder rf = RouteFinder.getInstance();
        Vector[] routes = rf.getRoutes();
        // Arrays keep Object's identity hashCode, so this identifies this result array. A
        // single-route result opens state 17 directly only once per array; rebuilding with the
        // same array shows the list instead.
        int hash = routes.hashCode();

        if (rf.getRouteCount() <= 1 && lastHash != hash) {
            lastHash = hash;
            openDetailsDirectly = true;
            return;
        }

        openDetailsDirectly = false;
        for (int j = 0; j < routes.length; j++) {
            Vector route = routes[j];
            // Null slots add no row.
            if (route == null) {
                continue;
            }
            int minutes = rf.getTimes()[j];
            int trans = rf.getTransfers()[j];

            // Row text is time, its plural word, a transfer count or a fixed word for zero, then
            // the transfer plural word. E.g. 25 and 2 give "25 <word> 2 <word>".
            ActionItem item = new ActionItem("" + minutes + ' ' + BrowserUtil.pluralize(minutes, 0) + ' ' + (trans == 0 ? "\u0431\u0435\u0437 " : trans + " ") + BrowserUtil.pluralize(trans, 1), 65543, 65538);
            variantList.add(item);
        }
        listFilled = true;
        variantList.setSelectedIndex(rf.getSelectedRoute(), true);
        variantList.setFocused(mode == 2);
        variantList.layout();
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 65538:
                MetroCanvas.setState(returnState);
                return;

            case 65543:
                activateSelection();
                return;

            case 65544:
                pendingKey = 65544;
                return;
        }
    }

    /** Handle navigation keys and pass input to the focused element. */
    public final void handleKey() {
        try {
        // Fills the list on the first handleKey after the search finishes, with the list focused.
        if (!listFilled && !openDetailsDirectly && RouteFinder.getInstance().isReady()) {
            mode = 2;
            fillVariants();
        }

        if (openDetailsDirectly) {
            MetroCanvas.setState(MetroCanvas.STATE_ROUTE_DETAILS);
        }

        int key = MetroCanvas.getActiveKey();
        switch (key) {
            case 1:
                // Up moves from the list's first row to the destination field, and from there to
                // the origin field.
                if (variantList.isFocused() && variantList.selectedIndex == 0) {
                    variantList.setFocused(false);
                    toField.setFocused(true);
                } else if (toField.isFocused()) {
                    toField.setFocused(false);
                    fromField.setFocused(true);
                }
                break;

            case 6:
                if (fromField.isFocused()) {
                    fromField.setFocused(false);
                    toField.setFocused(true);
                } else if (toField.isFocused()) {
                    toField.setFocused(false);
                    variantList.setFocused(true);
                    // Returns so the list is not ticked in the same frame that focused it.
                    return;
                }
                break;

            case 8:
                activateSelection();
                break;

            case 48:
                saveState();
                MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                return;
        }

        if (fromField.isFocused()) {
            if (pendingKey != 0) {
                fromField.feedKey(pendingKey);
                // key becomes the replayed code so setPending can advance the caret for 65544.
                key = pendingKey;
            } else {
                fromField.tick();
            }
            // Any change to the shown name hands the caret and key to LineChooser.setPending and
            // opens state 10 (origin) or 11 (destination).
            if (!fromField.getText().equals(fromName)) {
                LineChooser.setPending(fromField.getCaret(), key);
                MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM);
            }
        } else if (toField.isFocused()) {
            if (pendingKey != 0) {
                toField.feedKey(pendingKey);
                key = pendingKey;
            } else {
                toField.tick();
            }
            if (!toField.getText().equals(toName)) {
                LineChooser.setPending(toField.getCaret(), key);
                MetroCanvas.setState(MetroCanvas.STATE_PICK_TO);
            }
        } else if (variantList.isFocused()) {
            variantList.tick();
        } else {
            variantList.refreshScroll();
        }

        pendingKey = 0;
        } catch (Exception e) {
        }
    }

    /** Handle the select action on the focused element. */
    private void activateSelection() {
        // Select on a field opens the same state as editing it, with no key to replay.
        if (fromField.isFocused()) {
            LineChooser.setPending(fromField.getCaret(), 0);
            MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM);
            return;
        }
        if (toField.isFocused()) {
            LineChooser.setPending(toField.getCaret(), 0);
            MetroCanvas.setState(MetroCanvas.STATE_PICK_TO);
            return;
        }
        if (variantList.isFocused()) {
            saveState();
            RouteFinder.getInstance().setSelectedRoute(variantList.selectedIndex);
            RouteDetailsScreen.focusStop(-1);
        }
    }

    /** Snapshot editable fields and mode for preservation. */
    private void saveState() {
        savedFromCaret = fromField.getCaret();
        savedToCaret = toField.getCaret();
        RouteFinder.getInstance().setSelectedRoute(variantList.selectedIndex);
        // The XOR of both name hashes keys the saved carets and mode; buildScreen compares against
        // it.
        savedHash = fromName.hashCode() ^ toName.hashCode();

        // The remembered mode follows focus; with nothing focused the previous mode stays.
        if (fromField.isFocused()) {
            mode = 0;
        } else if (toField.isFocused()) {
            mode = 1;
        } else if (variantList.isFocused()) {
            mode = 2;
        }
    }
}
