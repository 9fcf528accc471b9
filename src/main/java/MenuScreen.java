import javax.microedition.lcdui.Graphics;

/**
 * Screen 2, the main menu: the left soft key starts the saved stage, the right one quits.
 */
public final class MenuScreen implements Screen {

    public void update() {
        if (GameCore.isPressed(0x10000)) {
            GameScreen.stage = SaveData.stage;
            GameCore.changeScreen(10006, new String[]{new StringBuffer().append("进入第").append(GameScreen.stage + 1).append("关").toString()});
        } else if (GameCore.isPressed(0x20000)) {
            GameMIDlet.quit();
        }
    }

    public void render(Graphics g) {
        TextDraw.drawScreen(g, null, "开始", "退出");
    }
}
