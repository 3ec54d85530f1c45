/*
 * On the main menu at state 3, selecting the search tab with no query typed still opens the search
 * page, with the partner id set in BrowserUtil.clientId passed along in the URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class MainMenuEmptySearchTest {
    /** No cell from the device; a partner id as /clid.txt would give it. */
    @Test
    public void theSearchTabWithNothingTypedStillSearchesAndCarriesThePartnerId() throws Exception {
        Emulator.startOnTheMap();
        // Set before the menu opens, so the search URL is built with clid=7.
        BrowserUtil.clientId = 7;
        Emulator.go(3);
        Emulator.press(Emulator.DOWN);
        // One down press moves to row 1, which must be the tab row.
        assertTrue(Emulator.screen().panel.children.elementAt(1) instanceof TabItem);
        assertEquals(1, Emulator.screen().panel.selectedIndex);
        Emulator.press(Emulator.SELECT);
        assertEquals("http://m.mobix.example/search?app=ymetro&query=&clid=7", Emulator.openedUrl());
        Emulator.await(20);
        assertTrue(App.exitRequested);
    }
}
