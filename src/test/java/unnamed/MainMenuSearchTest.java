/*
 * Checks that a query typed from the main menu is sent as a search address with the phone's cell
 * data, and that the program then asks to exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

public class MainMenuSearchTest {
    @Test
    public void findSendsTheTypedQueryWithTheCellAndEndsTheProgram() throws Exception {
        System.setProperty("phone.cid", "12345");
        System.setProperty("phone.lac", "678");
        System.setProperty("phone.mnc", "2");
        System.setProperty("phone.mcc", "250");
        Emulator.startOnTheMap();
        Emulator.go(3);
        Emulator.type("кофе Arbat");
        assertEquals(65563, Emulator.softKey(true));
        Emulator.press(Emulator.SOFT1);
        // The query is percent-encoded as UTF-8, and the four properties come back as operatorid
        // (mnc), cellid (cid), countrycode (mcc) and lac.
        assertEquals("http://m.mobix.example/search?app=ymetro&query=%D0%BA%D0%BE%D1%84%D0%B5%20Arbat"
                + "&operatorid=2&cellid=12345&countrycode=250&lac=678", Emulator.openedUrl());
        Emulator.await(20);
        assertTrue(App.exitRequested);
    }
}
