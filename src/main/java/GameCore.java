import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas, the frame loop and the screen switch. Screens reach it through its static members.
 * Key bits: digits 0..9 are bits 0..9, UP 0x1000, DOWN 0x2000, LEFT 0x4000, RIGHT 0x8000, the
 * left soft key 0x10000 and the right soft key 0x20000.
 */
public final class GameCore extends GameCanvas implements Runnable {
    /**
     * Milliseconds a frame.
     */
    private static final int FRAME_TIME = 50;

    /**
     * Where the 176 x 208 view sits on the canvas, centred.
     */
    public static int offsetX;
    public static int offsetY;
    public static Graphics graphics;
    public static int frameCount = 0;
    public static boolean paused = false;
    /**
     * The track playing, or null.
     */
    public static MusicTrack music;

    private static GameCore core;
    /**
     * The screen shown.
     */
    static Screen screen;
    /**
     * The switch asked for during a frame: a screen, or a screen id with its arguments.
     */
    private static Screen nextScreen;
    private static int nextId = -1;
    private static String[] nextArgs;
    private static int mode = -1;
    /**
     * Keys down now, keys gone down since the last frame began, and those of this frame.
     */
    private static int heldKeys;
    private static int newKeys;
    private static int pressedKeys;

    private Thread thread;
    private volatile boolean running;

    public GameCore() {
        super(false);
        GameCore.core = this;
        GameCore.setMode(0);
        GameCore.graphics = this.getGraphics();
        GameCore.offsetX = (this.getWidth() - 176) / 2;
        GameCore.offsetY = (this.getHeight() - 208) / 2;
    }

    /**
     * True while one of the keys is down, and in the frame after a press that was already let go.
     */
    public static boolean isHeld(int mask) {
        return ((GameCore.heldKeys | GameCore.pressedKeys) & mask) != 0;
    }

    /**
     * True only in the first frame after one of the keys went down.
     */
    public static boolean isPressed(int mask) {
        return (GameCore.pressedKeys & mask) != 0;
    }

    public static void changeScreen(int id) {
        GameCore.changeScreen(id, null);
    }

    /**
     * Asks for screen 2 (main menu), 7 (message args[0]) or 10006 (loading, with args[0] or none);
     * the switch happens after the current frame.
     */
    public static void changeScreen(int id, String[] args) {
        GameCore.nextId = id;
        GameCore.nextArgs = args;
    }

    /**
     * Shows a screen already built, after the current frame.
     */
    public static void showScreen(Screen next) {
        GameCore.nextScreen = next;
    }

    /**
     * Shows what is drawn so far while the loop runs. Once the MIDlet is paused or has quit, the
     * display takes no more frames, and a flush would wait for it forever.
     */
    public static void flush() {
        if (GameCore.core.running) {
            GameCore.core.flushGraphics();
        }
    }

    /**
     * Mode 0 is the full-screen game view.
     */
    public static void setMode(int mode) {
        if (mode != GameCore.mode) {
            GameCore.mode = mode;
            GameCore.core.setFullScreenMode(mode == 0);
        }
    }

    public void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Ends the loop after its current frame; from another thread, waits for that.
     */
    public void stop() {
        this.running = false;
        if (this.thread != null && this.thread != Thread.currentThread()) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                GameUtil.log(e.toString());
            }
        }
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.frame();
            long wait = GameCore.FRAME_TIME - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    GameUtil.log(e.toString());
                }
            }
        }
    }

    /**
     * One frame: makes the switch asked for in the last one, then updates the screen, renders it
     * into graphics, shows it and counts it.
     */
    void frame() {
        if (GameCore.nextScreen != null || GameCore.nextId != -1) {
            GameCore.switchScreen();
        }
        synchronized (GameCore.class) {
            GameCore.pressedKeys = GameCore.newKeys;
            GameCore.newKeys = 0;
        }
        GameCore.screen.update();
        GameCore.screen.render(GameCore.graphics);
        GameCore.flush();
        GameCore.frameCount++;
    }

    private static void switchScreen() {
        Screen next = GameCore.nextScreen;
        switch (GameCore.nextId) {
            case 2:
                next = new MenuScreen();
                break;
            case 7:
                next = new MessageScreen(GameCore.nextArgs[0]);
                break;
            case 10006:
                next = new LoadingScreen(GameCore.nextArgs == null ? null : GameCore.nextArgs[0]);
                break;
        }
        GameUtil.log(new StringBuffer().append("Screen ").append(next.getClass().getName()).toString());
        GameCore.screen = next;
        GameCore.nextScreen = null;
        GameCore.nextId = -1;
        GameCore.nextArgs = null;
    }

    protected void keyPressed(int keyCode) {
        synchronized (GameCore.class) {
            GameCore.heldKeys |= this.keyBit(keyCode);
            GameCore.newKeys |= this.keyBit(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (GameCore.class) {
            GameCore.heldKeys &= ~this.keyBit(keyCode);
        }
    }

    private int keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0);
        }
        if (keyCode == -6) {
            return 0x10000;
        }
        if (keyCode == -7) {
            return 0x20000;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                return 0x1000;
            case Canvas.DOWN:
                return 0x2000;
            case Canvas.LEFT:
                return 0x4000;
            case Canvas.RIGHT:
                return 0x8000;
        }
        return 0;
    }
}
