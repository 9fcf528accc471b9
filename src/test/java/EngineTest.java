import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the engine that the game rests on: tiles, hits, the camera and the animations.
 */
public class EngineTest {

    /**
     * A world of one 4 x 4 map of 16-pixel tiles whose bottom row and the given column are solid,
     * with one object whose body, box 1, is 8 x 8 at its origin.
     */
    private static TileWorld world(int solidColumn) {
        byte[][] tiles = new byte[4][4];
        byte[][] flags = new byte[4][4];
        for (int i = 0; i < 4; i++) {
            flags[3][i] = 1;
            flags[i][solidColumn] = 1;
        }
        TileWorld world = new TileWorld();
        world.maps = new TileMap[]{new TileMap(null, tiles, flags, 16, 16, 0, 0, 16, 1, 0)};
        world.cameras = new Viewport[]{new Viewport(0, 0, 32, 32, 16, 16, 0, false)};
        GameObject o = new GameObject(null, 0, 3, 1);
        o.setHitbox(1, 65535, 0, 0, 8, 8);
        o.setHitbox(3, 65535, 0, 6, 8, 2);
        o.parts[1].visible = true;
        world.objects = new GameObject[]{o, o.copy()};
        return world;
    }

    @Test
    public void solidTilesStopBox1OnlyForSolidObjectsAndNothingIsSolidOffTheMap() {
        TileWorld world = world(3);
        GameObject o = world.objects[0];
        o.setPos(20, 30);
        assertTrue(world.tryMove(0, 0, 0, 15));
        assertEquals(40, o.y);
        assertTrue(world.hasGround(0, 3, 0, true));
        assertTrue(world.tryMove(0, 0, 25, 0));
        assertEquals(40, o.x);
        assertFalse(world.tryMove(0, 0, -61, 0));
        assertEquals(-21, o.x);
        o.solid = false;
        assertFalse(world.tryMove(0, 0, 0, 10));
        assertEquals(50, o.y);

        // Left of the map nothing is solid, even with a solid first column.
        world = world(0);
        world.objects[0].setPos(-20, 10);
        assertFalse(world.tryMove(0, 0, 0, 5));
        assertFalse(world.tryMove(0, 0, 3, 0));
        assertTrue(world.tryMove(0, 0, 12, 0));
        assertEquals(-8, world.objects[0].x);
    }

    @Test
    public void pushOutLiftsAnObjectOutOfTheTilesAsGameScreenLoopsOnIt() {
        TileWorld world = world(3);
        GameObject o = world.objects[0];
        o.setPos(20, 53);
        int steps = 0;
        while (world.pushOut(0, 1, 1, true, 0, true)) {
            o.moveBy(o.getOffsetX() >> 2, -o.getOffsetY() >> 2);
            steps++;
        }
        assertEquals(40, o.y);
        assertTrue(steps > 1);
    }

    @Test
    public void aHitNeedsBothAliveBothBoxesVisibleAndAnOverlap() {
        TileWorld world = world(3);
        world.objects[0].setPos(0, 0);
        world.objects[1].setPos(7, 7);
        assertTrue(world.checkHit(0, 1, 1, 1, false));
        world.objects[1].setPos(8, 0);
        assertFalse(world.checkHit(0, 1, 1, 1, false));
        world.objects[1].setPos(7, 7);
        world.objects[1].parts[1].visible = false;
        assertFalse(world.checkHit(0, 1, 1, 1, false));
        world.objects[1].parts[1].visible = true;
        world.objects[1].alive = false;
        assertFalse(world.checkHit(0, 1, 1, 1, false));
    }

    @Test
    public void theCameraStaysInsideTheMapUnlessLocked() {
        TileWorld world = world(3);
        world.setCamera(0, 0, -50, 999);
        assertEquals(0, world.cameras[0].x);
        assertEquals(64 - 32, world.cameras[0].y);
        world.scroll(0, 0, 40, -10);
        assertEquals(64 - 32, world.cameras[0].x);
        assertEquals(22, world.cameras[0].y);
        world.lockCamera = true;
        world.scroll(0, 0, -10, 0);
        assertEquals(64 - 32, world.cameras[0].x);
    }

    @Test
    public void anActionPlaysOneStepAFrameToItsEndAndLoopsOn() {
        GameObject o = new GameObject(null, 0, 3, 1);
        o.addFrames(new byte[]{5, 6});
        o.setAction(1);
        o.animate();
        assertFalse(o.isAnimDone());
        o.animate();
        assertTrue(o.isAnimDone());
        // Setting the action that plays does not restart it; setting it at a frame does.
        o.setAction(1);
        assertTrue(o.isAnimDone());
        o.setAction(1, 0);
        assertFalse(o.isAnimDone());
        // The world steps it once a tick, unless the game animated it in that tick.
        o = new GameObject(null, 0, 2, 1);
        o.animate();
        o.advance(1);
        o.advance(1);
        assertFalse(o.isAnimDone());
        o.advance(2);
        assertTrue(o.isAnimDone());

        GameObject copy = o.copy();
        copy.parts[1].visible = true;
        copy.setFacing((byte) 2);
        assertFalse(o.parts[1].visible);
        assertEquals(0, o.facing);
        copy.setFacing((byte) 2);
        assertEquals(0, copy.facing);
    }
}
