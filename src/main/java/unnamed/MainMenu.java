package unnamed;

import java.util.Vector;

/**
 * Main screen: a search field followed by link rows. Each link's panel position is saved in a
 * static index so that openLink can map the selected row to a URL.
 */
public final class MainMenu extends BaseScreen
{
    /**
     * The query, caret and selected row are static so they survive a rebuild of this screen after
     * it is left for state 19.
     */
    private static int savedCursor;
    private static String savedQuery;
    private static int focusIndex;
    private static int searchIndex;
    private static int allServicesIndex;
    private static int mapsIndex;
    private static int mailIndex;
    private static int photosIndex;
    private static int mobilePortalIndex;
    private Menu searchField;

    public MainMenu(final int x, final int y, final int return_state) {
        super(0, 0, x, y, return_state);
    }

    public final void buildScreen() {
        this.showTitle = true;
        this.header = null;
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        final MainMenu this_ = this;
        final ListPanel panel_ = this_.panel;
        panel_.children.removeAllElements();
        final ActionItem action_item_172 = new ActionItem("", 2);
        action_item_172.setPlainText(false);
        final Menu menu_174 = new Menu("", null, 65563, 65538);
        this_.searchField = menu_174;
        this_.searchField.setParent(this_.panel);
        this_.searchField.prepare();
        // Only a non-empty saved query is restored. Otherwise the field keeps the state prepare()
        // gave it.
        if (MainMenu.savedQuery != null && MainMenu.savedQuery.length() > 0) {
            this_.searchField.setText(MainMenu.savedQuery);
            this_.searchField.setCaret(MainMenu.savedCursor);
        }
        this_.searchField.finish();
        this_.searchField.show();
        this_.searchField.setVisible(true);
        this_.searchField.setEditable(true);
        final TabItem tab_item__177 = new TabItem();
        final Component[] component_186 = this_.loadItems("<b>Мобильные сервисы:</b>");
        final ActionItem portal_183 = new ActionItem("<font color=\"#001ae0\"><u>Мобильный портал</u></font>", 65564, 65538, 2);
        final ActionItem all_services_185 = new ActionItem("<font color=\"#001ae0\"><u>Все сервисы</u></font>", 65564, 65538, 2);
        final Component[] component_230 = this_.loadItems("<b>Мобильные приложения:</b>");
        final ActionItem maps_188 = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Карты</u></font>", 65561, 65538, 2);
        final Component[] component_193 = this_.loadItems("Карты с пробками у вас на ладони");
        final ActionItem photos_190 = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Фотки</u></font>", 65561, 65538, 2);
        final Component[] component_195 = this_.loadItems("Приложение для отправки фоток");
        final ActionItem mail_192 = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Почта</u></font>", 65561, 65538, 2);
        final Component[] component_228 = this_.loadItems("Мобильная почта и мессенджер для общительных");
        // i always equals the panel index of the next item to be added. Every add must be paired
        // with an increment, or the recorded link indices drift.
        int i = 0;
        this_.panel.add(this_.searchField);
        i++;
        this_.panel.add(tab_item__177);
        // Row 1 is the tab item. openLink starts a search for both row 0 and this row.
        MainMenu.searchIndex = 1;
        i++;
        // The same empty item is added again below as a second spacer.
        this_.panel.add(action_item_172);
        i++;
        // A heading wraps into a variable number of rows, one item each. Counting them keeps the
        // later indices correct at any screen width.
        for (int j = 0; j < component_186.length; ++j) {
            component_186[j].setPlainText(false);
            this_.panel.add(component_186[j]);
            ++i;
        }
        this_.panel.add(portal_183);
        MainMenu.mobilePortalIndex = i;
        i++;
        this_.panel.add(all_services_185);
        MainMenu.allServicesIndex = i;
        i++;
        this_.panel.add(action_item_172);
        i++;
        for (int j = 0; j < component_230.length; ++j) {
            component_230[j].setPlainText(false);
            this_.panel.add(component_230[j]);
            ++i;
        }
        this_.panel.add(maps_188);
        MainMenu.mapsIndex = i;
        i++;
        for (int j = 0; j < component_193.length; ++j) {
            this_.panel.add(component_193[j]);
            ++i;
        }
        this_.panel.add(photos_190);
        MainMenu.photosIndex = i;
        i++;
        for (int j = 0; j < component_195.length; ++j) {
            this_.panel.add(component_195[j]);
            ++i;
        }
        this_.panel.add(mail_192);
        MainMenu.mailIndex = i;
        // No increment is needed past the mail link, because no later row is looked up by index.
        for (int j = 0; j < component_228.length; ++j) {
            this_.panel.add(component_228[j]);
        }
        this_.panel.layout();
        this_.panel.setFocused(true);
        MetroCanvas.setKeyCodes(65543, 65538);
        // Restores the row that was selected when key 48 left the screen.
        this_.panel.setSelectedIndex(MainMenu.focusIndex, true);
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65537:
            case 65543:
            case 65561:
            case 65563:
            case 65564: {
                this.openLink();
                return;
            }
            case 65538: {
                MetroCanvas.setState(this.returnState);
                return;
            }
            case 65544: {
                this.searchField.feedKey(65544);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Key 8 opens the selected row. Key 48 leaves for state 19 only when the search field has
     * text. After every tick the query and caret are copied to the statics. Any exception is
     * discarded.
     */
    public final void handleKey() {
        try {
            final int activeKey = MetroCanvas.getActiveKey();
            final int n = activeKey;
            switch (n) {
                case 8: {
                    this.openLink();
                    break;
                }
                case 48: {
                    if (!this.searchField.isBlank()) {
                        MainMenu.focusIndex = this.panel.selectedIndex;
                        MetroCanvas.setState(19);
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            this.panel.tick();
            MainMenu.savedQuery = this.searchField.getText();
            MainMenu.savedCursor = this.searchField.getCaret();
        }
        catch (Exception ignored_) {
        }
    }

    /**
     * Builds the URL for the selected row and opens it, then moves to state 20. A row that matches
     * no recorded index leaves the base URL empty.
     */
    private void openLink() {
        try {
            String url = "";
            final int selected_index = this.panel.selectedIndex;
            // The search field and the item right after it start a search
            if (selected_index == 0 || selected_index == MainMenu.searchIndex) {
                final String query = this.searchField.getText();
                final StringBuffer _url = new StringBuffer().append("http://m.mobix.example/search?app=ymetro&query=").append(BrowserUtil.encodeQuery(query));
                final CellInfo cell_info = BrowserUtil.currentCell();
                final String _params;
                // Cell parameters are appended only when LAC, operator and country are all known
                // (-1 or 0 marks unknown). The cell id itself is not checked.
                if (cell_info != null && cell_info.lac != -1 && cell_info.operatorId != 0 && cell_info.countryCode != 0) {
                    final StringBuffer params = new StringBuffer();
                    params.append("&operatorid=");
                    params.append(cell_info.operatorId);
                    params.append("&cellid=");
                    params.append(cell_info.cellId);
                    params.append("&countrycode=");
                    params.append(cell_info.countryCode);
                    params.append("&lac=");
                    params.append(cell_info.lac);
                    _params = params.toString();
                }
                else {
                    _params = "";
                }
                url = _url.append(_params).toString();
            }
            else if (selected_index == this.mapsIndex) {
                url = "http://m.mobix.example/ymm/?app=ymetro";
            }
            else if (selected_index == this.photosIndex) {
                url = "http://m.mobix.example/ymf/?app=ymetro";
            }
            else if (selected_index == this.mailIndex) {
                url = "http://m.mobix.example/ymail/?app=ymetro";
            }
            else if (selected_index == this.mobilePortalIndex) {
                url = "http://m.mobix.example/?app=ymetro";
            }
            else if (selected_index == this.allServicesIndex) {
                url = "http://m.mobix.example/all.xml?app=ymetro";
            }
            // The client id is joined with "&" because each URL above already carries a query
            // string.
            if (BrowserUtil.clientId != -1) {
                url = new StringBuffer().append(url).append("&clid=").toString();
                url = new StringBuffer().append(url).append(BrowserUtil.clientId).toString();
            }
            BrowserUtil.openUrl(url);
            MetroCanvas.setState(20);
        }
        catch (Exception ignored_) {
        }
    }

    /**
     * Wraps text to the usable width and returns one non-plain item per wrapped line. For example,
     * width 240, scrollbar 6 and x 0 give 240 - 6 - 0 - 3 = 231 px.
     */
    private Component[] loadItems(final String text) {
        Vector text_vec= null;
        try {
            final int scroll_bar_width = ListPanel.getScrollbarWidth();
            text_vec = BrowserUtil.wrapText(text, this.getWidth2() - scroll_bar_width - this.getX() - 3);
        }
        catch (Exception ignored) { }
        final Component[] components = new Component[text_vec.size()];
        for (int j = 0; j < text_vec.size(); ++j) {
            final ActionItem action_item = new ActionItem((Vector) text_vec.elementAt(j));
            action_item.setPlainText(false);
            components[j] = action_item;
        }
        return components;
    }

    static {
        MainMenu.savedCursor = 0;
        MainMenu.savedQuery = "";
        MainMenu.focusIndex = 0;
    }
}
