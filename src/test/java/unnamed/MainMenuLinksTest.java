/*
 * Checks that each link row of the main menu sits at the index kept in a static int field of
 * MainMenu and carries the expected label. It then moves down to the photos row and checks that
 * its left soft-key action opens that page and ends the program.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class MainMenuLinksTest {
    /**
     * Reads the named static int of MainMenu by reflection, so the test follows whatever row the
     * menu assigns.
     */
    private static int index(String name) throws Exception {
        return ((Integer) Emulator.get(MainMenu.class, null, name)).intValue();
    }

    @Test
    public void eachLinkRowIsWhereItsUrlIsLookedUpAndOneOpensItsPage() throws Exception {
        Emulator.startOnTheMap();
        Emulator.go(3);
        ListPanel rows = Emulator.screen().panel;
        String[][] links = {{"mobilePortalIndex", "Мобильный портал"}, {"allServicesIndex", "Все сервисы"},
            {"mapsIndex", "Мобикс.Карты"}, {"photosIndex", "Мобикс.Фотки"}, {"mailIndex", "Мобикс.Почта"}};
        for (int i = 0; i < links.length; i++) {
            String text = ((ActionItem) rows.children.elementAt(index(links[i][0]))).text;
            assertTrue(links[i][1] + " at " + text, text.indexOf(links[i][1]) >= 0);
        }
        // At most five down presses, stopping once the photos row is chosen; the assertion after
        // the loop fails if it never was.
        for (int i = 0; i < 5 && rows.selectedIndex != index("photosIndex"); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(index("photosIndex"), rows.selectedIndex);
        // 65561 is the left key's action on this link row; pressing it opens the link's URL.
        assertEquals(65561, Emulator.softKey(true));
        Emulator.press(Emulator.SOFT1);
        assertEquals("http://m.mobix.example/ymf/?app=ymetro", Emulator.openedUrl());
        Emulator.await(20);
        assertTrue(App.exitRequested);
    }
}
