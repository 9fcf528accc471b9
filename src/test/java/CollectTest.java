/*
 * Checks the pickups in the inclusive slot range chaosStart..chaosEnd. A stander hit by the
 * player's body may drop one, so the drop is retried up to ten times. Touching a pickup sets
 * chaosFlags for its kind. Collecting it while the other four flags are set clears all five and
 * adds a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectTest {

    @Test
    public void aDroppedPickupLightsItsIconAndFiveGiveALife() throws Exception {
        GameScreen game = Phone.play(0);
        Phone.clearUnits(game);
        GameObject player = game.objects[game.playerIndex];
        Phone.frames(15);
        GameObject pickup = null;
        // A stander drops a pickup five times in six; the player's body kills it.
        for (int tries = 0; tries < 10 && pickup == null; tries++) {
            // Each try parks the player at x 60 for 50 frames, spawns a stander at 200, 192, then
            // sets the player at 188 with no speed so its body meets the stander, which enters
            // state 4.
            player.setPos(60, 188);
            Phone.frames(50);
            GameObject stander = Phone.spawn(game, 1, 200, 192);
            player.setPos(188, 188);
            player.velX = 0;
            Phone.frames(1);
            assertEquals(4, stander.states[1]);
            player.setPos(60, 188);
            for (int s = game.chaosStart; s <= game.chaosEnd; s++) {
                if (game.objects[s].alive) {
                    pickup = game.objects[s];
                }
            }
        }
        int kind = pickup.kind;
        assertTrue(kind >= 0 && kind <= 4);
        assertEquals(200, pickup.x);
        // The pickup plays action kind + 5, so kinds 0..4 give actions 5..9.
        assertEquals(kind + 5, Phone.action(pickup));
        assertFalse(GameScreen.chaosFlags[kind]);

        Phone.frames(1);
        assertTrue(pickup.alive);
        // The pickup lasts a frame on its own and dies only when the player at 196, 188 touches
        // it.
        player.setPos(196, 188);
        Phone.frames(1);
        assertFalse(pickup.alive);
        assertTrue(GameScreen.chaosFlags[kind]);

        // The fifth kind clears all five and gives a life.
        Phone.setLives(4);
        for (int k = 0; k < 5; k++) {
            GameScreen.chaosFlags[k] = k != kind;
        }
        // Revived under the player, it is collected again the next frame, taking 4 lives to 5.
        pickup.alive = true;
        Phone.frames(1);
        assertEquals(5, Phone.lives());
        for (int k = 0; k < 5; k++) {
            assertFalse(GameScreen.chaosFlags[k]);
        }
    }
}
