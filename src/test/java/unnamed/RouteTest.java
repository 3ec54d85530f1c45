/*
 * Exercises route planning through the interface in the first city. Origin and destination are
 * picked on the map, by typed names, from a line's station list or by station search. The tests
 * then check the variant list, the route details and the map they return to. Before each test the
 * route is cleared through action 65557 and the default limit is set to 3. The helpers read
 * private fields of the current screen through Emulator.get, and waitForRoutes polls the shared
 * RouteFinder until it reports ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RouteTest {
    @BeforeClass
    public static void chooseTheFirstCity() throws Exception {
        Emulator.startOnTheMap();
    }

    @Before
    public void noRoute() throws Exception {
        Emulator.go(4);
        // Action 65557 clears the route; the first test shows it setting the map's fromId and toId
        // back to -1.
        Emulator.screen().handleAction(65557);
        RouteFinder.getInstance().setDefaultMaxRoutes(3);
    }

    private static int id(String station) {
        return Emulator.station(station).id;
    }

    private static KeyBinding[] right() throws Exception {
        return (KeyBinding[]) Emulator.get(MetroCanvas.class, null, "rightKeys");
    }

    /**
     * Reads a named Menu field with the current screen taken as a LineChooser, so such a screen
     * must be showing.
     */
    private static Menu field(String name) throws Exception {
        return (Menu) Emulator.get(LineChooser.class, Emulator.screen(), name);
    }

    private static ListPanel list() throws Exception {
        return (ListPanel) Emulator.get(LineChooser.class, Emulator.screen(), "stationList");
    }

    private static String selected(ListPanel list) {
        // Text of the row under the list's cursor; that row must be an ActionItem.
        return ((ActionItem) list.children.elementAt(list.selectedIndex)).text;
    }

    private static void waitForRoutes() throws Exception {
        // Polls every 50 ms for up to ten seconds, then always sleeps 300 ms more before the
        // screens are read.
        long end = System.currentTimeMillis() + 10000;
        while (!RouteFinder.getInstance().isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    @Test
    public void fromAndToOnTheMapShowTheRouteItsVariantsAndDetails() throws Exception {
        Emulator.centreOn("Речной порт");
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SOFT1);
        Emulator.centreOn("Торговая площадь");
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SOFT1);
        String count = null;
        // The route count shows as the label of the right key with action 65556; the keys are
        // polled every 100 ms for up to ten seconds until that key appears.
        for (long end = System.currentTimeMillis() + 10000; count == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            KeyBinding[] keys = right();
            for (int i = 0; keys != null && i < keys.length; i++) {
                if (keys[i].action == 65556) {
                    count = keys[i].getLabel();
                }
            }
        }
        // The label is the route count in parentheses, for example "(3)" when three routes were
        // found.
        assertEquals("(" + RouteFinder.getInstance().getRouteCount() + ")", count);
        // The origin picked on the map is checked as id 0, and the destination against its
        // station's id.
        assertEquals(0, ((Integer) Emulator.get(Cleaner.class, null, "fromId")).intValue());
        assertEquals(id("Торговая площадь"), ((Integer) Emulator.get(Cleaner.class, null, "toId")).intValue());
        ListPanel bubble = (ListPanel) Emulator.get(Cleaner.class, Emulator.screen(), "infoBubble");
        // The bubble's first row gives the selected route's minutes followed by " мин.".
        int minutes = RouteFinder.getInstance().getTimes()[RouteFinder.getInstance().getSelectedRoute()];
        assertEquals(minutes + " мин.", ((ActionItem) bubble.children.elementAt(0)).text);
        Emulator.screen().handleAction(65556);
        Emulator.await(16);
        Emulator.go(4);
        Emulator.screen().handleAction(65555);
        Emulator.await(17);
        boolean transfer = false;
        Vector rows = Emulator.screen().panel.children;
        for (int i = 0; i < rows.size(); i++) {
            // At least one row of the details screen must be an IconButton, taken here as a
            // transfer.
            transfer |= rows.elementAt(i) instanceof IconButton;
        }
        assertTrue(transfer);
        Emulator.go(4);
        Emulator.screen().handleAction(65557);
        assertEquals(-1, ((Integer) Emulator.get(Cleaner.class, null, "fromId")).intValue());
        assertEquals(-1, ((Integer) Emulator.get(Cleaner.class, null, "toId")).intValue());
    }

    @Test
    public void typedNamesPickOriginAndDestinationThenTheVariantsAreListed() throws Exception {
        Emulator.press('#');
        Emulator.await(10);
        // Mixed case still finds the station, and the typed е matches its ё.
        Emulator.type("зЕле");
        assertEquals("Зелёный бор", selected(list()));
        for (int i = 0; i < 4; i++) {
            // Key code 8 is pressed once for each of the four typed letters; the field then holds
            // only the next text, so the presses emptied it.
            Emulator.press(8);
        }
        // A word from inside the name also selects the station.
        Emulator.type("бор");
        assertEquals("бор", field("fromField").getText());
        assertEquals("Зелёный бор", selected(list()));
        Emulator.press(Emulator.SELECT);
        Emulator.await(11);
        assertEquals(id("Зелёный бор"), RouteFinder.getInstance().getFromId());
        Emulator.type("гост");
        Emulator.press(Emulator.SELECT);
        Emulator.await(16);
        waitForRoutes();
        ListPanel variants = (ListPanel) Emulator.get(VariantMenu.class, Emulator.screen(), "variantList");
        assertTrue(variants.children.size() > 1);
        for (int i = 0; i < variants.children.size(); i++) {
            String row = ((ActionItem) variants.children.elementAt(i)).text;
            // Each row must give minutes, then a transfer count in the word forms the pattern
            // allows, e.g. "12 минут 2 пересадки".
            assertTrue(row, row.matches("\\d+ минут[аы]? (без|\\d+) пересад(ка|ки|ок)"));
        }
        Emulator.press(Emulator.DOWN);
        // '0' leads to state 19, and SOFT2 returns to 16 with the cursor still on row 1, where
        // DOWN moved it.
        Emulator.press('0');
        Emulator.await(19);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(16);
        variants = (ListPanel) Emulator.get(VariantMenu.class, Emulator.screen(), "variantList");
        assertEquals(1, variants.selectedIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.await(4);
        assertEquals(1, RouteFinder.getInstance().getSelectedRoute());
        // Leaving by way of the exit question keeps the focus: on the origin field, then on the list.
        Emulator.go(16);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
        }
        askToExitAndStay();
        assertTrue(((Menu) Emulator.get(VariantMenu.class, Emulator.screen(), "fromField")).isFocused());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        askToExitAndStay();
        assertTrue(((ListPanel) Emulator.get(VariantMenu.class, Emulator.screen(), "variantList")).isFocused());
    }

    /**
     * Presses '0' to reach the exit question, declines with SOFT2 and expects state 16 again.
     */
    private static void askToExitAndStay() throws Exception {
        Emulator.press('0');
        Emulator.await(19);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(16);
    }

    @Test
    public void detailsCollapseRunsOfStopsAndASelectedStopIsShownOnTheMap() throws Exception {
        RouteFinder rf = RouteFinder.getInstance();
        rf.setMaxRoutes(1);
        rf.setFromId(id("Речной порт"));
        rf.setToId(id("Северная застава"));
        waitForRoutes();
        // With the selected route past the found ones, the header still names both stations.
        rf.setSelectedRoute(1);
        Emulator.go(17);
        assertEquals("До Северная застава", ((ActionItem) ((ListPanel) Emulator.screen().header).children.elementAt(1)).text);
        rf.setSelectedRoute(0);
        Emulator.go(17);
        ListPanel top = (ListPanel) Emulator.screen().header;
        assertEquals("От Речной порт", ((ActionItem) top.children.elementAt(0)).text);
        assertEquals("До Северная застава", ((ActionItem) top.children.elementAt(1)).text);
        assertEquals(rf.getTimes()[0] + " минут без пересадок", ((ActionItem) top.children.elementAt(2)).text);
        ListPanel stops = Emulator.screen().panel;
        // Three rows: the two ends and one collapsed run; selecting the run turns 3 rows into 3 -
        // 1 + 4 = 6.
        assertEquals(3, stops.children.size());
        assertEquals("[+] 4 станции...", ((ActionItem) stops.children.elementAt(1)).text);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(6, stops.children.size());
        Emulator.press(Emulator.DOWN);
        assertEquals("Зелёный бор", selected(stops));
        Emulator.press(Emulator.SELECT);
        Emulator.await(4);
        CityDetail s = Emulator.station("Зелёный бор");
        Cleaner map = (Cleaner) Emulator.screen();
        // The map is centred on the chosen stop: viewX plus half the width equals the station's
        // (left + right) / 2.
        assertEquals((s.left + s.right) / 2, ((Integer) Emulator.get(Cleaner.class, map, "viewX")).intValue() + map.getWidth() / 2);
    }

    @Test
    public void aLineListLeadsToItsStationsInOrder() throws Exception {
        Emulator.go(10);
        Emulator.press('*');
        Emulator.await(12);
        assertEquals("От какой линии?", Emulator.screen().header);
        assertEquals(4, Emulator.screen().panel.children.size());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.await(14);
        ListPanel stations = Emulator.screen().panel;
        assertEquals("Лесопарковая", ((ActionItem) stations.children.elementAt(0)).text);
        // The chosen line's stations are listed from the first asserted name to the last, and
        // selecting the first sets the origin.
        assertEquals("Южный вокзал", ((ActionItem) stations.children.lastElement()).text);
        Emulator.press(Emulator.SELECT);
        Emulator.await(11);
        assertEquals(id("Лесопарковая"), RouteFinder.getInstance().getFromId());
    }

    @Test
    public void aStationFoundByNameOrByLineIsCentredOnTheMap() throws Exception {
        Emulator.press('*');
        Emulator.await(23);
        Emulator.type("ткац");
        Emulator.press(Emulator.SELECT);
        Emulator.await(4);
        // The popup is read after a 300 ms pause and must name the station found by typing.
        Thread.sleep(300);
        ListEntry popup = (ListEntry) Emulator.get(Cleaner.class, Emulator.screen(), "hoverPopup");
        assertNotNull(popup);
        assertEquals("Ткацкая", popup.text);
        Emulator.go(23);
        Emulator.press('*');
        Emulator.await(24);
        // The second path runs through states 24 and 25: DOWN moves to the second entry, and the
        // popup must show that entry.
        Emulator.press(Emulator.SELECT);
        Emulator.await(25);
        Emulator.press(Emulator.DOWN);
        String chosen = selected(Emulator.screen().panel);
        Emulator.press(Emulator.SELECT);
        Emulator.await(4);
        Thread.sleep(300);
        popup = (ListEntry) Emulator.get(Cleaner.class, Emulator.screen(), "hoverPopup");
        assertEquals(chosen, popup.text);
    }

    @Test
    public void theRouteCountSettingBoundsTheVariants() throws Exception {
        Emulator.go(22);
        // Two UP presses from the list's starting row pick the value that sets the default limit
        // to 1.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.await(2);
        assertEquals(1, RouteFinder.getInstance().getDefaultMaxRoutes());
        Emulator.go(4);
        Emulator.press('#');
        Emulator.await(10);
        Emulator.type("зеле");
        Emulator.press(Emulator.SELECT);
        Emulator.await(11);
        Emulator.type("гост");
        Emulator.press(Emulator.SELECT);
        Emulator.await(17);
        // A route searched after that change is held to one variant.
        assertEquals(1, RouteFinder.getInstance().getRouteCount());
    }
}
