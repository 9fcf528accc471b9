import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    /**
     * Moves the player so that the camera follows, and returns the first live enemy of the kind.
     */
    private static GameObject spawnNear(GameScreen game, int playerX, int kind) {
        game.objects[game.playerIndex].setPos(playerX, 188);
        for (int frame = 0; frame < 20; frame++) {
            Phone.frames(1);
            for (int s = game.enemyStart; s <= game.enemyEnd; s++) {
                if (game.objects[s].alive && game.objects[s].kind == kind) {
                    return game.objects[s];
                }
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    @Test
    public void mapUnitsSpawnEachKindThatMovesItsOwnWay() throws Exception {
        GameScreen game = Phone.play(0);
        Phone.frames(15);

        // Kind 4 stands where its unit is once its spawn animation has played.
        GameObject stander = spawnNear(game, 140, 4);
        assertEquals(0, stander.states[1]);
        Phone.frames(10);
        assertEquals(1, stander.states[1]);
        assertEquals(300, stander.x);
        assertEquals(192, stander.y);

        // From here on each kind is placed alone.
        Phone.clearUnits(game);
        GameObject player = game.objects[game.playerIndex];

        // Kind 0, placed inside the wall at x 352..383, y 160..207, is pushed out above it; then
        // it flies straight at 3 to 8 pixels a frame toward the player's side.
        player.setPos(200, 188);
        Phone.frames(20);
        GameObject flier = Phone.spawn(game, 4, 360, 170);
        assertEquals(160 - 12, flier.y);
        int x = flier.x;
        Phone.frames(1);
        assertTrue(flier.velX <= -768 && flier.velX >= -2048);
        assertEquals(x + flier.velX / 256, flier.x);
        assertEquals(160 - 12, flier.y);

        // Kind 3 rises until the ceiling above its unit blocks it, and then dies.
        player.setPos(760, 188);
        Phone.frames(20);
        GameObject riser = Phone.spawn(game, 5, 840, 192);
        int top = riser.y;
        for (int frame = 0; frame < 80 && riser.alive; frame++) {
            top = riser.y;
            Phone.frames(1);
        }
        assertFalse(riser.alive);
        assertEquals(144, top);

        // Kinds 1 and 2 walk on the ground by their AI.
        player.setPos(60, 188);
        Phone.frames(20);
        GameObject walker = Phone.spawn(game, 2, 250, 192);
        x = walker.x;
        Phone.frames(30);
        assertTrue(walker.x != x);
        assertTrue(game.world.hasGround(indexOf(game, walker), 3, 0, false) || walker.velY != 0);

        // Far from the camera, enemies are freed and their units rearm.
        player.setPos(1000, 188);
        Phone.frames(30);
        assertFalse(walker.alive);
        assertTrue(game.unitActive[2]);
    }

    private static int indexOf(GameScreen game, GameObject o) {
        for (int s = 0; s < game.objects.length; s++) {
            if (game.objects[s] == o) {
                return s;
            }
        }
        return -1;
    }
}
