package unnamed;

/**
 * Screen for choosing a city from the list of available metro networks.
 * Cities whose data is missing or outdated show an icon button; the others
 * show the city name directly.
 */
public final class StationPickScreen extends BaseScreen
{
    private boolean firstRun;

    public StationPickScreen(int width, int height, int returnState)
    {
        super(0, 0, width, height, returnState);
        // returnState 20 picks the back command and, in selectCity, leads on to the map detail
        // screen instead of returnState.
        firstRun = (returnState == MetroCanvas.STATE_EXIT);
        int backCommand = firstRun ? 65539 : 65538;
        panel = new ListPanel(this.x, this.y, this.width, this.height, false);

        for (int i = 0; i < CityData.entryCount; i++) {
            new ActionItem(CityData.names[i], 65543, backCommand);
            ActionItem item;
            // Cities whose data is missing or outdated get an icon button
            if (!CityData.isBitSet(i) && !CityData.isBelowThreshold(i)
                || CityData.getSavedVersion(i) < CityData.getVersion(i)) {
                // Outdated data gets both commands, while missing data gets only 65561. This test
                // must agree with the one in confirmCity.
                if (CityData.getSavedVersion(i) < CityData.getVersion(i))
                    item = new IconButton(CityData.names[i], new int[] { 65561, 65543 }, backCommand);
                else
                    item = new IconButton(CityData.names[i], 3, 65561, backCommand);
                ((IconButton) item).putIconRight();
                ((IconButton) item).setPlain();
            } else {
                item = new ActionItem(CityData.names[i], 65543, backCommand);
            }
            panel.add(item);
        }

        // The current city is negative when none is selected yet, leaving the default selection.
        if (CityData.getCurrent() >= 0) panel.setSelectedIndex(CityData.getCurrent(), true);
        panel.layout();
        panel.setFocused(true);
    }

    public final void buildScreen()
    {
        this.header = "Выберите город";
        this.scrollable = false;
        this.cyclic = false;
    }

    public final void handleCommand(int command)
    {
        switch (command) {
        case 65538:
        case 65539:
            MetroCanvas.setState(returnState);
            break;
        case 65561:
            confirmCity();
            break;
        case 65543:
            if (panel.isFocused()) {
                int sel;
                // Guards against a selected index past the city entries.
                if ((sel = panel.selectedIndex) < CityData.entryCount) selectCity(sel);
            }
            break;
        }
    }

    /** Handles the active key: 8 confirms the city, 48 and 65539 switch to screen 19. */

    public final void handleKey()
    {
        switch (MetroCanvas.getActiveKey()) {
        case 8:
            confirmCity();
            break;
        case 48:
        case 65539:
            MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
            return;
        }
        if (panel.isFocused()) panel.tick();
    }

    /** Download data if missing or outdated, otherwise select city and advance. */
    private void confirmCity()
    {
        int sel;
        if (panel.isFocused() && (sel = panel.selectedIndex) < CityData.entryCount) {
            if (!CityData.isBitSet(sel) && !CityData.isBelowThreshold(sel)
                || CityData.getSavedVersion(sel) < CityData.getVersion(sel)) MapLoader.load(sel);
            else
                selectCity(sel);
        }
    }

    private void selectCity(int city)
    {
        // Reselecting the current city keeps its routes and line choice.
        boolean changed = city != CityData.getCurrent();
        if (changed) {
            CityData.select(city);
            BrowserUtil.setCityChanged(true);
            // -1 clears the stored and last-computed station pairs, so the route finder drops the
            // old city's result.
            RouteFinder.getInstance().setFromId(-1);
            RouteFinder.getInstance().setToId(-1);
            // Line indices belong to the old city.
            LineChoiceScreen.selectedIndex = 0;
        }
        if (firstRun) MetroCanvas.setState(MetroCanvas.chooseMapDetail());
        else
            MetroCanvas.setState(returnState);
    }
}
