/*
 * Checks that the 0 key asks before ending the program and that only the yes answer ends it; no
 * returns to the city list at state 9 with no exit requested. Since the exit ends the program, the
 * test has the class to itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class ExitTest {
    @Test
    public void zeroAsksAndOnlyYesEndsTheProgram() throws Exception {
        Emulator.start();
        Emulator.await(9);
        Emulator.press('0');
        Emulator.await(19);
        assertEquals("Выйти из программы?", Emulator.get(TextScreen.class, Emulator.screen(), "text"));
        Emulator.press(Emulator.SOFT2);
        Emulator.await(9);
        assertFalse(App.exitRequested);
        Emulator.press('0');
        Emulator.await(19);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(20);
        assertTrue(App.exitRequested);
        // The sleep gives the program time to move from the exit request to exiting.
        Thread.sleep(300);
        assertTrue(App.exiting);
    }
}
