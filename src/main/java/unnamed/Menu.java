package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-line text field with a label. Letters arrive as typed; digits type the letters of their
 * key, cycling like a phone keypad, or with smart input spell the station name whose keys they are.
 * 65544 deletes left of the caret, left and right move it, and '#' switches Russian and Latin
 * letters unless the input mode is locked. While it holds text its right soft key deletes.
 */
public final class Menu extends Component {
    private String text;
    private final String label;
    private int caret;
    private boolean editable = true;
    private boolean latin;
    private boolean modeLocked;
    private final KeyBinding[] defaultRightKeys;
    /** The digit being cycled, or -1. */
    private int tapKey = -1;
    private int tapIndex;
    private long tapTime;

    public Menu(String text, String label, int left, int right) {
        super(KeyBinding.keysFor(left), KeyBinding.keysFor(right));
        this.text = text;
        this.label = label;
        defaultRightKeys = rightKeys;
        caret = text.length();
        updateKeys();
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value == null ? "" : value;
        prepare();
        updateKeys();
    }

    public boolean isBlank() {
        return text.trim().length() == 0;
    }

    public int getCaret() {
        return caret;
    }

    /** A caret outside the text goes to its end. */
    public void setCaret(int pos) {
        caret = pos < 0 || pos > text.length() ? text.length() : pos;
    }

    /** Caret to the end, nothing being cycled. */
    public void prepare() {
        finish();
        caret = text.length();
    }

    /** Ends the cycling of the last typed digit, keeping its letter. */
    public void finish() {
        tapKey = -1;
    }

    /** Restarts the caret's blink, so it shows at once. */
    public void show() {
        frame = 0;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setEditable(boolean value) {
        editable = value;
        updateKeys();
    }

    public void setAltInput() {
        latin = true;
    }

    public void lockInputMode() {
        modeLocked = true;
    }

    /** Sets the left soft key, showing it at once when it changed. */
    public void setBinding(KeyBinding[] keys) {
        int was = leftKeys == null || leftKeys.length == 0 ? 65535 : leftKeys[0].action;
        setLeftKeys(keys);
        if (was != (keys == null ? 65535 : keys[0].action)) {
            pushKeys();
        }
    }

    private void updateKeys() {
        boolean delete = editable && text.length() > 0;
        if (delete == (rightKeys == defaultRightKeys)) {
            rightKeys = delete ? KeyBinding.keysFor(65544) : defaultRightKeys;
            pushKeys();
        }
    }

    private void pushKeys() {
        if (focused) {
            MetroCanvas.setKeys(leftKeys, rightKeys);
        }
    }

    public void onKey(int key) {
        feedKey(key);
    }

    public void tick() {
        super.tick();
        if (!focused || !editable) {
            return;
        }
        int key = MetroCanvas.getActiveKey();
        if (key == 2 && caret > 0) {
            finish();
            caret--;
        } else if (key == 5 && caret < text.length()) {
            finish();
            caret++;
        } else if (key == '#' && !modeLocked) {
            finish();
            latin = !latin;
        } else {
            feedKey(key);
        }
    }

    /** Applies one key: 65544 deletes, digits and letters type. Other keys are ignored. */
    public void feedKey(int key) {
        if (!editable) {
            return;
        }
        if (key == 65544) {
            finish();
            if (caret > 0) {
                text = text.substring(0, caret - 1) + text.substring(caret);
                caret--;
            }
        } else if (key >= '0' && key <= '9') {
            typeDigit(key - '0');
        } else if (key == ' ' || key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z'
                || key >= 0x410 && key <= 0x44f) {
            finish();
            insert((char) key);
        } else {
            return;
        }
        updateKeys();
    }

    private void typeDigit(int digit) {
        String letters = (latin ? TextEncoder.LATIN : TextEncoder.CYRILLIC)[digit];
        long now = System.currentTimeMillis();
        if (BrowserUtil.smartInput) {
            finish();
            if (!spell(digit)) {
                insert(letters.charAt(0));
            }
        } else if (tapKey == digit && now - tapTime < 1000 && caret > 0) {
            tapIndex = (tapIndex + 1) % letters.length();
            text = text.substring(0, caret - 1) + letters.charAt(tapIndex) + text.substring(caret);
        } else {
            finish();
            insert(letters.charAt(0));
            tapKey = digit;
            tapIndex = 0;
        }
        tapTime = now;
    }

    /**
     * Smart input: a station name spelt by the keys of the text before the caret and then digit
     * replaces that text by its own spelling, one letter longer. False when no name fits.
     */
    private boolean spell(int digit) {
        byte[] typed = TextEncoder.encode(text.substring(0, caret), latin);
        byte[][] codes = CityData.nameBytes;
        for (int i = 0; codes != null && i < codes.length; i++) {
            boolean fits = codes[i].length > caret && codes[i][caret] == digit;
            for (int j = 0; fits && j < caret; j++) {
                fits = codes[i][j] == typed[j];
            }
            if (fits) {
                text = CityData.getName(i).substring(0, caret + 1) + text.substring(caret);
                caret++;
                return true;
            }
        }
        return false;
    }

    private void insert(char c) {
        text = text.substring(0, caret) + c + text.substring(caret);
        caret++;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        super.paint(g);
        int ty = y + ((getHeight() - BitmapFont.lineHeight()) >> 1);
        int bx = x + 3;
        if (label != null) {
            BitmapFont.drawString(g, label, bx, ty, focused ? 0xFFFFFF : 0x000000, (byte) 1);
            bx += BitmapFont.measureWidth(label, (byte) 1) + 4;
        }
        int bw = x + getWidth() - 3 - bx;
        g.setColor(editable ? 0xFFFFFF : 0xEEF7EE);
        g.fillRect(bx, y + 2, bw, getHeight() - 4);
        g.setColor(0x4F657D);
        g.drawRect(bx, y + 2, bw - 1, getHeight() - 5);
        int caretX = BitmapFont.measureWidth(text.substring(0, caret));
        int shift = Math.max(0, caretX - (bw - 6));
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(bx + 1, y + 2, bw - 2, getHeight() - 4);
        BitmapFont.drawString(g, text, bx + 2 - shift, ty, 0x000000);
        if (focused && editable && (frame / 5) % 2 == 0) {
            g.setColor(0x000000);
            g.drawLine(bx + 2 - shift + caretX, y + 4, bx + 2 - shift + caretX, y + getHeight() - 5);
        }
        g.setClip(cx, cy, cw, ch);
        paintBorder(g);
    }
}
