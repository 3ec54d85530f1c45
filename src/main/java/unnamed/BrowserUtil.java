package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * The saved settings, and text helpers: plural forms, case folding, clipping, URL encoding and
 * the wrapping of markup text.
 */
public final class BrowserUtil {
    /** Partner id from /clid.txt, added to web links; -1 when there is none. */
    public static int clientId = -1;
    public static boolean smartInput = true;

    private static final String[][] FORMS = {
        {"минута", "минуты", "минут"},
        {"пересадка", "пересадки", "пересадок"},
        {"станция", "станции", "станций"},
    };
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Reminder periods in days: weekly, monthly, quarterly. */
    private static final int[] PERIOD_DAYS = {7, 30, 91};

    /** Reads the saved settings, selects the saved city and decides whether the reminder is due. */
    public static void init() {
        int city = -1;
        byte[] data = RecordStore.loadBytes("rms:2");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                city = in.readInt();
                RouteFinder.getInstance().setDefaultMaxRoutes(in.readInt());
                smartInput = in.readBoolean();
                UpdateCheckScreen.setPeriod(in.readInt());
                UpdateCheckScreen.lastCheck = in.readLong();
                CityData.setBits(in.readLong());
                RecordStore.setLastNewsId(in.readInt());
                ProgressTracker.setMode(in.readInt());
            } catch (IOException e) {
            }
        }
        CityData.select(city);
        App.forceCityChoice = city >= 0 && !CityData.isBitSet(city) && !CityData.isBelowThreshold(city);
        long now = System.currentTimeMillis();
        if (UpdateCheckScreen.lastCheck == 0) {
            UpdateCheckScreen.lastCheck = now;
        }
        App.updateDue = now - UpdateCheckScreen.lastCheck
                >= PERIOD_DAYS[UpdateCheckScreen.getPeriod()] * DAY;
    }

    /** Writes the settings; close also closes the record store. */
    public static void save(boolean close) {
        Option news = MapLoader.getUpdateInfo();
        if (news.hasUnseenNews()) {
            RecordStore.setLastNewsId(news.id);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(CityData.getCurrent());
            out.writeInt(RouteFinder.getInstance().getDefaultMaxRoutes());
            out.writeBoolean(smartInput);
            out.writeInt(UpdateCheckScreen.getPeriod());
            out.writeLong(UpdateCheckScreen.lastCheck);
            out.writeLong(CityData.getBits());
            out.writeInt(RecordStore.getLastNewsId());
            out.writeInt(ProgressTracker.getMode());
            RecordStore.writeRecord("2", buffer.toByteArray());
        } catch (Exception e) {
        }
        if (close) {
            RecordStore.closeStore(false);
        }
    }

    public static void setCityChanged(boolean changed) {
        if (changed) {
            save(true);
        }
    }

    /** Wakes the frame loop, so a result that arrived shows at once. */
    public static void notifyChanged(int what) {
        synchronized (App.frameLock) {
            App.frameLock.notifyAll();
        }
    }

    /** Task 0 starts the route search thread. */
    public static void startTask(int task) {
        if (task == 0) {
            RouteFinder.getInstance();
        }
    }

    public static void freeMemory() {
        ResourceLoader.clear();
        RecordStore.reset();
        System.gc();
    }

    /** The resource as trimmed UTF-8 text, or null when it is missing. */
    public static String readResource(String name) throws IOException {
        InputStream in = BrowserUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8").trim();
    }

    public static void openUrl(String url) {
        new PlatformUrlThread(url).start();
    }

    /** UTF-8 with every byte but letters, digits and -_.~ written as %XX. */
    public static String encodeQuery(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** The cell from the device's properties phone.cid, phone.lac, phone.mnc and phone.mcc. */
    public static CellInfo currentCell() {
        try {
            String cell = System.getProperty("phone.cid");
            if (cell == null) {
                return null;
            }
            CellInfo info = new CellInfo();
            info.cellId = Integer.parseInt(cell);
            info.lac = Integer.parseInt(System.getProperty("phone.lac"));
            info.operatorId = Integer.parseInt(System.getProperty("phone.mnc"));
            info.countryCode = Integer.parseInt(System.getProperty("phone.mcc"));
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text cut to fit width, ending in "..." when cut. */
    public static String clipString(String text, int width, byte font) {
        if (BitmapFont.measureWidth(text, font) <= width) {
            return text;
        }
        int n = text.length();
        while (n > 0 && BitmapFont.measureWidth(text.substring(0, n) + "...", font) > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    /** Lower case, with ё as е, so names compare whatever the case. */
    public static char foldChar(char c) {
        if (c >= 'А' && c <= 'Я') {
            return (char) (c + 32);
        }
        if (c == 'Ё' || c == 'ё') {
            return 'е';
        }
        return Character.toLowerCase(c);
    }

    /** Texts are written in Russian, the program's only language. */
    public static String localize(String text) {
        return text;
    }

    /** Kind 0 minutes, 1 transfers, 2 stations, in the form that goes with n. */
    public static String pluralize(int n, int kind) {
        int tens = n % 100;
        int ones = n % 10;
        int form = tens >= 11 && tens <= 14 ? 2 : ones == 1 ? 0 : ones >= 2 && ones <= 4 ? 1 : 2;
        return FORMS[kind][form];
    }

    /**
     * Lays markup out in lines no wider than width: a Vector of lines, each a Vector of
     * TextToken. Knows b, u, br, font color and img; an image stands on as many rows of cellSize
     * as it is high, each row a line of its own.
     */
    public static Vector wrapText(String markup, int width) {
        Vector lines = new Vector();
        Vector line = new Vector();
        Vector colors = new Vector();
        int bold = 0;
        int underline = 0;
        int x = 0;
        boolean space = false;
        // Where the word being placed starts in line.
        int word = 0;
        int i = 0;
        while (i < markup.length()) {
            char c = markup.charAt(i);
            if (c == '<') {
                int end = markup.indexOf('>', i);
                String tag = markup.substring(i + 1, end);
                i = end + 1;
                if (tag.equals("b")) {
                    bold++;
                } else if (tag.equals("/b")) {
                    bold--;
                } else if (tag.equals("u")) {
                    underline++;
                } else if (tag.equals("/u")) {
                    underline--;
                } else if (tag.startsWith("font")) {
                    colors.addElement(new Integer(Integer.parseInt(attribute(tag, "color").substring(1), 16)));
                } else if (tag.equals("/font")) {
                    colors.removeElementAt(colors.size() - 1);
                } else if (tag.startsWith("br")) {
                    lines.addElement(line);
                    line = new Vector();
                    x = 0;
                    space = false;
                } else if (tag.startsWith("img")) {
                    Image img;
                    try {
                        img = Image.createImage(attribute(tag, "src"));
                    } catch (IOException e) {
                        continue;
                    }
                    if (!line.isEmpty()) {
                        lines.addElement(line);
                    }
                    for (int row = 0; row * Component.cellSize < img.getHeight(); row++) {
                        TextToken t = new TextToken();
                        t.image = img;
                        t.x = "C".equals(attribute(tag, "align")) ? (width - img.getWidth()) / 2 : 0;
                        line = new Vector();
                        line.addElement(t);
                        lines.addElement(line);
                    }
                    line = new Vector();
                    x = 0;
                    space = false;
                }
            } else if (c == ' ') {
                space = true;
                i++;
            } else {
                int end = i;
                while (end < markup.length() && markup.charAt(end) != ' ' && markup.charAt(end) != '<') {
                    end++;
                }
                TextToken t = new TextToken();
                t.text = markup.substring(i, end);
                t.bold = bold > 0;
                t.underline = underline > 0;
                t.color = colors.isEmpty() ? 0 : ((Integer) colors.lastElement()).intValue();
                byte font = t.bold ? (byte) 1 : (byte) 0;
                int gap = space && !line.isEmpty() ? BitmapFont.measureWidth(" ", font) : 0;
                int w = BitmapFont.measureWidth(t.text, font);
                if (space || line.isEmpty()) {
                    word = line.size();
                }
                // Only a space starts a new line: the pieces of the word already placed go along.
                if (x + gap + w > width && word > 0) {
                    Vector next = new Vector();
                    int shift = word < line.size() ? ((TextToken) line.elementAt(word)).x : x;
                    while (line.size() > word) {
                        TextToken piece = (TextToken) line.elementAt(word);
                        line.removeElementAt(word);
                        piece.x -= shift;
                        next.addElement(piece);
                    }
                    lines.addElement(line);
                    line = next;
                    x -= shift;
                    gap = 0;
                    word = 0;
                }
                t.x = x + gap;
                x = t.x + w;
                line.addElement(t);
                space = false;
                i = end;
            }
        }
        if (!line.isEmpty()) {
            lines.addElement(line);
        }
        return lines;
    }

    /** The value of name="..." in a tag, or null. */
    private static String attribute(String tag, String name) {
        int at = tag.indexOf(name + "=\"");
        if (at < 0) {
            return null;
        }
        at += name.length() + 2;
        return tag.substring(at, tag.indexOf('"', at));
    }
}
