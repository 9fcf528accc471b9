import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Numbered frames to draw. They come either from a pak, one image an entry (load), or from cells
 * cut out of one image (setCells); build must run before a frame is drawn or measured.
 */
public final class SpriteSheet {
    public int frameCount;

    private Image image;
    private Image[] frames;
    private int[] cellX;
    private int[] cellY;
    private int[] cellW;
    private int[] cellH;

    public SpriteSheet(Image image, int frameCount) {
        this.image = image;
        this.frameCount = frameCount;
        this.frames = new Image[frameCount];
    }

    /**
     * Takes each entry of the pak as a frame, in list order.
     */
    public void load(String pak) {
        String[] names = GameUtil.readList(pak);
        for (int i = 0; i < this.frameCount; i++) {
            this.frames[i] = GameUtil.readImage(pak, names[i]);
        }
    }

    /**
     * Cuts the region x, y, w, h of the image into cellW x cellH cells, row by row, as the frames
     * from 0 on.
     */
    public void setCells(int x, int y, int w, int h, int cellW, int cellH) {
        this.cellX = new int[this.frameCount];
        this.cellY = new int[this.frameCount];
        this.cellW = new int[this.frameCount];
        this.cellH = new int[this.frameCount];
        int columns = w / cellW;
        for (int i = 0; i < this.frameCount; i++) {
            this.cellX[i] = x + i % columns * cellW;
            this.cellY[i] = y + i / columns * cellH;
            this.cellW[i] = cellW;
            this.cellH[i] = cellH;
        }
    }

    /**
     * Makes an image of every cut cell, so that each frame is drawn and measured the same way.
     */
    public void build() {
        for (int i = 0; i < this.frameCount; i++) {
            if (this.frames[i] == null) {
                this.frames[i] = Image.createImage(this.image, this.cellX[i], this.cellY[i], this.cellW[i], this.cellH[i], Sprite.TRANS_NONE);
            }
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        this.drawFrame(g, frame, x, y, false);
    }

    /**
     * Draws the frame with its top-left at x, y, mirrored left to right when mirror is set.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, boolean mirror) {
        Image frameImage = this.frames[frame];
        g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(),
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth(int frame) {
        return this.frames[frame].getWidth();
    }

    public int getFrameHeight(int frame) {
        return this.frames[frame].getHeight();
    }
}
