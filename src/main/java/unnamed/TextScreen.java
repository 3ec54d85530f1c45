/*
 * Shows wrapped text in a list. The text is wrapped either narrower, leaving room for a scrollbar,
 * or at full width. The constructor guesses which from the text length, and paint corrects the
 * guess when the row count disagrees. A command whose id equals okCommandId goes to returnState;
 * any other goes to nextState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen extends BaseScreen
{
    private String text;
    private int leftCommandId;
    /**
     * Whether the current wrap leaves room for the scrollbar. It starts true for text over 50
     * characters.
     */
    private boolean longText;
    private int nextState;
    private int okCommandId;

    public TextScreen(final String header, final String text, final int x, final int y, final int width, final int height, final int returnState) {
        // nextState is set to returnState, so every command leads to the same state.
        this(header, text, x, y, width, height, returnState, returnState, 65535, 65538);
    }

    public TextScreen(final String header, final String text, final int x, final int y, final int width, final int height, final int nextState, final int returnState, final int leftCommandId, final int okCommandId) {
        super(x, y, width, height, returnState);
        this.leftCommandId = leftCommandId;
        this.okCommandId = okCommandId;
        this.nextState = nextState;
        this.header = header;
        this.scrollable = false;
        this.active = true;
        this.text = text;
        this.longText = (text.length() > 50);
        this.layoutText(this.longText);
    }

    public void buildScreen() {
        MetroCanvas.setKeyActions(this.leftCommandId, this.okCommandId);
    }

    public void handleCommand(final int command) {
        if (command == this.okCommandId) {
            MetroCanvas.setState(this.returnState);
        }
        else {
            MetroCanvas.setState(this.nextState);
        }
    }

    public void handleKey() {
        if (MetroCanvas.getActiveKey() == 48) {
            MetroCanvas.setState(MetroCanvas.STATE_EXIT_CHECK);
        }
        this.panel.tick();
    }

    public void paint(final Graphics g) {
        super.paint(g);
        // Re-wrap when the scrollbar appears or disappears
        if (this.panel.children.size() > this.panel.visibleCount != this.longText) {
            this.longText = !this.longText;
            this.layoutText(this.longText);
            this.scrollPos = 0;
            this.scrollMax = 0;
            super.paint(g);
        }
    }

    private void layoutText(final boolean withScrollbar) {
        Vector lines = null;
        try {
            // The margin is 5 at full width, plus the scrollbar width when room is reserved.
            final int margin = withScrollbar ? (ListPanel.getScrollbarWidth() + 5) : 5;
            lines = BrowserUtil.wrapText(this.text, this.getWidth() - margin);
        }
        catch (Exception ignored) {
        }
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        // imageIndex counts consecutive lines whose first token has the same image. Three such
        // lines get 0, 1 and 2, and a new image restarts at 0. A null or empty line resets the
        // count, and only lines with an image store it.
        Image lastImage = null;
        int imageIndex = 0;
        // If wrapping threw, lines stays null and the panel is laid out empty.
        if (lines != null) {
            for (int i = 0; i < lines.size(); ++i) {
                final Vector line = (Vector) lines.elementAt(i);
                Image image;
                if (line != null && line.size() > 0) {
                    image = ((TextToken) line.firstElement()).image;
                    if (image != lastImage) {
                        lastImage = image;
                        imageIndex = 0;
                    }
                    else {
                        ++imageIndex;
                    }
                }
                else {
                    image = null;
                    imageIndex = 0;
                    lastImage = image;
                }
                final ActionItem item = new ActionItem(line);
                if (image != null) {
                    item.imageIndex = imageIndex;
                }
                this.panel.add(item);
            }
        }
        this.panel.layout();
        this.panel.enabled = false;
        this.panel.setFocused(true);
    }
}
