/*
 * Checks how the main menu's right soft key and the 0 key deal with a typed query. The menu keeps
 * its query and row in static fields that survive from test to test, so they are reset before each
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuLeaveTest {
    @BeforeClass
    public static void openTheMap() throws Exception {
        Emulator.startOnTheMap();
    }

    /** The menu keeps its query and row in statics; each test starts from a fresh program's. */
    @Before
    public void forgetTheLastQuery() throws Exception {
        for (String name : new String[] {"savedQuery", "focusIndex"}) {
            Field f = MainMenu.class.getDeclaredField(name);
            f.setAccessible(true);
            // savedQuery is reset to an empty string and focusIndex to 0; any other field name
            // here would get the integer.
            f.set(null, name.equals("savedQuery") ? (Object) "" : (Object) Integer.valueOf(0));
        }
    }

    private static Menu searchField() throws Exception {
        return (Menu) Emulator.get(MainMenu.class, Emulator.screen(), "searchField");
    }

    @Test
    public void rightKeyErasesTheQueryThenGoesBackToTheMap() throws Exception {
        Emulator.go(3);
        Emulator.type("ab");
        // With text typed, the right key's action is 65544, and each press of it erases: two
        // presses empty "ab".
        assertEquals(65544, Emulator.softKey(false));
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.SOFT2);
        assertEquals("", searchField().getText());
        // With the field empty the right key's action becomes 65538, which returns to the map at
        // state 4.
        assertEquals(65538, Emulator.softKey(false));
        Emulator.press(Emulator.SOFT2);
        Emulator.await(4);
    }

    @Test
    public void zeroWithAQueryAsksToExitAndNoRestoresTheQueryAndRow() throws Exception {
        Emulator.go(3);
        BaseScreen menu = Emulator.screen();
        Emulator.type("abc");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // After three down presses the fifth row is chosen; this is what the menu must restore.
        assertEquals(5, menu.panel.selectedIndex);
        Emulator.press('0');
        Emulator.await(19);
        Emulator.press(Emulator.SOFT2);
        Emulator.await(3);
        // Answering no to exiting builds a new menu screen, which still shows "abc" and row 5 and
        // gives the left key action 65564.
        assertNotSame(menu, Emulator.screen());
        assertEquals("abc", searchField().getText());
        assertEquals(5, Emulator.screen().panel.selectedIndex);
        assertEquals(65564, Emulator.softKey(true));
    }
}
