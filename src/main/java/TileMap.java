/**
 * One layer of tiles: tile ids drawn from the sheet, and a flag a tile, where 1 is solid.
 */
public final class TileMap {
    public SpriteSheet sheet;
    public byte[][] tiles;
    public byte[][] flags;
    public int tileWidth;
    public int tileHeight;

    /**
     * The five trailing arguments are not read: this engine draws one layer from the level's
     * top-left corner.
     */
    public TileMap(SpriteSheet sheet, byte[][] tiles, byte[][] flags, int tileWidth, int tileHeight,
                   int arg5, int arg6, int arg7, int arg8, int arg9) {
        this.sheet = sheet;
        this.tiles = tiles;
        this.flags = flags;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public int getWidth() {
        return this.tiles[0].length * this.tileWidth;
    }

    public int getHeight() {
        return this.tiles.length * this.tileHeight;
    }

    /**
     * True when a solid tile covers any pixel of the rectangle; outside the map nothing is solid.
     */
    public boolean isSolid(int x, int y, int w, int h) {
        int column0 = Math.max(0, TileMap.floorDiv(x, this.tileWidth));
        int column1 = Math.min(this.tiles[0].length - 1, TileMap.floorDiv(x + w - 1, this.tileWidth));
        int row0 = Math.max(0, TileMap.floorDiv(y, this.tileHeight));
        int row1 = Math.min(this.tiles.length - 1, TileMap.floorDiv(y + h - 1, this.tileHeight));
        for (int row = row0; row <= row1; row++) {
            for (int column = column0; column <= column1; column++) {
                if (this.flags[row][column] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Division rounding down, so that the pixels left of and above the map fall outside it.
     */
    public static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }
}
