/**
 * The camera: the world rectangle x, y, width, height that is drawn at screenX, screenY.
 */
public final class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;
    public int screenX;
    public int screenY;

    /**
     * The tile size and the two trailing arguments are not read: TileWorld takes the tile size from
     * the map it draws.
     */
    public Viewport(int screenX, int screenY, int width, int height, int tileWidth, int tileHeight,
                    int arg6, boolean arg7) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.width = width;
        this.height = height;
    }
}
