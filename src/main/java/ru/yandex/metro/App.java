package ru.yandex.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MetroCanvas;

/**
 * The MIDlet: shows MetroCanvas and drives its frames until the program asks to end.
 */
public final class App extends MIDlet implements Runnable {
    public static App instance;
    public static String version;
    /** Set by state 20; the frame loop then ends the program. */
    public static volatile boolean exitRequested;
    /** Set once the frame loop has stopped, so background threads end too. */
    public static volatile boolean exiting;
    /** The saved city can not be opened, so the city list is shown first. */
    public static boolean forceCityChoice;
    /** The update reminder period has passed since the last check. */
    public static boolean updateDue;
    /** Woken by BrowserUtil.notifyChanged so a finished task shows at once. */
    public static final Object frameLock = new Object();

    private MetroCanvas canvas;

    public App() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MetroCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exiting = true;
    }

    public void run() {
        while (!exitRequested) {
            canvas.processFrame();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                synchronized (frameLock) {
                    frameLock.wait(40);
                }
            } catch (InterruptedException e) {
            }
        }
        exiting = true;
        notifyDestroyed();
    }
}
