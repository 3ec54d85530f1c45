/*
 * Exercises the shared screen machinery on one running program opened on the map: the soft-key
 * menu, wrapped and scrolled text on the help screen, word breaking at a colour change, and the
 * about screen's logo rows. Each test opens its own state through Emulator.go, so the tests do not
 * depend on each other's order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkTest {
    @BeforeClass
    public static void openTheMap() throws Exception {
        Emulator.startOnTheMap();
    }

    /**
     * Reads the static currentMenu field by reflection; it is null when no soft-key menu is open.
     */
    private static Object menu() throws Exception {
        return Emulator.get(MetroCanvas.class, null, "currentMenu");
    }

    @Test
    public void softKeyMenuMovesRunsAndCloses() throws Exception {
        Emulator.go(4);
        // 65536 is the left soft-key action that holds several entries, so pressing it opens a
        // menu rather than running one action.
        assertEquals(65536, Emulator.softKey(true));
        Emulator.press(Emulator.SOFT1);
        assertNotNull(menu());
        Emulator.press(Emulator.SOFT2);
        assertNull(menu());
        assertEquals(4, MetroCanvas.getState());
        Emulator.press(Emulator.SOFT1);
        // Two downs and an up leave the menu one row below where it opened; running that row leads
        // to state 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(1);
        assertNull(menu());
    }

    @Test
    public void helpShowsWrappedMarkupAndScrolls() throws Exception {
        Emulator.go(1);
        BaseScreen help = Emulator.screen();
        assertEquals("Помощь", help.header);
        Vector first = (Vector) Emulator.get(ActionItem.class, help.panel.children.elementAt(0), "tokens");
        assertTrue(((TextToken) first.elementAt(0)).bold);
        assertEquals("Первый", ((TextToken) first.elementAt(0)).text);
        for (int i = 0; i < help.panel.children.size(); i++) {
            Vector line = (Vector) Emulator.get(ActionItem.class, help.panel.children.elementAt(i), "tokens");
            for (int j = 0; j < line.size(); j++) {
                TextToken t = (TextToken) line.elementAt(j);
                // Each token's x plus its measured width, in bold or plain, must fit in the screen
                // width, or wrapping has let a word run off the edge.
                assertTrue(t.x + BitmapFont.measureWidth(t.text, (byte) (t.bold ? 1 : 0)) <= help.getWidth());
            }
        }
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Each down press scrolls the panel by one cell upward, so two presses give -2 * cellSize
        // and one up press brings it back to -cellSize.
        assertEquals(-2 * Component.cellSize, help.panel.scrollY);
        Emulator.press(Emulator.UP);
        assertEquals(-Component.cellSize, help.panel.scrollY);
    }

    @Test
    public void aWordIsKeptWholeWhereItsColourChanges() throws Exception {
        Emulator.go(33);
        Vector rows = Emulator.screen().panel.children;
        boolean found = false;
        for (int i = 0; i < rows.size(); i++) {
            Vector line = (Vector) Emulator.get(ActionItem.class, rows.elementAt(i), "tokens");
            for (int j = 0; j < line.size(); j++) {
                // The word's first letter and the rest are separate tokens because their colour
                // differs; both must sit in the same row, side by side.
                if ("омпас.Метро.".equals(((TextToken) line.elementAt(j)).text)) {
                    assertTrue(j > 0 && "К".equals(((TextToken) line.elementAt(j - 1)).text));
                    found = true;
                }
            }
        }
        assertTrue(found);
    }

    @Test
    public void aboutShowsTheLogoOverSeveralRowsAndColouredText() throws Exception {
        Emulator.go(35);
        BaseScreen about = Emulator.screen();
        Vector rows = about.panel.children;
        int logoRows = 0;
        boolean green = false;
        for (int i = 0; i < rows.size(); i++) {
            ActionItem row = (ActionItem) rows.elementAt(i);
            Vector line = (Vector) Emulator.get(ActionItem.class, row, "tokens");
            if (!line.isEmpty() && ((TextToken) line.elementAt(0)).image != null) {
                // Each row that starts with an image must carry the next slice index of the logo,
                // counting 0, 1, 2 in order.
                assertEquals(logoRows++, row.imageIndex);
            }
            for (int j = 0; j < line.size(); j++) {
                green |= ((TextToken) line.elementAt(j)).color == 0x00A947;
            }
        }
        // The logo takes its height in cells rounded up: a 50-pixel logo with 16-pixel cells gives
        // (50 + 15) / 16 = 4 rows.
        assertEquals((ImageCache.get(14).getHeight() + Component.cellSize - 1) / Component.cellSize, logoRows);
        assertTrue(green);
    }
}
