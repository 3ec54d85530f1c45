package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

/** Taking the new version ends the program, so it has a class (and a JVM) of its own. */
public class ExitOnUpdateTest {
    @Test
    public void yesToTheNewVersionOpensItsDownloadPageAndEndsTheProgram() throws Exception {
        checkThenLeave("http://m.metro.example/metro/?ver=2.04&dl=1", Emulator.SOFT1);
    }

    /** Checks for updates through the stand-in, presses keys at the offer, and sees url open and the program end. */
    static void checkThenLeave(String url, int... keys) throws Exception {
        Process server = DownloadTest.startServer("stubs/www");
        try {
            Emulator.startOnTheMap();
            Emulator.go(2);
            SettingsTest.choose(4);
            Emulator.await(28);
            Emulator.press(Emulator.SOFT1);
            Emulator.await(30);
            for (int key : keys) {
                Emulator.press(key);
            }
            Emulator.await(20);
            assertEquals(url, Emulator.openedUrl());
            assertTrue(App.exitRequested);
        } finally {
            DownloadTest.stopServer(server);
        }
    }
}
