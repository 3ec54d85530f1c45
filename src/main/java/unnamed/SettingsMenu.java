/*
 * Shows five settings rows: city, route count, smart input, update period and update check. The
 * first three show their current values. Choosing a row opens its sub-screen or starts the check.
 * The selected row is kept in lastChoice both when a row is opened and when key 48 leaves, so a
 * rebuilt menu returns to it. The back command calls BrowserUtil.save(true) after the state
 * change.
 */
package unnamed;

public final class SettingsMenu extends BaseScreen
{
    private static int lastChoice;
    /**
     * Indexes of the last two rows. They must match the order of the panel.add calls in
     * buildScreen.
     */
    private static int updatePeriodIndex;
    private static int updateCheckIndex;

    public SettingsMenu(final int width, final int height, final int returnState) {
        super(0, 0, width, height, returnState);
    }

    public final void buildScreen() {
        this.header = "Настройки";
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        this.panel.children.removeAllElements();
        final ActionItem cityRow = new ActionItem("Город", 65542, 65538);
        cityRow.setValue(CityData.getCurrentName());
        final ActionItem routeCountRow = new ActionItem("Показывать маршрутов", 65542, 65538);
        routeCountRow.setValue(Integer.toString(RouteFinder.getInstance().getDefaultMaxRoutes()));
        final ActionItem smartInputRow = new ActionItem("Умный ввод", 65542, 65538);
        // Shows one of two on/off labels from BrowserUtil.smartInput.
        smartInputRow.setValue(BrowserUtil.smartInput ? "Вкл." : "Выкл.");
        final ActionItem updatePeriodRow = new ActionItem("Период обновления", 65542, 65538);
        // The check row sends a different command from the other rows, but handleCommand handles
        // both the same way.
        final ActionItem updateCheckRow = new ActionItem("Проверить обновления", 65543, 65538);
        this.panel.add(cityRow);
        this.panel.add(routeCountRow);
        this.panel.add(smartInputRow);
        this.panel.add(updatePeriodRow);
        this.panel.add(updateCheckRow);
        this.panel.setSelectedIndex(SettingsMenu.lastChoice, true);
        this.panel.layout();
        this.panel.setFocused(true);
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                MetroCanvas.setState(this.returnState);
                BrowserUtil.save(true);
                break;
            }
            case 65542:
            case 65543: {
                this.openChoice();
                return;
            }
            default: {
                break;
            }
        }
    }

    public final void handleKey() {
        try {
            switch (MetroCanvas.getActiveKey()) {
                case 8:
                    this.openChoice();
                    break;
                case 48:
                    SettingsMenu.lastChoice = this.panel.selectedIndex;
                    MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
                    return;
            }
            this.panel.tick();
        } catch (Exception ignored) { }
    }

    private void openChoice() {
        try {
            // The assignment keeps the row for the next build. The first three rows are matched
            // with fixed numbers and the last two with the static indexes.
            final int selected = (SettingsMenu.lastChoice = this.panel.selectedIndex);
            if (selected == 0) {
                MetroCanvas.setState(21);
            }
            else if (selected == 1) {
                MetroCanvas.setState(MetroCanvas.STATE_ROUTE_OPTION_MENU);
            }
            else if (selected == 2) {
                MetroCanvas.setState(MetroCanvas.STATE_ASK_SMART_INPUT);
            }
            else if (selected == SettingsMenu.updatePeriodIndex) {
                MetroCanvas.setState(MetroCanvas.STATE_UPDATE_MENU);
            }
            else if (selected == SettingsMenu.updateCheckIndex) {
                // Starts MapLoader with no state change here.
                MapLoader.start();
            }
        }
        catch (Exception ignored_) {
        }
    }

    static {
        SettingsMenu.lastChoice = 0;
        SettingsMenu.updatePeriodIndex = 3;
        SettingsMenu.updateCheckIndex = 4;
    }
}
