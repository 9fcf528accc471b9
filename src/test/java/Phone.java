import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless phone, pauses the MIDlet so that its loop
 * stands still, and lets a test press keys and run the frames itself.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    static GameMIDlet midlet;
    static GameCore core;

    static synchronized void start() throws InterruptedException {
        if (Phone.core == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
            Phone.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            Phone.midlet.pauseApp();
            // The display takes the canvas on its own thread.
            while (Display.getDisplay(Phone.midlet).getCurrent() == null) {
                Thread.sleep(10);
            }
            Phone.core = (GameCore) Display.getDisplay(Phone.midlet).getCurrent();
            // The loop may have stopped before its first frame, which shows the first screen.
            Phone.frames(1);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Phone.core.frame();
        }
    }

    static void press(int keyCode) {
        Phone.core.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        Phone.core.keyReleased(keyCode);
    }

    /**
     * Presses and releases the key between two frames, then runs one.
     */
    static void tap(int keyCode) {
        Phone.press(keyCode);
        Phone.release(keyCode);
        Phone.frames(1);
    }

    /**
     * Starts the stage from the main menu, as a player does, and returns its screen.
     */
    static GameScreen play(int stage) throws InterruptedException {
        Phone.start();
        if (GameCore.music != null) {
            GameCore.music.stop();
            GameCore.music = null;
        }
        GameCore.changeScreen(2);
        Phone.frames(1);
        SaveData.stage = stage;
        Phone.tap(Phone.LEFT_SOFT);
        return Phone.waitForGame();
    }

    /**
     * Runs frames until a GameScreen is shown.
     */
    static GameScreen waitForGame() {
        for (int i = 0; i < 10 && !(GameCore.screen instanceof GameScreen); i++) {
            Phone.frames(1);
        }
        // The frames the phone ran before the test paused it seed the game; the tests fix it.
        ((GameScreen) GameCore.screen).random.setSeed(1);
        return (GameScreen) GameCore.screen;
    }

    /**
     * GameScreen keeps the lives private; the tests read and set them as the game does.
     */
    static int lives() throws ReflectiveOperationException {
        return Phone.livesField().getInt(null);
    }

    static void setLives(int lives) throws ReflectiveOperationException {
        Phone.livesField().setInt(null, lives);
    }

    private static Field livesField() throws ReflectiveOperationException {
        Field field = GameScreen.class.getDeclaredField("lives");
        field.setAccessible(true);
        return field;
    }

    /**
     * The action an object plays.
     */
    static int action(GameObject o) throws ReflectiveOperationException {
        Field field = GameObject.class.getDeclaredField("action");
        field.setAccessible(true);
        return field.getInt(o);
    }

    /**
     * Moves every map unit far out of the camera, so that only the ones a test places spawn.
     */
    static void clearUnits(GameScreen game) {
        for (int unit = 0; unit < game.unitCount; unit++) {
            game.unitX[unit] = 5000;
        }
    }

    /**
     * Places the map unit at x, y, lets it spawn its enemy and play the spawn animation, and
     * returns that enemy.
     */
    static GameObject spawn(GameScreen game, int unit, int x, int y) {
        game.unitX[unit] = x;
        game.unitY[unit] = y;
        game.unitActive[unit] = true;
        Phone.frames(1);
        GameObject enemy = game.objects[game.unitSlot[unit]];
        for (int i = 0; i < 10 && enemy.states[1] == 0; i++) {
            Phone.frames(1);
        }
        return enemy;
    }
}
