import javax.microedition.lcdui.Graphics;

/**
 * Moves, tests and draws the objects on the maps through the cameras. Objects meet the tiles with
 * box 1; tiles outside a map are not solid.
 */
public final class TileWorld {
    /**
     * While set, setCamera and scroll leave the cameras where they are.
     */
    public boolean lockCamera;
    public Viewport[] cameras;
    public TileMap[] maps;
    public GameObject[] objects;
    /**
     * Frames since init. It starts at GameCore.frameCount, so each stage starts it elsewhere.
     */
    public int tick;

    public void init() {
        this.tick = GameCore.frameCount;
    }

    public void update() {
        this.tick++;
    }

    /**
     * Places the camera with its top-left at x, y, kept inside the map.
     */
    public void setCamera(int camera, int map, int x, int y) {
        if (this.lockCamera) {
            return;
        }
        Viewport view = this.cameras[camera];
        view.x = Math.max(0, Math.min(x, this.maps[map].getWidth() - view.width));
        view.y = Math.max(0, Math.min(y, this.maps[map].getHeight() - view.height));
    }

    public void scroll(int camera, int map, int dx, int dy) {
        this.setCamera(camera, map, this.cameras[camera].x + dx, this.cameras[camera].y + dy);
    }

    /**
     * Moves object s a pixel at a time, across then down, and stops before box 1 would enter a
     * solid tile. An object that is not solid moves freely. Returns true when blocked.
     */
    public boolean tryMove(int s, int map, int dx, int dy) {
        GameObject o = this.objects[s];
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        for (int i = Math.abs(dx); i > 0; i--) {
            if (o.solid && this.overlaps(o, 1, map, o.x + stepX, o.y)) {
                return true;
            }
            o.moveBy(stepX, 0);
        }
        for (int i = Math.abs(dy); i > 0; i--) {
            if (o.solid && this.overlaps(o, 1, map, o.x, o.y + stepY)) {
                return true;
            }
            o.moveBy(0, stepY);
        }
        return false;
    }

    public boolean moveObjectY(int s, int map, int dx, int dy) {
        return this.tryMove(s, map, dx, dy);
    }

    /**
     * True when a solid tile lies right under the box. The flag is not read.
     */
    public boolean hasGround(int s, int box, int map, boolean flag) {
        GameObject o = this.objects[s];
        GameObject.Part p = o.parts[box];
        return this.maps[map].isSolid(o.x + p.x, o.y + p.y + p.height, p.width, 1);
    }

    /**
     * True while the box overlaps solid tiles. It then sets the object's offset to the box's
     * depth into its bottom tile row, upward, so that moving up by a quarter of it at a time
     * (at least a pixel) brings the box out. The third, fourth and last arguments are not read.
     */
    public boolean pushOut(int s, int box, int arg2, boolean arg3, int map, boolean arg5) {
        GameObject o = this.objects[s];
        if (!this.overlaps(o, box, map, o.x, o.y)) {
            o.setOffset(0, 0);
            return false;
        }
        GameObject.Part p = o.parts[box];
        int bottom = o.y + p.y + p.height;
        int tileHeight = this.maps[map].tileHeight;
        o.setOffset(0, bottom - TileMap.floorDiv(bottom - 1, tileHeight) * tileHeight);
        return true;
    }

    /**
     * True when both objects are alive, both boxes visible and the boxes overlap in the world. The
     * flag is not read.
     */
    public boolean checkHit(int a, int boxA, int b, int boxB, boolean flag) {
        GameObject oa = this.objects[a];
        GameObject ob = this.objects[b];
        GameObject.Part pa = oa.parts[boxA];
        GameObject.Part pb = ob.parts[boxB];
        return oa.alive && ob.alive && pa.visible && pb.visible
                && oa.x + pa.x < ob.x + pb.x + pb.width
                && ob.x + pb.x < oa.x + pa.x + pa.width
                && oa.y + pa.y < ob.y + pb.y + pb.height
                && ob.y + pb.y < oa.y + pa.y + pa.height;
    }

    public void drawTiles(Graphics g, int camera) {
        Viewport view = this.cameras[camera];
        for (int m = 0; m < this.maps.length; m++) {
            TileMap map = this.maps[m];
            int column1 = Math.min(map.tiles[0].length - 1, (view.x + view.width) / map.tileWidth);
            int row1 = Math.min(map.tiles.length - 1, (view.y + view.height) / map.tileHeight);
            for (int row = view.y / map.tileHeight; row <= row1; row++) {
                for (int column = view.x / map.tileWidth; column <= column1; column++) {
                    map.sheet.drawFrame(g, map.tiles[row][column] & 0xFF,
                            view.screenX + column * map.tileWidth - view.x,
                            view.screenY + row * map.tileHeight - view.y);
                }
            }
        }
    }

    /**
     * Draws the visible objects and then the visible extra ones inside the camera's screen
     * rectangle, each at its world position less the camera's. Drawing also gives each of them
     * its animation step for this tick.
     */
    public void drawSprites(Graphics g, int camera, GameObject[] extra) {
        Viewport view = this.cameras[camera];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(view.screenX, view.screenY, view.width, view.height);
        this.drawAll(g, view, this.objects);
        this.drawAll(g, view, extra);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawAll(Graphics g, Viewport view, GameObject[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].visible) {
                list[i].draw(g, view.screenX + list[i].x - view.x, view.screenY + list[i].y - view.y);
                list[i].advance(this.tick);
            }
        }
    }

    private boolean overlaps(GameObject o, int box, int map, int x, int y) {
        GameObject.Part p = o.parts[box];
        return this.maps[map].isSolid(x + p.x, y + p.y, p.width, p.height);
    }
}
