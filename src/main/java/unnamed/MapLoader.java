package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ru.yandex.metro.App;

/**
 * The screen of states 26 and 29: it connects to the server, shows that it waits and moves on.
 * It either checks for updates (update.txt: lines key=value with version, news_id, news and url;
 * then the city list) or downloads one city's pack.
 */
public final class MapLoader extends BaseScreen implements Runnable {
    private static final String SERVER = "http://m.metro.example/metro/";
    /** The city to download, or -1 to check for updates. */
    private static int city = -1;
    private static Option info = new Option();
    private volatile int nextState = -1;
    private volatile boolean cancelled;

    public MapLoader(int width, int height, int returnState) {
        super(0, 0, width, height, returnState);
    }

    /** Asks to connect, then downloads the city. */
    public static void load(int c) {
        city = c;
        MetroCanvas.setState(MetroCanvas.STATE_MAP_DOWNLOAD_CHECK);
    }

    /** Downloads the city at once. */
    public static void loadCity(int c) {
        city = c;
        MetroCanvas.setState(MetroCanvas.STATE_MAP_LOADER);
    }

    /** Asks to connect, then checks for updates. */
    public static void start() {
        city = -1;
        MetroCanvas.setState(MetroCanvas.STATE_DOWNLOAD_UPDATE);
    }

    /** What the last check found. */
    public static Option getUpdateInfo() {
        return info;
    }

    public final void buildScreen() {
        header = city < 0 ? "Обновления" : "Загрузка";
        MetroCanvas.setKeyActions(65535, 65562);
        // An empty list shows the wait notice.
        panel = new ListPanel(x, y, width, height, false);
        new Thread(this).start();
    }

    public final void handleCommand(int command) {
        if (command == 65562) {
            cancelled = true;
            MetroCanvas.setState(returnState);
        }
    }

    public final void handleKey() {
        if (nextState >= 0 && !cancelled) {
            MetroCanvas.setState(nextState);
            // Asked once: the state may go on elsewhere while this screen stays current.
            nextState = -1;
        }
    }

    public final void run() {
        try {
            if (city < 0) {
                Option found = parseInfo(new String(fetch(SERVER + "update.txt?ver=" + App.version), "UTF-8"));
                found.dirty = CityData.updateVersions(fetch(SERVER + "1"));
                UpdateCheckScreen.lastCheck = System.currentTimeMillis();
                // Saved before the news is published, so it does not count as shown yet.
                BrowserUtil.save(true);
                info = found;
                nextState = number(found.version) > number(App.version) ? MetroCanvas.STATE_OFFER_APP_UPDATE : MetroCanvas.STATE_UP_TO_DATE;
            } else {
                byte[] pack = fetch(SERVER + "d" + city);
                if (cancelled) {
                    return;
                }
                RecordStore.writeRecord("pak:" + city, pack);
                CityData.setBit(city, true);
                CityData.resetTo(city);
                LineChoiceScreen.selectedIndex = 0;
                BrowserUtil.setCityChanged(true);
                nextState = MetroCanvas.chooseMapDetail();
            }
        } catch (Throwable e) {
            if (city < 0) {
                // What an earlier check found is not this check's news or city list.
                info = new Option();
            }
            nextState = city < 0 ? 59 : returnState;
        }
    }

    /** The digits of a version as a number: "2.04" gives 204; -1 when there are none. */
    static int number(String version) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; version != null && i < version.length(); i++) {
            if (Character.isDigit(version.charAt(i))) {
                digits.append(version.charAt(i));
            }
        }
        return digits.length() == 0 ? -1 : Integer.parseInt(digits.toString());
    }

    static Option parseInfo(String text) {
        Option found = new Option();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("version")) {
                found.version = value;
            } else if (key.equals("news_id")) {
                found.id = Integer.parseInt(value);
            } else if (key.equals("news")) {
                found.news = value;
            } else if (key.equals("url")) {
                found.url = value;
            }
        }
        return found;
    }

    private byte[] fetch(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0 && !cancelled) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            c.close();
        }
    }
}
