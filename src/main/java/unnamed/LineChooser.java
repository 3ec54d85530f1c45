package unnamed;

import java.util.Vector;

/**
 * Text-field station picker that lists every station and moves the selection to the best match for
 * the typed text. Selecting sets the origin or destination in RouteFinder; mode 2 instead copies
 * the station's centre point into CityData and opens state 4.
 */
public final class LineChooser extends BaseScreen {

    /** "From" input field. */
    private Menu fromField;

    /** "To" input field. */
    private Menu toField;

    /** "Select" button shown at the bottom. */
    private Component selectButton;

    /** List of stations. */
    private ListPanel stationList;

    /** Screen mode: 0 = choosing destination, 1 = choosing origin, 2 = station lookup. */
    private int mode;

    /** Last seen text for the active input field -- reused for autocomplete. */
    private String lastText;

    /** Key command passed to the edited field when the screen is built. */
    private static int pendingKey = 0;

    /** Saved caret position, set by setPending. */
    private static int pendingCaret = 0;

    /** Saved last-known text typed into a field. */
    private static String savedText = null;

    /** State key the saved text belongs to. */
    private static int savedStateKey = -1;

    /** Remembered caret position. */
    private static int savedCaret = -1;

    /** Origin station id when the screen was built. */
    private int savedFrom;

    /** Destination station id when the screen was built. */
    private int savedTo;

    public LineChooser(int width, int height, int returnState, int mode) {
        super(0, 0, width, height, returnState);
        this.mode = mode;
        lastText = "";
    }

    public final void buildScreen() {
        header = mode == 2 ? "\u041d\u0430\u0439\u0442\u0438 \u0441\u0442\u0430\u043d\u0446\u0438\u044e" : "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c";
        scrollable = false;
        bordered = false;

        // The caret comes from savedCaret only while the stored key matches this city and mode.
        // Otherwise the saved text is dropped and the caret passed through setPending is used.
        int caret = savedCaret;
        if (savedStateKey != stateHash()) {
            savedText = null;
            caret = pendingCaret;
        }

        String lineName;
        if (mode == 2) {
            lineName = "";
        } else {
            savedFrom = RouteFinder.getInstance().getFromId();
            savedTo = RouteFinder.getInstance().getToId();
            lineName = stationName(savedFrom);
        }

        String fromLabel = "\u041e\u0442";
        if (mode == 2) {
            fromLabel = null;
        }
        // Only in mode 0 does the origin field carry command 65543; in mode 2 it has no label.
        fromField = new Menu("", fromLabel, mode != 0 ? 65535 : 65543, 65538);
        fromField.prepare();
        // The low byte of the stored key is the mode (see stateHash). So saved text is reused in
        // the origin field only when it was saved in mode 1 or 2; otherwise the origin name is
        // shown.
        fromField.setText(savedText != null && (savedStateKey & 255) != 0 ? savedText : lineName);

        // Mode 0 edits the destination, so the origin field is read-only.
        if (mode == 0) {
            fromField.setEditable(false);
            lineName = stationName(RouteFinder.getInstance().getToId());
            toField = new Menu("", "\u0414\u043e", 65535, 65538);
            toField.prepare();
            toField.setFocused(true);
            toField.setText(savedText == null ? lineName : savedText);
            toField.setCaret(caret);
        } else {
            fromField.setFocused(true);
            fromField.setCaret(caret);
            if (mode == 2) {
                fromField.prepare();
            }
        }

        if (CityData.isPremium(CityData.getCurrent())) {
            fromField.setAltInput();
            fromField.lockInputMode();
            if (toField != null) {
                toField.setAltInput();
            }
        }

        selectButton = new IconButton("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043b\u0438\u043d\u0438\u044e", 0, 65543, 65538);
        panel = new ListPanel(x, y, width, height, true);
        panel.bordered = true;
        panel.addAt(fromField, 0);
        if (toField != null) {
            panel.addAt(toField, 0);
        }
        stationList = new ListPanel(false);

        String text = fromField == null ? null : fromField.getText();
        // Mode 0 filters on the origin field text, mode 1 on the destination name, mode 2 not at
        // all.
        String selectedName = toField == null ? (RouteFinder.getInstance().getToId() == -1 ? null : stationName(RouteFinder.getInstance().getToId())) : (toField == null ? null : toField.getText());
        String filterText = mode == 0 ? text : (mode == 1 ? selectedName : null);

        int count = CityData.records.size();
        for (int i = 0; i < count; i++) {
            CityDetail station = (CityDetail) CityData.records.elementAt(i);
            String name = station.name;
            // Comparison is by name, so every record sharing the other endpoint's name is left
            // out, not just one id.
            if (filterText == null || !filterText.equals(name)) {
                ListEntry entry = new ListEntry(name, station.id, station.lineId, 0, 65543, 65538);
                stationList.add(entry);
            }
        }

        stationList.setFocused(true);
        panel.addAt(stationList, 1);
        panel.addAt(selectButton, 2);
        panel.layout();

        // Caret and key are applied after layout. The key replays the keystroke passed in through
        // setPending, so it lands in the edited field.
        if (mode == 0) {
            toField.setCaret(caret);
            toField.feedKey(pendingKey);
        } else {
            fromField.setCaret(caret);
            fromField.feedKey(pendingKey);
        }
        // Cleared so the key is replayed only once.
        pendingKey = 0;
        if (savedStateKey != stateHash()) {
            savedText = "";
        }
        panel.setFocused(true);
    }

    /**
     * A key of 65544 advances the stored caret by one, e.g. caret 3 becomes 4.
     */
    public static void setPending(int caret, int key) {
        pendingCaret = caret;
        pendingKey = key;
        if (key == 65544) {
            pendingCaret++;
        }
    }

    private void activateSelection() {
        ListEntry entry = (ListEntry) stationList.children.elementAt(stationList.selectedIndex);
        RouteFinder rf = RouteFinder.getInstance();

        switch (mode) {
            case 0:
                rf.setToId(entry.key);
                // currentEntry() reads the same selected row, so the field shows the name of the
                // id just stored.
                toField.setText(currentEntry().name);
                break;
            case 1:
                rf.setFromId(entry.key);
                fromField.setText(currentEntry().name);
                break;
            case 2: {
                CityDetail station = currentEntry();
                if (station != null) {
                    fromField.setText(currentEntry().name);
                    CityData.savedCenterX = station.centerX;
                    CityData.savedCenterY = station.centerY;
                }
                break;
            }
        }

        // After a pick, the other endpoint's state opens if that end is still -1; with both ends
        // set, state 16 opens.
        rf.setAlternatives(false);
        switch (mode) {
            case 0:
                if (rf.getFromId() == -1) {
                    MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM);
                    return;
                }
                MetroCanvas.setState(MetroCanvas.STATE_ROUTE_VARIANTS);
                return;

            case 1:
                if (rf.getToId() == -1) {
                    MetroCanvas.setState(MetroCanvas.STATE_PICK_TO);
                    return;
                }
                MetroCanvas.setState(MetroCanvas.STATE_ROUTE_VARIANTS);
                return;

            case 2:
                MetroCanvas.setState(MetroCanvas.STATE_MAP);
        }
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 65538:
                // Backing out restores the origin held at buildScreen if its field is empty. It
                // restores the held destination if that field is focused.
                if (mode != 2) {
                    RouteFinder rf = RouteFinder.getInstance();
                    if (fromField.getText() == null || fromField.getText().length() == 0) {
                        rf.setFromId(savedFrom);
                    }
                    if (toField != null && toField.isFocused()) {
                        rf.setToId(savedTo);
                    }
                }
                MetroCanvas.setState(returnState);
                return;

            case 65543:
                activateSelection();
                return;

            case 65544:
                activeField().onKey(65544);
                return;
        }
    }

    public final void handleKey() {
        try {
        switch (MetroCanvas.getActiveKey()) {
            case 1:
                stationList.moveSelection(true);
                // lastText takes the copied name so the matching below sees no change and does not
                // move the selection back.
                activeField().setText(currentEntry().name);
                lastText = currentEntry().name;
                return;

            case 6:
                stationList.moveSelection(false);
                activeField().setText(currentEntry().name);
                lastText = currentEntry().name;
                return;

            case 8:
                activateSelection();
                break;

            case 42:
                // With a single line its id becomes CityData.selectedLineId and a per-mode state
                // opens; otherwise a different per-mode state opens.
                if (CityData.getLines().size() == 1) {
                    CityData.selectedLineId = ((CityInfo) CityData.getLines().firstElement()).id;
                    switch (mode) {
                        case 0:  MetroCanvas.setState(MetroCanvas.STATE_PICK_TO_STATION); break;
                        case 1:  MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM_STATION); break;
                        case 2:  MetroCanvas.setState(MetroCanvas.STATE_SEARCH_STATION); break;
                    }
                } else {
                    switch (mode) {
                        case 0:  MetroCanvas.setState(MetroCanvas.STATE_PICK_TO_LINE); break;
                        case 1:  MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM_LINE); break;
                        case 2:  MetroCanvas.setState(MetroCanvas.STATE_SEARCH_LINE); break;
                    }
                }
        }

        Menu field = activeField();
        if (field == null) {
            return;
        }
        activeField().tick();
        stationList.refreshScroll();

        String text = field.getText();
        if (text.length() > 0) {
            field.setBinding(KeyBinding.keysFor(65543));
        } else {
            field.setBinding(KeyBinding.keysFor(65535));
        }

        // Matching runs only when the text changed since the last handleKey.
        if (!lastText.equals(text)) {
            lastText = text;

            Vector entries = stationList.children;
            // Empty text selects row 0; a null list leaves the selection untouched.
            int bestIndex = entries == null ? -1 : (text == null || text.length() == 0 ? 0 : -1);
            int bestScore = -1;
            if (entries != null && bestIndex == -1) {
                bestIndex = 0;
                char[] query = new char[text.length()];
                for (int i = 0; i < query.length; i++) {
                    // Query and candidate chars both go through foldChar, so they are compared in
                    // the same folded form.
                    query[i] = BrowserUtil.foldChar(text.charAt(i));
                }
                for (int i = 0; i < entries.size(); i++) {
                    String candidate = stationName(((ListEntry) entries.elementAt(i)).key);
                    int candidateLen = candidate.length();
                    int queryLen = text.length();

                    // Match prefix
                    int prefixLen = 0;
                    int maxLen = Math.min(queryLen, candidateLen);
                    while (prefixLen < maxLen && BrowserUtil.foldChar(candidate.charAt(prefixLen)) == query[prefixLen]) {
                        prefixLen++;
                    }
                    // A prefix of n chars at the name start scores 2n, at a later word start 2n-1,
                    // so equal lengths favour the name start. E.g. 2 chars at the start score 4, 2
                    // after a space 3, 3 after a space 5. Strict > keeps the earliest row on ties.
                    int score = prefixLen << 1;
                    if (score > bestScore) {
                        bestScore = score;
                        bestIndex = i;
                    }

                    // Match at the start of each following word
                    int pos = 0;
                    // A space at index 0 ends the scan; pos++ steps past each space so the next
                    // search starts after it.
                    while ((pos = candidate.indexOf(' ', pos)) > 0) {
                        pos++;
                        int prefixLen2 = 0;
                        int wordPos = pos;
                        while (prefixLen2 < queryLen && wordPos < candidateLen &&
                               BrowserUtil.foldChar(candidate.charAt(wordPos)) == query[prefixLen2]) {
                            prefixLen2++;
                            wordPos++;
                        }
                        int wordScore = (prefixLen2 << 1) - 1;
                        if (wordScore > bestScore) {
                            bestScore = wordScore;
                            bestIndex = i;
                        }
                    }
                }
            }
            if (bestIndex >= 0) {
                stationList.setSelectedIndex(bestIndex, false);
            }
            // Scrolls the chosen row to the top: row 5 with cellSize 20 gives scrollY -100.
            stationList.scrollY = -stationList.selectedIndex * Component.cellSize;
            stationList.refreshScroll();
        }
        } catch (Exception e) {
        }
    }

    /** Get the station entry under the cursor. */
    private CityDetail currentEntry() {
        ListEntry row = (ListEntry) stationList.children.elementAt(stationList.selectedIndex);
        // Rows with id -1 have no record and yield null.
        if (row.key == -1) {
            return null;
        }
        return (CityDetail) CityData.records.elementAt(row.key);
    }

    /** Get the name of a station, or empty string for -1. */
    private static String stationName(int id) {
        if (id == -1) {
            return "";
        }
        return ((CityDetail) CityData.records.elementAt(id)).name;
    }

    /** The field being edited: the destination field in mode 0, else the origin field. */
    private Menu activeField() {
        if (mode == 0) {
            return toField;
        }
        return fromField;
    }

    /** Key for the remembered field state: current city and mode. */
    private int stateHash() {
        // E.g. city 3, mode 1 gives 769. The mode sits in the low byte, which buildScreen tests.
        return (CityData.getCurrent() << 8) | mode;
    }
}
