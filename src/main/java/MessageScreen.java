import javax.microedition.lcdui.Graphics;

/**
 * Screen 7: shows a message until the left soft key returns to the main menu.
 */
public final class MessageScreen implements Screen {
    private String message;

    public MessageScreen(String message) {
        this.message = message;
    }

    public void update() {
        if (GameCore.isPressed(0x10000)) {
            GameCore.changeScreen(2);
        }
    }

    public void render(Graphics g) {
        TextDraw.drawScreen(g, this.message, "返回", null);
    }
}
