/*
 * On a fresh start with no city chosen, the splash leads to a city-choice list with three rows,
 * its header and the actions bound to both soft keys, after the version string is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class StartTest {
    @Test
    public void splashLeadsToTheCityListWhenNoCityIsChosen() throws Exception {
        Emulator.start();
        assertEquals("2.04", App.version);
        Emulator.await(9);
        BaseScreen list = Emulator.screen();
        assertTrue(list instanceof StationPickScreen);
        assertEquals("Выберите город", list.header);
        assertEquals(3, list.panel.children.size());
        assertEquals(65543, Emulator.softKey(true));
        assertEquals(65539, Emulator.softKey(false));
    }
}
