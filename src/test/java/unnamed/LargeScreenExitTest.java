/*
 * On the large-screen notice at state 57 the right soft key, action 65539, ends the program
 * without opening any page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class LargeScreenExitTest {
    @Test
    public void theLargeScreenNoticesRightKeyEndsTheProgram() throws Exception {
        Emulator.start("--resizableDevice", "240", "320");
        Emulator.await(57);
        assertEquals(65539, Emulator.softKey(false));
        Emulator.press(Emulator.SOFT2);
        Emulator.await(20);
        assertTrue(App.exitRequested);
    }
}
