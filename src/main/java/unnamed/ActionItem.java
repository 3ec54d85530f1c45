package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row: plain text, markup (style 2) or one line of wrapped markup tokens, with the soft
 * keys it offers while focused and an optional value shown at its right.
 */
public class ActionItem extends Component {
    public int key;
    public String text;
    public boolean hasIcon;
    /** Which row-high slice of a tall image this line shows. */
    public int imageIndex;
    private Vector tokens;
    private boolean markup;
    private String value;

    public ActionItem(String text) {
        this(text, 65535, 65535, 0);
    }

    public ActionItem(String text, int style) {
        this(text, 65535, 65535, style);
    }

    public ActionItem(String text, int left, int right) {
        this(text, left, right, 0);
    }

    public ActionItem(String text, int left, int right, int style) {
        this(text, KeyBinding.keysFor(left), KeyBinding.keysFor(right), style == 2);
    }

    /** Left offers each action of left, for a side with several choices. */
    public ActionItem(String text, int[] left, int right) {
        this(text, bindings(left), KeyBinding.keysFor(right), false);
    }

    public ActionItem(Vector line) {
        this(null, 65535, 65535, 0);
        tokens = line;
    }

    private ActionItem(String text, KeyBinding[] left, KeyBinding[] right, boolean markup) {
        super(left, right);
        this.text = text;
        this.markup = markup;
        // Sized to its text until a list lays it out; Cleaner sizes its time bubble by it.
        if (text != null && !markup) {
            width = BitmapFont.measureWidth(text) + 8;
        }
    }

    private static KeyBinding[] bindings(int[] actions) {
        KeyBinding[] keys = new KeyBinding[actions.length];
        for (int i = 0; i < actions.length; i++) {
            keys[i] = new KeyBinding(actions[i]);
        }
        return keys;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /** A heading: its text is drawn bold. */
    public final void setHeader(boolean header) {
        setBold(header);
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        super.paint(g);
        if (hasIcon) {
            // An icon button draws its own icon and text over this background.
            return;
        }
        int tx = x + 3 + paintMarks(g);
        int w = getWidth() - (tx - x) - 3;
        if (markup && tokens == null) {
            Vector lines = BrowserUtil.wrapText(text, 10000);
            tokens = lines.isEmpty() ? new Vector() : (Vector) lines.elementAt(0);
        }
        if (tokens != null) {
            paintTokens(g, tx);
        } else {
            if (value != null) {
                int vw = BitmapFont.measureWidth(value);
                BitmapFont.drawString(g, value, x + getWidth() - vw - 5,
                        y + ((getHeight() - BitmapFont.lineHeight()) >> 1),
                        focused ? 0xFFFFFF : 0x2D9538);
                w -= vw + 8;
            }
            paintText(g, text, tx, y, w, getHeight(), frame);
        }
        paintBorder(g);
    }

    /** Draws what stands left of the text and returns its width. */
    protected int paintMarks(Graphics g) {
        return 0;
    }

    private void paintTokens(Graphics g, int tx) {
        int ty = y + ((getHeight() - BitmapFont.lineHeight()) >> 1);
        for (int i = 0; i < tokens.size(); i++) {
            TextToken t = (TextToken) tokens.elementAt(i);
            Image img = t.image;
            if (img != null) {
                g.drawImage(img, tx + t.x, y - imageIndex * getHeight(), Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int color = focused && t.color == 0 ? 0xFFFFFF : t.color;
            byte font = t.bold ? (byte) 1 : (byte) 0;
            BitmapFont.drawString(g, t.text, tx + t.x, ty, color, font);
            if (t.underline) {
                g.setColor(color);
                int lineY = ty + BitmapFont.lineHeight() - 1;
                g.drawLine(tx + t.x, lineY, tx + t.x + BitmapFont.measureWidth(t.text, font) - 1, lineY);
            }
        }
    }
}
