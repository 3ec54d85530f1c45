/*
 * Asks which metro line to use, with direction 0, 1 or any other value choosing the header prefix.
 * buildScreen fills a ListPanel with one LevelItem per line, in CityData.getLines order, and
 * restores the static selectedIndex. Confirming stores the item's line id in
 * CityData.selectedLineId, then switches to the state for direction 0, 1 or 2. Any other direction
 * stores the id but changes no state.
 */
package unnamed;

import java.util.Vector;

public final class LineChoiceScreen extends BaseScreen
{
    private int direction;
    /**
     * Static, so the choice survives rebuilding the screen. StationPickScreen resets it to 0 when
     * the city changes, because indexes refer to the old city's lines.
     */
    static int selectedIndex;

    public LineChoiceScreen(int width, int height, int returnState, int dir)
    {
        super(0, 0, width, height, returnState);
        this.direction = dir;
    }

    public final void buildScreen()
    {
        this.scrollable = false;
        this.cyclic = false;

        String prefix;
        switch (direction) {
        case 0: prefix = "До"; break;
        case 1: prefix = "От"; break;
        default: prefix = "На"; break;
        }
        this.header = prefix + " какой линии?";

        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        fillLines();
        this.panel.setSelectedIndex(selectedIndex, true);
        this.panel.setFocused(true);
        this.panel.layout();
    }

    public final void handleCommand(int command)
    {
        switch (command) {
        case 65538: MetroCanvas.setState(returnState); break;
        case 65543: confirmLine(); break;
        }
    }

    /** Handles the active key: 8 confirms the line, 48 remembers the selection and switches to screen 19. */

    public final void handleKey()
    {
        try {
            switch (MetroCanvas.getActiveKey()) {
            case 8:
                confirmLine();
                break;
            case 48:
                // Saved before leaving so the list reopens on the same line.
                selectedIndex = panel.selectedIndex;
                MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                return;
            }
            // Also runs after key 8; only key 48 returns early and skips the tick.
            panel.tick();
        } catch (Exception e) {}
    }

    /** Store the selected line and advance to the next screen. */
    private void confirmLine()
    {
        if (panel.isFocused()) {
            selectedIndex = panel.selectedIndex;
            // Stores the chosen item's line id for the following screen.
            CityData.selectedLineId = ((LevelItem) panel.children.elementAt(selectedIndex)).lineId;
            switch (direction) {
            case 0: MetroCanvas.setState(MetroCanvas.STATE_PICK_TO_STATION); break;
            case 1: MetroCanvas.setState(MetroCanvas.STATE_PICK_FROM_STATION); break;
            case 2: MetroCanvas.setState(MetroCanvas.STATE_SEARCH_STATION); break;
            }
        }
    }

    private void fillLines()
    {
        Vector lines = CityData.getLines();
        // Adding items in list order keeps each panel index equal to the line's position in
        // getLines, which selectedIndex depends on.
        for (int i = 0; i < lines.size(); i++) {
            CityInfo line = (CityInfo) lines.elementAt(i);
            LevelItem item = new LevelItem(line.name, line.id);
            this.panel.add(item);
        }
    }
}
