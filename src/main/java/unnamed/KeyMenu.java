/*
 * Keeps a cursor on one of a soft key's bindings, moves it by keys 1 and 6 each frame in update,
 * and paints the visible bindings as a list that ends at the soft-key bar on its key's side.
 * getSelectedAction gives the chosen binding's action, or 65535 when none can be chosen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The pop-up list of a soft key with several bindings, drawn above that key. Hidden bindings are
 * left out and disabled ones can not be chosen.
 */
public final class KeyMenu {
    private final KeyBinding[] items;
    private final boolean left;
    private int selected = -1;

    public KeyMenu(KeyBinding[] items, boolean left) {
        this.items = items;
        this.left = left;
        // From -1 this lands on the first choosable binding; when none is both visible and
        // enabled, selected stays -1.
        step(1);
    }

    /** Moves to the next choosable binding in direction dir, wrapping at the ends. */
    private void step(int dir) {
        for (int i = 1; i <= items.length; i++) {
            // Adding twice the length keeps the sum non-negative, so with 3 bindings, going back
            // from 0 gives (0 - 1 + 6) % 3 = 2, the last one.
            int k = ((selected < 0 ? -1 : selected) + dir * i + items.length * 2) % items.length;
            if (items[k].visible && items[k].enabled) {
                selected = k;
                return;
            }
        }
    }

    public void update() {
        int key = MetroCanvas.getActiveKey();
        if (key == 1) {
            step(-1);
        } else if (key == 6) {
            step(1);
        }
    }

    public int getSelectedAction() {
        return selected < 0 ? 65535 : items[selected].action;
    }

    public void paint(Graphics g) {
        int rowH = BitmapFont.lineHeight() + 4;
        int w = 0;
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].visible) {
                w = Math.max(w, BitmapFont.measureWidth(items[i].getLabel()) + 12);
                n++;
            }
        }
        w = Math.min(w, MetroCanvas.screenWidth);
        int x = left ? 0 : MetroCanvas.screenWidth - w;
        int y = MetroCanvas.panelY - n * rowH - 2;
        g.setColor(0x4F657D);
        g.fillRect(x, y, w, n * rowH + 2);
        for (int i = 0; i < items.length; i++) {
            if (!items[i].visible) {
                continue;
            }
            // The one-pixel gap above each row leaves a dark separator; n rows of rowH leave a
            // one-pixel edge at the bottom.
            y++;
            g.setColor(i == selected ? 0x2D9538 : 0xFFFFFF);
            g.fillRect(x + 1, y, w - 2, rowH - 1);
            BitmapFont.drawString(g, items[i].getLabel(), x + 6, y + 2,
                    i == selected ? 0xFFFFFF : items[i].enabled ? 0x000000 : 0xA0A0A0);
            y += rowH - 1;
        }
    }
}
