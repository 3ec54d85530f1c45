package unnamed;

/**
 * Picker for the update check period. The row index is the stored value: 0 weekly, 1 monthly, 2
 * quarterly.
 */
public final class UpdatePeriodMenu extends BaseScreen
{
    private int periodIndex;

    public UpdatePeriodMenu(final int x, final int y) {
        super(0, 0, x, y, 2);
    }

    public final void buildScreen() {
        this.header = "Период обновления";
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        // The stored period is used directly as a row, so it must be 0..2.
        this.periodIndex = UpdateCheckScreen.getPeriod();
        final UpdatePeriodMenu this_ = this;
        final ListPanel panel_ = this_.panel;
        panel_.children.removeAllElements();
        final ActionItem update_items_59 = new ActionItem("раз в неделю", 65543, 65538);
        this_.panel.add(update_items_59);
        final ActionItem item_60 = new ActionItem("раз в месяц", 65543, 65538);
        this_.panel.add(item_60);
        final ActionItem action_item_61 = new ActionItem("раз в квартал", 65543, 65538);
        this_.panel.add(action_item_61);
        this_.panel.setSelectedIndex(this_.periodIndex, true);
        this_.panel.setFocused(true);
        this_.panel.layout();
        MetroCanvas.setKeyCodes(65543, 65538);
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
            final int n = MetroCanvas.getActiveKey();
            switch (n) {
                case 8: {
                    this.savePeriod();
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
     * Stores the row index unchanged, persists it, and returns.
     */
    private void savePeriod() {
        UpdateCheckScreen.setPeriod(this.panel.selectedIndex);
        BrowserUtil.save(true);
        MetroCanvas.setState(this.returnState);
    }
}
