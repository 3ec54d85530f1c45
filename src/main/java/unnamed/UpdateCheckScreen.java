package unnamed;

/**
 * The update reminder (state 18): Да checks for updates, Нет goes to the map. Нет, and a check
 * that succeeds, make the reminder wait another period; a check that fails does not.
 */
public final class UpdateCheckScreen extends TextScreen {
    /** Where the update and download screens return to. */
    public static int returnState = MetroCanvas.STATE_MAP;
    /** When updates were last checked, or the reminder last answered. */
    static long lastCheck;
    /** 0 weekly, 1 monthly, 2 quarterly. */
    private static int period = 1;

    public UpdateCheckScreen(String title, String text, int width, int height) {
        super(title, text, 0, 0, width, height, MetroCanvas.STATE_MAP);
    }

    public final void buildScreen() {
        MetroCanvas.setKeyActions(65546, 65547);
    }

    public final void handleCommand(int command) {
        returnState = MetroCanvas.chooseMapDetail();
        if (command == 65546) {
            MapLoader.start();
        } else if (command == 65547) {
            lastCheck = System.currentTimeMillis();
            BrowserUtil.save(true);
            MetroCanvas.setState(returnState);
        }
    }

    public static int getPeriod() {
        return period;
    }

    public static void setPeriod(int value) {
        period = value;
    }
}
