/*
 * Drives city downloads and update checks through the user interface against a local HTTP server
 * started as a child Java process and reached through the http.proxyHost and http.proxyPort
 * properties. Tests that need no server stop it, or point the proxy port at a closed port, and
 * restore it in finally so later tests and the class teardown find a live server. The server field
 * is reassigned on each restart so stopTheServer stops the last one. Tests share one running
 * program and its records, so each one first sets the current city and the downloaded bits it
 * relies on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
    private static Process server;

    /** Starts stubs/StubServer.java on a free port, serving www, and makes it the program's HTTP proxy. */
    static Process startServer(String www) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "stubs/StubServer.java", "0", www)
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("listening on "));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring("listening on ".length()));
        return p;
    }

    static void stopServer(Process p) throws Exception {
        p.destroy();
        p.waitFor();
    }

    /**
     * Binds an ephemeral port and closes it at once, so connecting to the returned number is
     * expected to be refused.
     */
    private static String closedPort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return Integer.toString(s.getLocalPort());
    }

    /**
     * The exact bytes the server sends for city 2, compared with what the program stores.
     */
    private static byte[] d2() throws IOException {
        return Files.readAllBytes(Paths.get("stubs/www/metro/d2"));
    }

    private static String text() throws Exception {
        return (String) Emulator.get(TextScreen.class, Emulator.screen(), "text");
    }

    @BeforeClass
    public static void startTheServerAndTheProgram() throws Exception {
        server = startServer("stubs/www");
        Emulator.startOnTheMap();
    }

    @AfterClass
    public static void stopTheServer() throws Exception {
        stopServer(server);
    }

    @Test
    public void aCityDownloadsIntoItsOwnStoreAndOpensFromItWithoutTheServer() throws Exception {
        // Clearing bit 2 makes city 2 count as not downloaded, so choosing it starts a download
        // rather than opening a stored pack.
        CityData.setBit(2, false);
        CityData.select(0);
        Emulator.go(9);
        SettingsTest.choose(2);
        Emulator.await(27);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(4);
        assertEquals(2, CityData.getCurrent());
        assertEquals(12, CityData.records.size());
        assertTrue(CityData.isBitSet(2));
        // The stored record must equal the served file byte for byte.
        assertArrayEquals(d2(), RecordStore.loadBytes("pak:2"));
        stopServer(server);
        try {
            Vector before = CityData.records;
            // With the server stopped and the records store reset, the restart must read city 2
            // from its stored pack; assertNotSame shows the station vector was built afresh.
            RecordStore.reset();
            SettingsTest.restart(4);
            assertEquals(2, CityData.getCurrent());
            assertNotSame(before, CityData.records);
            assertEquals(12, CityData.records.size());
        } finally {
            // Reassigned so stopTheServer stops this new process, not the one stopped above.
            server = startServer("stubs/www");
        }
    }

    @Test
    public void aCheckOffersTheNewVersionThenTheNewsThenTheNewerMap() throws Exception {
        // Санкт-Петербург was downloaded earlier, at the version the program came with.
        RecordStore.writeRecord("pak:2", d2());
        CityData.setBit(2, true);
        CityData.select(2);
        // A saved version of 1 for city 2 is what lets the check find a newer map for it.
        assertEquals(1, CityData.getSavedVersion(2));
        Emulator.go(2);
        SettingsTest.choose(4);
        Emulator.await(28);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(30);
        assertTrue(text(), text().contains("до версии 2.05?"));
        // Declining the new program version leads to the news screen, and declining that to the
        // newer-map offer at state 70.
        Emulator.press(Emulator.SOFT2);
        Emulator.await(32);
        assertEquals("Новости", Emulator.screen().header);
        assertTrue(text().startsWith("В новой версии появилась схема Санкт-Петербурга"));
        Emulator.press(Emulator.SOFT2);
        Emulator.await(70);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(4);
        assertEquals(2, CityData.getCurrent());
        // After the map download the saved version for city 2 has moved from 1 to 2.
        assertEquals(2, CityData.getSavedVersion(2));
        assertEquals(12, CityData.records.size());
    }

    @Test
    public void withNoServerTheCheckSaysSoAndTheDownloadReturnsToTheList() throws Exception {
        String port = System.getProperty("http.proxyPort");
        try {
            System.setProperty("http.proxyPort", closedPort());
            Emulator.go(2);
            SettingsTest.choose(4);
            Emulator.await(28);
            Emulator.press(Emulator.SOFT1);
            // With the proxy port closed the check ends at state 59 with its failure text.
            Emulator.await(59);
            assertTrue(text().startsWith("Не удалось получить информацию"));
            CityData.setBit(2, false);
            CityData.select(0);
            Emulator.go(9);
            SettingsTest.choose(2);
            Emulator.await(27);
            Emulator.press(Emulator.SOFT1);
            Emulator.await(9);
            // The failed download leaves city 0 current with its 22 stations and city 2 still
            // marked not downloaded.
            assertEquals(0, CityData.getCurrent());
            assertEquals(22, CityData.records.size());
            assertFalse(CityData.isBitSet(2));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aFailedCheckAfterASuccessfulOneGoesStraightBack() throws Exception {
        // The news of the successful check is still unseen when it has been found.
        RecordStore.setLastNewsId(-1);
        CityData.select(0);
        Emulator.go(2);
        SettingsTest.choose(4);
        Emulator.await(28);
        Emulator.press(Emulator.SOFT1);
        Emulator.await(30);
        stopServer(server);
        try {
            Emulator.go(2);
            SettingsTest.choose(4);
            Emulator.await(28);
            Emulator.press(Emulator.SOFT1);
            Emulator.await(59);
            // After a failed check that follows a successful one, the left key leads straight back
            // to state 2.
            Emulator.press(Emulator.SOFT1);
            Emulator.await(2);
        } finally {
            server = startServer("stubs/www");
        }
    }

    @Test
    public void aVersionLabelWithADotSkipsTheOfferAndGoesBack() throws Exception {
        // A second stand-in that offers "2.05" with the city list the program came with.
        File www = Files.createTempDirectory("www").toFile();
        File metro = new File(www, "metro");
        metro.mkdir();
        // The offered version "2.05" contains a dot; the check then skips the offer and returns to
        // state 2.
        Files.write(new File(metro, "update.txt").toPath(), "version=2.05\n".getBytes("UTF-8"));
        Files.copy(Paths.get("src/main/resources/1"), new File(metro, "1").toPath());
        String port = System.getProperty("http.proxyPort");
        Process dotted = startServer(www.getPath());
        try {
            CityData.select(0);
            Emulator.go(2);
            SettingsTest.choose(4);
            Emulator.await(28);
            Emulator.press(Emulator.SOFT1);
            // Back to the settings, where the check was asked for.
            Emulator.await(2);
        } finally {
            stopServer(dotted);
            System.setProperty("http.proxyPort", port);
        }
    }
}
