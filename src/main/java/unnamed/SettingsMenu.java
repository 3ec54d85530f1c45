package unnamed;

/**
 * Settings list with five fixed rows. The row order must match the index checks in openChoice.
 */
public final class SettingsMenu extends BaseScreen
{
    /**
     * Static, so the cursor returns to the same row when the screen is rebuilt.
     */
    private static int lastChoice;
    private static int smartInputIndex;
    private static int updatePeriodIndex;

    public SettingsMenu(final int x, final int y, final int return_state) {
        super(0, 0, x, y, return_state);
    }

    public final void buildScreen() {
        this.header = "Настройки";
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        final BaseScreen this_ = this;
        final ListPanel panel_ = this_.panel;
        panel_.children.removeAllElements();
        final ActionItem menu_default = new ActionItem("Город", 65542, 65538);
        menu_default.setValue(CityData.getCurrentName());
        final ActionItem default_routes_112 = new ActionItem("Показывать маршрутов", 65542, 65538);
        default_routes_112.setValue(Integer.toString(RouteFinder.getInstance().getDefaultMaxRoutes()));
        final ActionItem smart_input_113 = new ActionItem("Умный ввод", 65542, 65538);
        smart_input_113.setValue(BrowserUtil.smartInput ? "Вкл." : "Выкл.");
        final ActionItem update_period_114 = new ActionItem("Период обновления", 65542, 65538);
        final ActionItem update_check_115 = new ActionItem("Проверить обновления", 65543, 65538);
        this_.panel.add(menu_default);
        this_.panel.add(default_routes_112);
        this_.panel.add(smart_input_113);
        this_.panel.add(update_period_114);
        this_.panel.add(update_check_115);
        // The selection is restored before layout, unlike the picker screens.
        this_.panel.setSelectedIndex(SettingsMenu.lastChoice, true);
        this_.panel.layout();
        this_.panel.setFocused(true);
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                MetroCanvas.setState(this.returnState);
                // Settings are persisted whenever the screen is left with the back command.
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
            final int c = MetroCanvas.getActiveKey();
            switch (c) {
                case 8:
                    this.openChoice();
                    break;
                // Key 48 records the row and leaves for state 19 without ticking the panel.
                case 48:
                    SettingsMenu.lastChoice = this.panel.selectedIndex;
                    MetroCanvas.setState(19);
                    return;
            }
            this.panel.tick();
        } catch (Exception ignored) { }
    }

    private void openChoice() {
        try {
            // The row is remembered even when it leads to no state.
            final int selected_index = (SettingsMenu.lastChoice = this.panel.selectedIndex);
            if (selected_index == 0) {
                MetroCanvas.setState(21);
            }
            else if (selected_index == 1) {
                MetroCanvas.setState(22);
            }
            else if (selected_index == 2) {
                MetroCanvas.setState(36);
            }
            else if (selected_index == SettingsMenu.smartInputIndex) {
                MetroCanvas.setState(43);
            }
            else if (selected_index == SettingsMenu.updatePeriodIndex) {
                MapLoader.start();
            }
        }
        catch (Exception ignored_) {
        }
    }

    static {
        SettingsMenu.lastChoice = 0;
        SettingsMenu.smartInputIndex = 3;
        SettingsMenu.updatePeriodIndex = 4;
    }
}
