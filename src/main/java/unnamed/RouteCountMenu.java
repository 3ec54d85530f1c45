/*
 * Lets the user pick how many routes to show, from 1 to 10, stores the choice through RouteFinder
 * and returns to the settings state. Row i holds the number i + 1, so the stored count and the row
 * index always differ by one.
 */
package unnamed;

public final class RouteCountMenu extends BaseScreen
{
    private int selectedRoute;

    public RouteCountMenu(final int width, final int height) {
        super(0, 0, width, height, MetroCanvas.STATE_SETTINGS);
    }

    public final void buildScreen() {
        this.header = "Показывать маршрутов";
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        // Turns the stored count into a row index. For example, a default of 3 selects row 2.
        this.selectedRoute = RouteFinder.getInstance().getDefaultMaxRoutes() - 1;
        this.panel.children.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            this.panel.add(new ActionItem(String.valueOf(i + 1), 65543, 65538));
        }
        this.panel.setSelectedIndex(this.selectedRoute, true);
        this.panel.setFocused(true);
        this.panel.layout();
        MetroCanvas.setKeyActions(65543, 65538);
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                MetroCanvas.setState(this.returnState);
                break;
            }
            case 65542:
            case 65543:
                this.saveRoute();
                return;
            default:
                break;
        }
    }

    /**
     * Key 8 saves the choice. The active key 65538 returns without saving, as the matching command
     * does in handleCommand.
     */
    public final void handleKey() {
        try {
            switch (MetroCanvas.getActiveKey()) {
                case 8: {
                    this.saveRoute();
                    break;
                }
                case 65538: {
                    MetroCanvas.setState(this.returnState);
                    break;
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
     * The fifth row (index 4) stores 5. BrowserUtil.save(true) runs before the state changes back.
     */
    private void saveRoute() {
        RouteFinder.getInstance().setDefaultMaxRoutes(this.panel.selectedIndex + 1);
        BrowserUtil.save(true);
        MetroCanvas.setState(this.returnState);
    }
}
