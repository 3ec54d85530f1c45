/*
 * Paints a selectable row with a short coloured bar on the left and a label beside it; the bar
 * colour is looked up from lineId. Focus gives the select and back bindings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelItem extends Component {

    public int lineId;
    private String label;

    public LevelItem(String label, int lineId) {
        super(KeyBinding.keysFor(65543),
                KeyBinding.keysFor(65538));
        this.label = label;
        this.lineId = lineId;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int y = this.y;
        int x = this.x;

        // With width 130 the bar is 10 pixels wide and the label starts 19 pixels in; widths of
        // 135 or more use a 13-pixel gap.
        int w = getWidth() / 13;
        int barTop = (height - 5) / 2;
        g.setColor(ImageCache.getColor(lineId + KeyCodes.levelColorBase));
        g.fillRect(this.x, y + barTop, w, 5);
        x += (w + (getWidth() < 135 ? 9 : 13));
        w = width - x;
        paintText(g, label, x, y, w,
                height, frame);
        paintBorder(g);
    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);
    }
}
