/*
 * Builds the start screen and opens a browser address for the chosen row. The screen has an
 * editable search field followed by link rows. buildScreen adds rows in a fixed order and stores,
 * in static fields, the panel index of each link. It must do so because wrapped text lines push
 * later rows down by an amount that depends on screen width. openLink compares the panel's
 * selected index with those stored indexes. The typed query, the caret and the focused row are
 * kept in static fields, so a rebuilt screen restores them.
 */
package unnamed;

import java.util.Vector;

public final class MainMenu extends BaseScreen
{
    /**
     * Caret position copied from the search field on each handleKey pass and put back in
     * buildScreen together with savedQuery.
     */
    private static int savedCursor;
    private static String savedQuery;
    /**
     * Row to select when the screen is rebuilt. It is written only when key 48 leaves the screen
     * while the search field holds text.
     */
    private static int focusIndex;
    private static int searchIndex;
    /**
     * Panel indexes stored by buildScreen. They match only the layout built most recently.
     */
    private static int allServicesIndex;
    private static int mapsIndex;
    private static int mailIndex;
    private static int photosIndex;
    private static int mobilePortalIndex;
    private Menu searchField;

    public MainMenu(final int width, final int height, final int returnState) {
        super(0, 0, width, height, returnState);
    }

    public final void buildScreen() {
        this.showTitle = true;
        this.header = null;
        this.scrollable = false;
        this.active = false;
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        this.panel.children.removeAllElements();
        final ActionItem spacer = new ActionItem("", 2);
        spacer.setSelectable(false);
        this.searchField = new Menu("", null, 65563, 65538);
        this.searchField.setParent(this.panel);
        this.searchField.prepare();
        // A null or empty saved query leaves the new field as created, so the caret is restored
        // only when there is text to place it in.
        if (MainMenu.savedQuery != null && MainMenu.savedQuery.length() > 0) {
            this.searchField.setText(MainMenu.savedQuery);
            this.searchField.setCaret(MainMenu.savedCursor);
        }
        this.searchField.finish();
        this.searchField.show();
        this.searchField.setVisible(true);
        this.searchField.setEditable(true);
        final TabItem searchButton = new TabItem();
        final Component[] servicesHeading = this.loadItems("<b>Мобильные сервисы:</b>");
        final ActionItem portalLink = new ActionItem("<font color=\"#001ae0\"><u>Мобильный портал</u></font>", 65564, 65538, 2);
        final ActionItem allServicesLink = new ActionItem("<font color=\"#001ae0\"><u>Все сервисы</u></font>", 65564, 65538, 2);
        final Component[] appsHeading = this.loadItems("<b>Мобильные приложения:</b>");
        final ActionItem mapsLink = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Карты</u></font>", 65561, 65538, 2);
        final Component[] mapsText = this.loadItems("Карты с пробками у вас на ладони");
        final ActionItem photosLink = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Фотки</u></font>", 65561, 65538, 2);
        final Component[] photosText = this.loadItems("Приложение для отправки фоток");
        final ActionItem mailLink = new ActionItem("<font color=\"#001ae0\"><u>Мобикс.Почта</u></font>", 65561, 65538, 2);
        final Component[] mailText = this.loadItems("Мобильная почта и мессенджер для общительных");
        // i is the panel index the next row will take, so each link's index is read before i is
        // incremented. For example, if both headings wrap to one line, the portal link lands at 4,
        // all services at 5 and the maps link at 8.
        int i = 0;
        this.panel.add(this.searchField);
        i++;
        this.panel.add(searchButton);
        // The button is always added right after the search field, so its index is the fixed 1
        // rather than read from i.
        MainMenu.searchIndex = 1;
        i++;
        this.panel.add(spacer);
        i++;
        for (int j = 0; j < servicesHeading.length; ++j) {
            servicesHeading[j].setSelectable(false);
            this.panel.add(servicesHeading[j]);
            ++i;
        }
        this.panel.add(portalLink);
        MainMenu.mobilePortalIndex = i;
        i++;
        this.panel.add(allServicesLink);
        MainMenu.allServicesIndex = i;
        i++;
        this.panel.add(spacer);
        i++;
        for (int j = 0; j < appsHeading.length; ++j) {
            appsHeading[j].setSelectable(false);
            this.panel.add(appsHeading[j]);
            ++i;
        }
        this.panel.add(mapsLink);
        MainMenu.mapsIndex = i;
        i++;
        for (int j = 0; j < mapsText.length; ++j) {
            this.panel.add(mapsText[j]);
            ++i;
        }
        this.panel.add(photosLink);
        MainMenu.photosIndex = i;
        i++;
        for (int j = 0; j < photosText.length; ++j) {
            this.panel.add(photosText[j]);
            ++i;
        }
        this.panel.add(mailLink);
        MainMenu.mailIndex = i;
        // No index is stored after the mail link, so i is no longer advanced.
        for (int j = 0; j < mailText.length; ++j) {
            this.panel.add(mailText[j]);
        }
        this.panel.layout();
        this.panel.setFocused(true);
        MetroCanvas.setKeyActions(65543, 65538);
        this.panel.setSelectedIndex(MainMenu.focusIndex, true);
    }

    /**
     * Each open-type command opens whatever row is selected, whichever of them arrived. 65538 goes
     * to the state given at construction, and 65544 is passed to the search field.
     */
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
     * Runs once per input pass. Key 8 opens the selected row. Key 48 asks to exit only when the
     * search field holds text; otherwise it reaches the panel like any other key. After the panel
     * tick the query and caret are copied to static fields so they outlive the screen. Any
     * exception skips that copy for the pass.
     */
    public final void handleKey() {
        try {
            switch (MetroCanvas.getActiveKey()) {
                case 8: {
                    this.openLink();
                    break;
                }
                case 48: {
                    if (!this.searchField.isBlank()) {
                        MainMenu.focusIndex = this.panel.selectedIndex;
                        MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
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
     * Picks the address by comparing the selected index with the indexes stored by buildScreen,
     * appends the client id when one is set, opens the address and moves to the exit state. Any
     * exception drops the whole action silently.
     */
    private void openLink() {
        try {
            String url = "";
            final int selected = this.panel.selectedIndex;
            // The search field and the item right after it start a search
            if (selected == 0 || selected == MainMenu.searchIndex) {
                final String query = this.searchField.getText();
                // The query is passed through BrowserUtil.encodeQuery before it is placed after
                // query=.
                final StringBuffer searchUrl = new StringBuffer().append("http://m.mobix.example/search?app=ymetro&query=").append(BrowserUtil.encodeQuery(query));
                final CellInfo cell = BrowserUtil.currentCell();
                final String cellParams;
                // Cell parameters are added only when lac is not -1 and both operatorId and
                // countryCode are non-zero; cellId is not checked. When added, they form the
                // suffix &operatorid=…&cellid=…&countrycode=…&lac=….
                if (cell != null && cell.lac != -1 && cell.operatorId != 0 && cell.countryCode != 0) {
                    final StringBuffer params = new StringBuffer();
                    params.append("&operatorid=");
                    params.append(cell.operatorId);
                    params.append("&cellid=");
                    params.append(cell.cellId);
                    params.append("&countrycode=");
                    params.append(cell.countryCode);
                    params.append("&lac=");
                    params.append(cell.lac);
                    cellParams = params.toString();
                }
                else {
                    cellParams = "";
                }
                url = searchUrl.append(cellParams).toString();
            }
            else if (selected == this.mapsIndex) {
                url = "http://m.mobix.example/ymm/?app=ymetro";
            }
            else if (selected == this.photosIndex) {
                url = "http://m.mobix.example/ymf/?app=ymetro";
            }
            else if (selected == this.mailIndex) {
                url = "http://m.mobix.example/ymail/?app=ymetro";
            }
            else if (selected == this.mobilePortalIndex) {
                url = "http://m.mobix.example/?app=ymetro";
            }
            else if (selected == this.allServicesIndex) {
                url = "http://m.mobix.example/all.xml?app=ymetro";
            }
            // A clientId of -1 means none. Each address chosen above already has a query string,
            // so the id is joined with an ampersand.
            if (BrowserUtil.clientId != -1) {
                url = new StringBuffer().append(url).append("&clid=").toString();
                url = new StringBuffer().append(url).append(BrowserUtil.clientId).toString();
            }
            BrowserUtil.openUrl(url);
            MetroCanvas.setState(MetroCanvas.STATE_EXIT);
        }
        catch (Exception ignored_) {
        }
    }

    /**
     * Wraps text to the screen width minus the scrollbar width, the x offset and 3 more, and turns
     * each wrapped line into one unselectable row. The caller adds every returned row, so the
     * array length decides how far later links shift.
     */
    private Component[] loadItems(final String text) {
        Vector lines = null;
        try {
            lines = BrowserUtil.wrapText(text, this.getWidth() - ListPanel.getScrollbarWidth() - this.getX() - 3);
        }
        catch (Exception ignored) { }
        final Component[] components = new Component[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            final ActionItem item = new ActionItem((Vector) lines.elementAt(j));
            item.setSelectable(false);
            components[j] = item;
        }
        return components;
    }

    static {
        // With these starting values the first build shows an empty field with the caret at 0 and
        // focus on row 0.
        MainMenu.savedCursor = 0;
        MainMenu.savedQuery = "";
        MainMenu.focusIndex = 0;
    }
}
