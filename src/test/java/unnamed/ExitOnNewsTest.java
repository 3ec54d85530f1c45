package unnamed;

import org.junit.Test;

/** Following the news link ends the program, so it has a class (and a JVM) of its own. */
public class ExitOnNewsTest {
    @Test
    public void theNewsLinkOpensItsPageAndEndsTheProgram() throws Exception {
        // No to the new version shows the news; its left key follows the link.
        ExitOnUpdateTest.checkThenLeave("http://m.metro.example/metro/news.xhtml", Emulator.SOFT2, Emulator.SOFT1);
    }
}
