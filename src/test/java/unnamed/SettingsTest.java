/*
 * Checks the settings screen: each row's choice screen and the value it then shows; that settings,
 * the city and the last update check survive a restart; digit entry with and without smart input;
 * and the update reminder at start. restart simulates a new start by unloading the city and
 * reading the saved settings again. A test can therefore put other values in memory first and see
 * the saved ones come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    /**
     * One day in milliseconds, for moving lastCheck days into the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeClass
    public static void chooseTheFirstCity() throws Exception {
        Emulator.startOnTheMap();
    }

    /** Moves the cursor of the screen's list to row and selects it. */
    static void choose(int row) throws Exception {
        ListPanel list = Emulator.screen().panel;
        // At most twelve presses toward the row; the assertion fails if the cursor never gets
        // there.
        for (int i = 0; i < 12 && list.selectedIndex != row; i++) {
            Emulator.press(list.selectedIndex < row ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(row, list.selectedIndex);
        Emulator.press(Emulator.SELECT);
    }

    private static String value(int row) throws Exception {
        // The value shown on a settings row, read from the row's private value field.
        return (String) Emulator.get(ActionItem.class, Emulator.screen().panel.children.elementAt(row), "value");
    }

    /** Unloads the city, reads the saved settings again and starts from the splash. */
    static void restart(int state) throws Exception {
        CityData.select(-1);
        BrowserUtil.init();
        Emulator.go(0);
        Emulator.await(state);
    }

    private static String fromField() throws Exception {
        return ((Menu) Emulator.get(LineChooser.class, Emulator.screen(), "fromField")).getText();
    }

    @Test
    public void eachRowOpensItsChoiceAndShowsTheNewValue() throws Exception {
        Emulator.go(2);
        // Row 0 shows the current city and opens state 21; rows 1 to 4 open states 22, 36, 43 and
        // 28.
        assertEquals("Москва", value(0));
        choose(0);
        Emulator.await(21);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(2);
        choose(1);
        Emulator.await(22);
        // Row 4 of the route-count list makes row 1 show "5".
        choose(4);
        Emulator.await(2);
        assertEquals("5", value(1));
        choose(2);
        Emulator.await(36);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(2);
        // Leaving state 36 with SOFT2 leaves smart input off and the row showing "Выкл.".
        assertEquals("Выкл.", value(2));
        assertFalse(BrowserUtil.smartInput);
        choose(3);
        Emulator.await(43);
        choose(2);
        Emulator.await(2);
        assertEquals(2, UpdateCheckScreen.getPeriod());
        choose(4);
        Emulator.await(28);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(2);
    }

    @Test
    public void choicesCityDownloadsAndLastCheckSurviveARestart() throws Exception {
        Emulator.go(2);
        choose(0);
        Emulator.await(21);
        choose(1);
        Emulator.await(2);
        // Three days before now, so the restored value can be told apart from the later value 1.
        long checked = System.currentTimeMillis() - 3 * DAY;
        RouteFinder.getInstance().setDefaultMaxRoutes(7);
        BrowserUtil.smartInput = false;
        UpdateCheckScreen.setPeriod(0);
        UpdateCheckScreen.lastCheck = checked;
        CityData.setBits(4);
        // Leaving settings is the only step between the two sets of values, so the restart reads
        // back the first set: 7, off, period 0, three days ago, bits 4, and the second city.
        Emulator.press(Emulator.SOFT2);
        Emulator.await(4);
        RouteFinder.getInstance().setDefaultMaxRoutes(2);
        BrowserUtil.smartInput = true;
        UpdateCheckScreen.setPeriod(1);
        UpdateCheckScreen.lastCheck = 1;
        CityData.setBits(0);
        restart(4);
        assertEquals(1, CityData.getCurrent());
        assertEquals("Казань", CityData.getCurrentName());
        assertEquals(7, RouteFinder.getInstance().getDefaultMaxRoutes());
        assertFalse(BrowserUtil.smartInput);
        assertEquals(0, UpdateCheckScreen.getPeriod());
        assertEquals(checked, UpdateCheckScreen.lastCheck);
        assertEquals(4, CityData.getBits());
        // Restores the bits and the first city and saves them, so later starts begin from the same
        // settings.
        CityData.setBits(0);
        CityData.select(0);
        BrowserUtil.save(true);
    }

    @Test
    public void digitsSpellAStationWithSmartInputAndCycleTheKeysLettersWithout() throws Exception {
        CityData.select(0);
        BrowserUtil.smartInput = true;
        Emulator.go(10);
        // With smart input each digit stands for one letter of the name: seven digits for seven
        // letters.
        Emulator.type("6235229");
        assertEquals("Садовая", fromField());
        ListPanel stations = (ListPanel) Emulator.get(LineChooser.class, Emulator.screen(), "stationList");
        assertEquals("Садовая", ((ListEntry) stations.children.elementAt(stations.selectedIndex)).text);
        BrowserUtil.smartInput = false;
        Emulator.go(10);
        // Without smart input, a key pressed twice steps to its second letter; after a 1.1 s pause
        // the same key starts a new letter.
        Emulator.type("22");
        assertEquals("б", fromField());
        Thread.sleep(1100);
        Emulator.type("2");
        assertEquals("ба", fromField());
    }

    @Test
    public void aDueReminderAsksAtStartAndItsAnswerIsKept() throws Exception {
        // Saved as 400 days ago while memory holds now, so only the saved value can make the
        // reminder due.
        UpdateCheckScreen.lastCheck = System.currentTimeMillis() - 400 * DAY;
        BrowserUtil.save(true);
        UpdateCheckScreen.lastCheck = System.currentTimeMillis();
        restart(18);
        assertEquals("Обновление", Emulator.screen().header);
        assertEquals("Проверить наличие новой версии программы?", Emulator.get(TextScreen.class, Emulator.screen(), "text"));
        Emulator.press(Emulator.SOFT2);
        Emulator.await(4);
        // Declining with SOFT2 sets lastCheck to about now, within five seconds.
        assertTrue(Math.abs(System.currentTimeMillis() - UpdateCheckScreen.lastCheck) < 5000);
        UpdateCheckScreen.lastCheck = 1;
        // With memory set to 1, the start still reaches state 4, not 18, so the answer was saved,
        // not just kept in memory.
        restart(4);
        UpdateCheckScreen.lastCheck = System.currentTimeMillis() - 400 * DAY;
        BrowserUtil.save(true);
        UpdateCheckScreen.lastCheck = System.currentTimeMillis();
        restart(18);
        // Accepting with SOFT1 leads to state 28 instead.
        Emulator.press(Emulator.SOFT1);
        Emulator.await(28);
    }
}
