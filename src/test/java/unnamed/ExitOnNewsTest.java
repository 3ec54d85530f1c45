package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

/** Following the news link ends the program, so it has a class (and a JVM) of its own. */
public class ExitOnNewsTest {
    @Test
    public void theNewsLinkOpensItsPageAndEndsTheProgram() throws Exception {
        Process server = DownloadTest.startServer("stubs/www");
        try {
            Emulator.startOnTheMap();
            Emulator.go(2);
            SettingsTest.choose(4);
            Emulator.await(28);
            Emulator.press(Emulator.SOFT1);
            Emulator.await(30);
            Emulator.press(Emulator.SOFT2);
            Emulator.await(32);
            Emulator.press(Emulator.SOFT1);
            Emulator.await(20);
            assertEquals("http://m.metro.example/metro/news.xhtml", Emulator.openedUrl());
            assertTrue(App.exitRequested);
        } finally {
            DownloadTest.stopServer(server);
        }
    }
}
