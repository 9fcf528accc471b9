import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameCore calls update and then render once a frame.
 */
public interface Screen {
    void update();

    void render(Graphics g);
}
