package unnamed;

/**
 * A text screen with two commands, each of which switches to its own state.
 */
public final class ActionPairScreen extends TextScreen {

    /** State opened by command 65546. */
    private int leftState;

    /** State opened by command 65547. */
    private int rightState;

    public ActionPairScreen(String title, String text, int width, int height, int leftState, int rightState) {
        super(title, text, 0, 0, width, height, 0);
        this.leftState = leftState;
        this.rightState = rightState;
    }

    public final void buildScreen() {
        // Registers the two commands this screen answers in handleCommand.
        MetroCanvas.setKeyActions(65546, 65547);
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 65546: MetroCanvas.setState(leftState); return;
            case 65547: MetroCanvas.setState(rightState); break;
        }
    }

    public final void handleKey() {
        int key = MetroCanvas.getActiveKey();
        // Right, or its alternate code, acts as command 65547 and left as 65546; super.handleKey()
        // still runs afterwards.
        if (key == KeyCodes.right || key == KeyCodes.rightAlt) {
            handleCommand(65547);
        } else if (key == KeyCodes.left) {
            handleCommand(65546);
        }
        super.handleKey();
    }
}
