/*
 * Drives the map screen through the emulator, starting from the first city. It covers the saved
 * city choice, switching between the fixed overview and the scrolling map, held-key scrolling and
 * where it stops, a station's hover popup and its route menu, the destinations of map menu
 * actions, and changing city from settings. All tests share one emulator session started once, so
 * state carries from one test to the next. That is why the city-changing test selects the first
 * city again at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    @BeforeClass
    public static void chooseTheFirstCity() throws Exception {
        Emulator.startOnTheMap();
    }

    /**
     * Reads an int field of the current map screen by name, unboxing the Integer that Emulator.get
     * returns.
     */
    private static int field(String name) throws Exception {
        return ((Integer) Emulator.get(Cleaner.class, Emulator.screen(), name)).intValue();
    }

    @Test
    public void theChosenCityOpensAtTheNextStart() throws Exception {
        assertEquals(0, CityData.getCurrent());
        assertEquals(22, CityData.records.size());
        // Unloading the city and calling BrowserUtil.init brings back city 0, so the choice comes
        // from what was kept, not from the loaded data.
        CityData.select(-1);
        BrowserUtil.init();
        assertEquals(0, CityData.getCurrent());
        Emulator.go(0);
        Emulator.await(4);
        assertTrue(Emulator.screen() instanceof Cleaner);
    }

    @Test
    public void overviewSelectOpensTheScrollingMapAndItsMenuGoesBack() throws Exception {
        // Sets the mode the map opens with; after this call, entering state 4 gives fixedView
        // true.
        Cleaner.requestMode(false, false);
        Emulator.go(4);
        assertTrue(((Boolean) Emulator.get(Cleaner.class, Emulator.screen(), "fixedView")).booleanValue());
        assertEquals(65540, Emulator.softKey(false));
        Emulator.press(Emulator.SELECT);
        assertFalse(((Boolean) Emulator.get(Cleaner.class, Emulator.screen(), "fixedView")).booleanValue());
        // In the scrolling map the left soft key carries action 65541, and handling it restores
        // the overview.
        KeyBinding[] left = (KeyBinding[]) Emulator.get(MetroCanvas.class, null, "leftKeys");
        assertEquals(65541, left[0].action);
        Emulator.screen().handleAction(65541);
        assertTrue(((Boolean) Emulator.get(Cleaner.class, Emulator.screen(), "fixedView")).booleanValue());
    }

    @Test
    public void arrowsScrollFasterWhileHeldAndStopHalfAScreenPastTheEdge() throws Exception {
        Emulator.centreOn("Садовая");
        MetroCanvas canvas = Emulator.start();
        int x0 = field("targetX");
        Emulator.press(Emulator.RIGHT);
        int first = field("targetX") - x0;
        assertTrue(first > 0);
        // The key is pressed on the canvas and held for 1.5 seconds before release, long enough to
        // reach the edge.
        canvas.keyPressed(Emulator.RIGHT);
        Thread.sleep(1500);
        int held = field("targetX");
        canvas.keyReleased(Emulator.RIGHT);
        Cleaner map = (Cleaner) Emulator.screen();
        int mapWidth = CityData.mapSizes[0][0];
        // The view's left edge stops at mapWidth minus half a screen: a 1000-wide map on a
        // 240-wide screen stops at 1000 + 120 - 240 = 880.
        assertEquals(mapWidth + map.getWidth() / 2 - map.getWidth(), held);
        // Distance covered while held, less the first press's step, must exceed twenty such steps.
        assertTrue(held - x0 - first > 20 * first);
    }

    @Test
    public void aStationUnderTheCursorShowsItsLinesAndSelectOpensTheRouteMenu() throws Exception {
        Emulator.centreOn("Театральная");
        // The popup for the station under the cursor is read only after a short pause.
        Thread.sleep(300);
        ListEntry popup = (ListEntry) Emulator.get(Cleaner.class, Emulator.screen(), "hoverPopup");
        assertNotNull(popup);
        assertEquals("Театральная", popup.text);
        assertEquals(3, popup.indices.length);
        // The first of the three line indices maps through ImageCache to the colour asserted here.
        assertEquals(0x2DA84E, ImageCache.getColor(popup.indices[0]));
        assertEquals(65560, Emulator.softKey(false));
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.DOWN);
        assertNotNull(Emulator.get(MetroCanvas.class, null, "currentMenu"));
        KeyBinding[] right = (KeyBinding[]) Emulator.get(MetroCanvas.class, null, "rightKeys");
        assertEquals(65552, right[0].action);
        // In the route menu the first right key is enabled and the second disabled; SOFT2 then
        // closes the menu.
        assertTrue(right[0].enabled);
        assertEquals(65553, right[1].action);
        assertFalse(right[1].enabled);
        Emulator.press(Emulator.SOFT2);
        assertNull(Emulator.get(MetroCanvas.class, null, "currentMenu"));
    }

    @Test
    public void mapMenuItemsLeadWhereTheyShould() throws Exception {
        // Each pair is an action and the state it must lead to; going back to state 4 first makes
        // every action start from the map.
        int[][] items = {{65549, 2}, {65550, 1}, {65565, 35}, {65551, 3}, {65539, 19}, {65558, 23}, {65554, 10}};
        for (int i = 0; i < items.length; i++) {
            Emulator.go(4);
            Emulator.screen().handleAction(items[i][0]);
            Emulator.await(items[i][1]);
        }
    }

    @Test
    public void settingsCityLoadsAnotherCityAndBackKeepsIt() throws Exception {
        Emulator.go(2);
        Emulator.press(Emulator.SELECT);
        Emulator.await(21);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(2);
        assertEquals(0, CityData.getCurrent());
        // An origin is set before the second city change so the test can show that loading another
        // city resets it to -1.
        RouteFinder.getInstance().setFromId(3);
        Emulator.press(Emulator.SELECT);
        Emulator.await(21);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.await(2);
        assertEquals(1, CityData.getCurrent());
        assertEquals("Казань", CityData.getCurrentName());
        assertEquals(6, CityData.records.size());
        assertEquals(-1, RouteFinder.getInstance().getFromId());
        // Selects the first city again so the session ends this test where it began.
        CityData.select(0);
    }
}
