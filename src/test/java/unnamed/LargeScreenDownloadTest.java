/*
 * On a 240 by 320 screen the program shows an error notice at state 57 saying this build doesn't
 * fit the phone; the left soft key opens the page of the other build and ends the program.
 * Emulator.start uses its arguments only on its first call in a JVM, so the larger screen needs a
 * class of its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class LargeScreenDownloadTest {
    @Test
    public void aLargeScreenIsToldToDownloadTheOtherVersionAndGoesToItsPage() throws Exception {
        MetroCanvas canvas = Emulator.start("--resizableDevice", "240", "320");
        // The product of width and height checks that the requested screen size took effect.
        assertEquals(240 * 320, canvas.getWidth() * canvas.getHeight());
        Emulator.await(57);
        BaseScreen notice = Emulator.screen();
        assertEquals("Ошибка!", notice.header);
        assertTrue(((String) Emulator.get(TextScreen.class, notice, "text")).indexOf("не подходит для Вашего телефона") >= 0);
        // 65564 is the left key's action on the notice; pressing it opens a URL and then ends the
        // program.
        assertEquals(65564, Emulator.softKey(true));
        Emulator.press(Emulator.SOFT1);
        assertEquals("http://m.metro.example/metro/index.xhtml?default=true", Emulator.openedUrl());
        Emulator.await(20);
        assertTrue(App.exitRequested);
    }
}
