import javax.microedition.lcdui.Graphics;

/**
 * Screen 10006: shows its text and a bar of GameMIDlet.loadProgress while it loads the sheets
 * (once) and builds the GameScreen for GameScreen.stage, one step a frame, then shows that screen.
 */
public final class LoadingScreen implements Screen {
    private String text;
    private int step = 0;
    private GameScreen game;

    /**
     * text may be null, as when a stage is played again.
     */
    public LoadingScreen(String text) {
        this.text = text;
    }

    public void update() {
        switch (this.step++) {
            case 0:
                // The screen is drawn once before the loading starts.
                GameMIDlet.loadProgress = 0;
                break;
            case 1:
                if (GameScreen.actorSheet == null) {
                    GameScreen.loadSheets(0);
                }
                GameMIDlet.loadProgress = 20;
                break;
            case 2:
                this.game = new GameScreen();
                GameMIDlet.loadProgress = 100;
                break;
            default:
                GameCore.showScreen(this.game);
                break;
        }
    }

    public void render(Graphics g) {
        TextDraw.drawScreen(g, this.text, null, null);
        int y = GameCore.offsetY + (208 + TextDraw.lineHeight) / 2 + 8;
        g.setColor(0xFFFFFF);
        g.drawRect(GameCore.offsetX + 38, y, 100, 6);
        g.fillRect(GameCore.offsetX + 38, y, GameMIDlet.loadProgress, 6);
    }
}
