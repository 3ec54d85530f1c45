package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Read-only text page. The wrap width depends on whether the panel shows a scrollbar.
 */
public class TextScreen extends BaseScreen
{
    private String text;
    private int leftCommandId;
    private boolean longText;
    private int rightCommandId;
    private int okCommandId;

    public TextScreen(final String header, final String text, final int x, final int y, final int width, final int height, final int return_state) {
        this(header, text, x, y, width, height, return_state, return_state, 65535, 65538);
    }

    public TextScreen(final String header, final String text, final int x, final int y, final int width, final int height, final int next_state, final int return_state, final int left_command_id, final int ok_command_id) {
        super(x, y, width, height, return_state);
        this.leftCommandId = left_command_id;
        this.okCommandId = ok_command_id;
        // Any command other than ok goes to this state.
        this.rightCommandId = next_state;
        this.header = header;
        this.scrollable = false;
        this.active = true;
        this.text = text;
        // First guess: text over 50 characters is assumed to need a scrollbar. paint corrects the
        // guess.
        this.longText = (text.length() > 50);
        this.layoutText(this.longText);
    }

    public void buildScreen() {
        MetroCanvas.setKeyCodes(this.leftCommandId, this.okCommandId);
    }

    public void handleCommand(final int command) {
        if (command == this.okCommandId) {
            MetroCanvas.setState(this.returnState);
        }
        else {
            MetroCanvas.setState(this.rightCommandId);
        }
    }

    public void handleKey() {
        if (MetroCanvas.getActiveKey() == 48) {
            MetroCanvas.setState(19);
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

    private void layoutText(final boolean use_expanded_text) {
        Vector text_vec = null;
        try {
            // A 5 px margin, plus the scrollbar width when the text is long.
            final int scrollbar_width = use_expanded_text ? (ListPanel.getScrollbarWidth() + 5) : 5;
            text_vec = BrowserUtil.wrapText(this.text, this.getWidth2() - scrollbar_width);
        }
        catch (Exception ignored) {
        }
        this.panel = new ListPanel(this.x, this.y, this.width, this.height, false);
        Image last_image = null;
        int image_index = 0;
        if (text_vec != null) {
            for (int i = 0; i < text_vec.size(); ++i) {
                final Vector line = (Vector) text_vec.elementAt(i);
                Image image;
                // Consecutive lines starting with the same image count up from 0. For example,
                // lines starting A, A, A, B get 0, 1, 2, 0.
                if (line != null && line.size() > 0) {
                    image = ((TextToken) line.firstElement()).image;
                    if (image != last_image) {
                        last_image = image;
                        image_index = 0;
                    }
                    else {
                        ++image_index;
                    }
                }
                else {
                    image = null;
                    image_index = 0;
                    last_image = image;
                }
                final ActionItem action_item = new ActionItem((Vector)line);
                if (image != null) {
                    action_item.imageIndex = image_index;
                }
                this.panel.add(action_item);
            }
        }
        this.panel.layout();
        this.panel.enabled = false;
        this.panel.setFocused(true);
    }
}
