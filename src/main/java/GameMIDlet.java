import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: loads the save, puts GameCore on the display with the main menu and runs
 * its loop while the MIDlet is active.
 */
public final class GameMIDlet extends MIDlet {
    /**
     * Loading progress, 0..100, drawn by the loading screen.
     */
    public static int loadProgress = 0;

    private static GameMIDlet midlet;
    private GameCore core;

    protected void startApp() {
        if (this.core == null) {
            GameMIDlet.midlet = this;
            SaveData.load();
            this.core = new GameCore();
            Display.getDisplay(this).setCurrent(this.core);
            GameCore.changeScreen(2);
        }
        this.core.start();
    }

    protected void pauseApp() {
        this.core.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.core.stop();
        if (GameCore.music != null) {
            GameCore.music.stop();
            GameCore.music = null;
        }
    }

    /**
     * Ends the program, as the main menu asks.
     */
    public static void quit() {
        GameMIDlet.midlet.destroyApp(true);
        GameMIDlet.midlet.notifyDestroyed();
    }
}
