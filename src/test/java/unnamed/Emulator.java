package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import ru.yandex.metro.App;

/**
 * Starts the program once in MicroEmulator's headless host, with its records in memory, and
 * drives it as a user would: key presses, then waiting for the screen they lead to.
 */
final class Emulator {
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    private static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";
    private static final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<String>();
    private static MetroCanvas canvas;

    /**
     * Starts the program; extraArgs go to MicroEmulator before the MIDlet class, e.g.
     * "--resizableDevice", "240", "320" for a larger screen.
     */
    static synchronized MetroCanvas start(String... extraArgs) throws Exception {
        if (canvas == null) {
            // The headless host answers MIDlet.platformRequest with this info message.
            org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
                public void showMessage(int level, String title, String text, Throwable e) {
                    if (text != null && text.startsWith(URL_MESSAGE)) {
                        urls.add(text.substring(URL_MESSAGE.length()));
                    }
                }
            });
            java.util.List<String> args = new java.util.ArrayList<String>();
            java.util.Collections.addAll(args, "--rms", "memory", "--appclassloader", "system");
            java.util.Collections.addAll(args, extraArgs);
            java.util.Collections.addAll(args, "ru.yandex.metro.App", "--propertiesjad", "metro.jad");
            org.microemu.app.Headless.main(args.toArray(new String[0]));
            long end = System.currentTimeMillis() + 20000;
            while ((App.instance == null || Display.getDisplay(App.instance).getCurrent() == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = (MetroCanvas) Display.getDisplay(App.instance).getCurrent();
        }
        return canvas;
    }

    /** Starts the program and chooses the first city in the list, which opens its map. */
    static void startOnTheMap() throws Exception {
        start();
        await(9);
        press(SELECT);
        await(4);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the program has entered state, failing after a while. */
    static void await(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (MetroCanvas.getState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + MetroCanvas.getState() + ", expected " + state);
            }
            Thread.sleep(50);
        }
        Thread.sleep(250);
    }

    /** Opens state afresh as the program does (by way of the help page if it is open), and waits. */
    static void go(int state) throws Exception {
        if (MetroCanvas.getState() == state) {
            MetroCanvas.setState(1);
            await(1);
        }
        MetroCanvas.setState(state);
        await(state);
    }

    static CityDetail station(String name) {
        for (int i = 0; i < CityData.records.size(); i++) {
            CityDetail s = (CityDetail) CityData.records.elementAt(i);
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new AssertionError(name);
    }

    /** Opens the scrolling map centred on a station, as a station search does. */
    static void centreOn(String name) throws Exception {
        CityDetail s = station(name);
        go(1);
        Cleaner.requestMode(true, false);
        CityData.savedCenterX = s.centerX;
        CityData.savedCenterY = s.centerY;
        go(4);
    }

    /** The next URL the program asked the device to open, failing after a while. */
    static String openedUrl() throws Exception {
        String url = urls.poll(5, TimeUnit.SECONDS);
        if (url == null) {
            throw new AssertionError("no URL was opened");
        }
        return url;
    }

    static BaseScreen screen() throws Exception {
        return (BaseScreen) get(MetroCanvas.class, null, "currentScreen");
    }

    static Object get(Class type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The soft-key action now on a side: 65536 or 65560 when it holds several. */
    static int softKey(boolean left) throws Exception {
        java.lang.reflect.Method m = MetroCanvas.class.getDeclaredMethod("getSoftKeyAction", boolean.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, Boolean.valueOf(left))).intValue();
    }
}
