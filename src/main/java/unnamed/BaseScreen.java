package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of MetroCanvas: a header (a title or a component) above a panel that reaches down to
 * the soft-key bar. Screens build themselves in buildScreen, answer soft-key actions in
 * handleCommand and read keys every frame in handleKey.
 */
public class BaseScreen extends Component {
    /** A String title, a Component, or null. */
    protected Object header;
    protected ListPanel panel;
    /** The state that back returns to. */
    protected int returnState;
    protected boolean showTitle;
    protected boolean scrollable;
    protected boolean active;
    protected boolean cyclic;
    protected int scrollPos;
    protected int scrollMax;
    private Component headerItem;
    private Object placedHeader;
    private ListPanel placedPanel;

    protected BaseScreen() {
    }

    public BaseScreen(int x, int y, int width, int height, int returnState) {
        super(x, y, width, height, null, null);
        this.returnState = returnState;
    }

    public void buildScreen() {
    }

    public void handleCommand(int command) {
    }

    public void handleKey() {
    }

    public final void init() {
        buildScreen();
        place();
    }

    public final void update() {
        handleKey();
    }

    public final void handleAction(int action) {
        handleCommand(action);
    }

    /** Puts the header at the top and the panel below it, again whenever either was replaced. */
    private void place() {
        if (header != placedHeader) {
            placedHeader = header;
            headerItem = null;
            if (header instanceof Component) {
                headerItem = (Component) header;
            } else if (header instanceof String) {
                ActionItem title = new ActionItem((String) header);
                title.setHeader(true);
                title.enableSolidBackground();
                title.setBordered(false);
                headerItem = title;
            }
            if (headerItem != null) {
                headerItem.setX(x);
                headerItem.setY(y);
                headerItem.setWidth(width);
                if (headerItem instanceof ListPanel) {
                    ((ListPanel) headerItem).layout();
                }
            }
            placedPanel = null;
        }
        if (panel != null && panel != placedPanel) {
            placedPanel = panel;
            if (headerItem != null) {
                int top = y + headerItem.getHeight();
                panel.setY(top);
                panel.setHeight(Math.min(panel.getHeight(), y + height - top));
                panel.layout();
            }
        }
    }

    public void paint(Graphics g) {
        place();
        g.setClip(0, 0, MetroCanvas.screenWidth, MetroCanvas.panelY);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, MetroCanvas.screenWidth, MetroCanvas.panelY);
        if (headerItem != null) {
            g.setClip(x, y, width, headerItem.getHeight());
            headerItem.paint(g);
            g.setColor(0x2D9538);
            g.drawLine(x, y + headerItem.getHeight() - 1, x + width, y + headerItem.getHeight() - 1);
        }
        if (panel != null) {
            panel.paint(g);
        }
    }
}
