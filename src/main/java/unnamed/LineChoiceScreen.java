package unnamed;

import java.util.Vector;

public final class LineChoiceScreen extends BaseScreen
{
    private int direction;
    /**
     * Static so the choice survives recreating the screen; StationPickScreen resets it on a city
     * change.
     */
    static int selectedIndex;

    public LineChoiceScreen(int x, int y, int id, int dir)
    {
        super(0, 0, x, y, id);
        this.direction = dir;
    }

    public final void initScreen()
    {
        this.scrollable = false;
        this.cyclic = false;

        String prefix;
        switch (direction) {
        // In confirmLine, direction 0 leads to state 15, 1 to 14 and 2 to 25. Other values get the
        // third title but lead nowhere.
        case 0: prefix = "До"; break;
        case 1: prefix = "От"; break;
        default: prefix = "На"; break;
        }
        this.title = prefix + " какой линии?";

        this.list = new ListPanel(this.x, this.y, this.width, this.height, false);
        fillLines();
        // Restores the last choice, which must lie within the list filled just above.
        this.list.setSelectedIndex(selectedIndex, true);
        this.list.setFocused(true);
        this.list.layout();
    }

    public final void handleCommand(int id)
    {
        switch (id) {
        case 65538: canvas.setState(backState); break;
        case 65543: confirmLine(); break;
        }
    }

    /** Handles the active key: 8 confirms the line, 48 remembers the selection and switches to screen 19. */

    public final void handleKey()
    {
        // Any exception from key handling or list ticking is dropped.
        try {
            switch (canvas.getActiveKey()) {
            case 8:
                confirmLine();
                break;
            case 48:
                selectedIndex = list.selectedIndex;
                canvas.setState(19);
                return;
            }
            list.tick();
        } catch (Exception e) {}
    }

    /** Store the selected line and advance to the next screen. */
    private void confirmLine()
    {
        if (list.isFocused()) {
            selectedIndex = list.selectedIndex;
            // Stores the chosen item's level for the following screen.
            CityData.lastLoaded = ((LevelItem) list.children.elementAt(selectedIndex)).level;
            switch (direction) {
            case 0: canvas.setState(15); break;
            case 1: canvas.setState(14); break;
            case 2: canvas.setState(25); break;
            }
        }
    }

    private void fillLines()
    {
        Vector cities = CityData.getCityList();
        for (int i = 0; i < cities.size(); i++) {
            SelectionInfo city = (SelectionInfo) cities.elementAt(i);
            LevelItem item = new LevelItem(city.label, city.lineId);
            this.list.add(item);
        }
    }
}
