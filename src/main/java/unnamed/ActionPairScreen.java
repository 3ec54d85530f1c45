package unnamed;

/**
 * A text screen with two commands, each of which switches to its own state.
 */
public final class ActionPairScreen extends TextScreen {

    /** State opened by command 65546. */
    private int leftKey;

    /** State opened by command 65547. */
    private int rightKey;

    public ActionPairScreen(String title, String text, int leftKeyCode, int rightKeyCode, int leftKey, int rightKey) {
        super(title, text, 0, 0, leftKeyCode, rightKeyCode, 0);
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    public final void buildScreen() {
        // Registers the two commands this screen answers in handleCommand.
        MetroCanvas.setKeyCodes(65546, 65547);
    }

    public final void handleCommand(int key) {
        switch (key) {
            case 65546: MetroCanvas.setState(leftKey); return;
            case 65547: MetroCanvas.setState(rightKey); break;
        }
    }

    public final void handleKey() {
        int key = MetroCanvas.getActiveKey();
        // Right, or its alternate code, acts as command 65547 and left as 65546; the base poll
        // still runs afterwards.
        if (key == KeyCodes.right || key == KeyCodes.rightAlt) {
            handleCommand(65547);
        } else if (key == KeyCodes.left) {
            handleCommand(65546);
        }
        super.handleKey();
    }
}
