/*
 * Lets the user choose one of three update periods (week, month or quarter). The chosen row index
 * is stored through UpdateCheckScreen.setPeriod, and the screen then returns to settings.
 */
package unnamed;

public final class UpdatePeriodMenu extends BaseScreen
{
    private int periodIndex;

    public UpdatePeriodMenu(final int width, final int height) {
        super(0, 0, width, height, MetroCanvas.STATE_SETTINGS);
    }

    public final void buildScreen() {
        this.header = "Период обновления";
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        // The stored period is used directly as a row index, so it must be 0 to 2 in the order of
        // the rows added below.
        this.periodIndex = UpdateCheckScreen.getPeriod();
        this.panel.children.removeAllElements();
        this.panel.add(new ActionItem("раз в неделю", 65543, 65538));
        this.panel.add(new ActionItem("раз в месяц", 65543, 65538));
        this.panel.add(new ActionItem("раз в квартал", 65543, 65538));
        this.panel.setSelectedIndex(this.periodIndex, true);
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
            case 65543: {
                this.savePeriod();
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
                case 8: {
                    this.savePeriod();
                    break;
                }
                // The active key 65538 leaves without saving, like the matching command.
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
     * The row index itself is the stored value; for example, the month row stores 1. save is
     * called before leaving.
     */
    private void savePeriod() {
        UpdateCheckScreen.setPeriod(this.panel.selectedIndex);
        BrowserUtil.save(true);
        MetroCanvas.setState(this.returnState);
    }
}
