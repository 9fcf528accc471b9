import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite: its position, speed, flags and state arrays, six boxes in its own coordinates, and
 * actions, each a list of sheet frames played one step a frame.
 */
public final class GameObject {
    public boolean alive = true;
    public boolean visible = true;
    public boolean solid = true;
    public boolean enabled = true;
    public boolean ready = true;
    public byte kind;
    /**
     * 0, or 2 when mirrored. setFacing toggles it by the value given.
     */
    public byte facing;
    /**
     * Position in pixels, and the same in 1/256 pixels.
     */
    public int x;
    public int y;
    public int subX;
    public int subY;
    /**
     * Speed in 1/256 pixels a frame.
     */
    public int velX;
    public int velY;
    public int[] states;
    public int[] timers;
    public int[] counters;
    /**
     * Box 1 is the body that meets the tiles, 3 the feet, 4 the attack and 5 the target.
     */
    public Part[] parts;

    SpriteSheet sheet;
    private byte[][] actions;
    private int action;
    private int frameIndex;
    private boolean animDone;
    /**
     * Whether animate ran since the last world tick, and that tick; see advance.
     */
    private boolean stepped;
    private int lastTick;
    private int centerX;
    private int centerY;
    private int offsetX;
    private int offsetY;

    /**
     * Reads the parts and actions from a .spt resource: a part count byte and, a part, x, y, width,
     * height and frame as 16-bit values; then an action count byte and, an action, a length byte
     * and its frame ids.
     */
    public GameObject(SpriteSheet sheet, String sptPath) {
        this.sheet = sheet;
        DataInputStream in = GameUtil.open(sptPath);
        try {
            this.parts = new Part[in.readByte()];
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i] = new Part();
                this.parts[i].x = in.readShort();
                this.parts[i].y = in.readShort();
                this.parts[i].width = in.readShort();
                this.parts[i].height = in.readShort();
                this.parts[i].frame = in.readUnsignedShort();
            }
            this.actions = new byte[in.readByte()][];
            for (int a = 0; a < this.actions.length; a++) {
                this.actions[a] = new byte[in.readByte() & 0xFF];
                in.readFully(this.actions[a]);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append(sptPath).append(": ").append(e).toString());
        }
    }

    /**
     * One action of count frames, from first on by step, and six empty parts.
     */
    public GameObject(SpriteSheet sheet, int first, int count, int step) {
        this.sheet = sheet;
        this.parts = new Part[6];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new Part();
        }
        this.actions = new byte[1][count];
        for (int i = 0; i < count; i++) {
            this.actions[0][i] = (byte) (first + i * step);
        }
    }

    /**
     * A copy with its own state arrays and six parts; the sheet and the actions are shared.
     */
    public GameObject copy() {
        GameObject o = new GameObject(this.sheet, 0, 0, 0);
        o.alive = this.alive;
        o.visible = this.visible;
        o.solid = this.solid;
        o.enabled = this.enabled;
        o.ready = this.ready;
        o.kind = this.kind;
        o.facing = this.facing;
        o.setPos(this.x, this.y);
        o.velX = this.velX;
        o.velY = this.velY;
        o.states = GameObject.copyOf(this.states);
        o.timers = GameObject.copyOf(this.timers);
        o.counters = GameObject.copyOf(this.counters);
        for (int i = 0; i < this.parts.length; i++) {
            o.setHitbox(i, this.parts[i].frame, this.parts[i].x, this.parts[i].y, this.parts[i].width, this.parts[i].height);
            o.parts[i].visible = this.parts[i].visible;
        }
        o.actions = this.actions;
        o.setAction(this.action, this.frameIndex);
        o.centerAt(this.centerX, this.centerY);
        return o;
    }

    /**
     * The flag is not read.
     */
    public void setSheet(SpriteSheet sheet, boolean flag) {
        this.sheet = sheet;
    }

    public void setFrames(int action, byte[] frames) {
        if (action >= this.actions.length) {
            byte[][] grown = new byte[action + 1][];
            System.arraycopy(this.actions, 0, grown, 0, this.actions.length);
            this.actions = grown;
        }
        this.actions[action] = frames;
    }

    /**
     * Adds frames as the next action.
     */
    public void addFrames(byte[] frames) {
        this.setFrames(this.actions.length, frames);
    }

    /**
     * Starts the action unless it is already playing.
     */
    public void setAction(int action) {
        if (action != this.action) {
            this.setAction(action, 0);
        }
    }

    public void setAction(int action, int frame) {
        this.action = action;
        this.frameIndex = frame;
        this.animDone = false;
    }

    public void animate() {
        this.step();
        this.stepped = true;
    }

    /**
     * True once the action has played to its end since it was set; it loops on.
     */
    public boolean isAnimDone() {
        return this.animDone;
    }

    public void setFacing(byte t) {
        this.facing ^= t;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        this.subX = x * 256;
        this.subY = y * 256;
    }

    public void moveBy(int dx, int dy) {
        this.setPos(this.x + dx, this.y + dy);
    }

    /**
     * Sets the point in the object's own coordinates that getCenterX and getCenterY give in the
     * world; the frame is drawn centred on it.
     */
    public void centerAt(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public int getCenterX() {
        return this.x + this.centerX;
    }

    public int getCenterY() {
        return this.y + this.centerY;
    }

    public void setHitbox(int part, int frame, int x, int y, int w, int h) {
        this.parts[part].frame = frame;
        this.parts[part].x = x;
        this.parts[part].y = y;
        this.parts[part].width = w;
        this.parts[part].height = h;
    }

    /**
     * The way out of the tiles found by TileWorld.pushOut: right by offsetX, up by offsetY.
     */
    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Draws the current frame centred on the centre point, then the visible parts that name a
     * frame, all mirrored about the centre when facing is 2. x, y is where the object's own 0, 0
     * falls on the screen.
     */
    void draw(Graphics g, int x, int y) {
        boolean mirror = this.facing == 2;
        int frame = this.actions[this.action][this.frameIndex] & 0xFF;
        this.sheet.drawFrame(g, frame, x + this.centerX - this.sheet.getFrameWidth(frame) / 2,
                y + this.centerY - this.sheet.getFrameHeight(frame) / 2, mirror);
        for (int i = 0; i < this.parts.length; i++) {
            Part p = this.parts[i];
            if (p.visible && p.frame < this.sheet.frameCount) {
                this.sheet.drawFrame(g, p.frame, x + (mirror ? 2 * this.centerX - p.x - p.width : p.x), y + p.y, mirror);
            }
        }
    }

    /**
     * Plays one step for the world tick given, unless animate already did since the last tick, so
     * that an action the game never steps still plays and ends.
     */
    void advance(int tick) {
        if (this.lastTick != tick) {
            if (!this.stepped) {
                this.step();
            }
            this.stepped = false;
            this.lastTick = tick;
        }
    }

    private void step() {
        if (++this.frameIndex >= this.actions[this.action].length) {
            this.frameIndex = 0;
            this.animDone = true;
        }
    }

    private static int[] copyOf(int[] a) {
        if (a == null) {
            return null;
        }
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * A box in the object's own coordinates. A visible part takes part in hit tests; a frame below
     * the sheet's frame count is drawn in it, and 65535 names none.
     */
    public static final class Part {
        public int x;
        public int y;
        public int width;
        public int height;
        public int frame = 65535;
        public boolean visible;
    }
}
