/*
 * Exercises combat in stage 0 with its map units cleared, so only enemies spawned by Phone.spawn
 * fight. First, touching a stander costs a life and starts 46 frames of blinking, during which
 * further contact does no harm. Next, the player's body box, box 5 and feet each hurt a different
 * enemy kind; the dead fall below y 208 or vanish. Last, one enemy's attack box hurts another. The
 * play helper fills the game and player fields that every test then uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    private GameScreen game;
    private GameObject player;

    /**
     * Fifteen frames pass after loading before any test step starts.
     */
    private void play() throws Exception {
        this.game = Phone.play(0);
        Phone.clearUnits(this.game);
        this.player = this.game.objects[this.game.playerIndex];
        Phone.frames(15);
    }

    /**
     * Counts the live effects from effectStart up to but not including effectEnd.
     */
    private int liveEffects() {
        int alive = 0;
        for (int i = this.game.effectStart; i < this.game.effectEnd; i++) {
            alive += this.game.effects[i].alive ? 1 : 0;
        }
        return alive;
    }

    @Test
    public void anEnemyCostsALifeThenThePlayerBlinksUnhurtFor46Frames() throws Exception {
        this.play();
        GameObject enemy = Phone.spawn(this.game, 1, 200, 192);
        this.player.setPos(100, 188);
        Phone.frames(2);
        // A forward speed of 500 is set so the knockback can be seen as velX turning negative.
        this.player.velX = 500;
        // The stander's attack box reaches the player's body.
        this.player.setPos(191, 188);
        Phone.frames(1);
        assertEquals(5, Phone.lives());
        assertEquals(1, this.player.states[2]);
        assertTrue(this.player.velX < 0);
        // The stander is put back 2 pixels left of the player and revived, so it touches the
        // player through all 45 frames. Lives stay at 5 and states[2] at 1 until the 46th frame
        // clears it, and the player is then visible.
        enemy.setPos(this.player.x - 2, 192);
        enemy.alive = true;
        Phone.frames(45);
        assertEquals(5, Phone.lives());
        assertEquals(1, this.player.states[2]);
        Phone.frames(1);
        assertEquals(0, this.player.states[2]);
        assertTrue(this.player.visible);

        // With 3 lives or fewer the player plays actions 3..5.
        Phone.setLives(3);
        // Two frames at 100, 188 are enough for the action to follow the lower life count.
        this.player.setPos(100, 188);
        Phone.frames(2);
        assertEquals(3, Phone.action(this.player));
    }

    @Test
    public void thePlayersBoxesHurtEachKindAndTheDeadFallOrVanish() throws Exception {
        this.play();
        // Box 1 on a stander: it vanishes at once, with the hit and death effects.
        GameObject stander = Phone.spawn(this.game, 1, 200, 192);
        // The player's body meets the stander at 200, 192; it enters state 4, is gone a frame
        // later, and its two or more effects die within 20 frames.
        this.player.setPos(188, 188);
        this.player.velX = 0;
        Phone.frames(1);
        assertEquals(4, stander.states[1]);
        Phone.frames(1);
        assertFalse(stander.alive);
        assertTrue(this.liveEffects() >= 2);
        Phone.frames(20);
        assertEquals(0, this.liveEffects());

        // Box 5 on kind 2: it survives, falls and goes on as kind 1; a second hit kills it.
        Phone.setLives(6);
        // The player waits at x 60 so that the walker spawns clear of it, then stands 15 pixels to
        // its left.
        this.player.setPos(60, 188);
        Phone.frames(50);
        GameObject walker = Phone.spawn(this.game, 3, 150, 192);
        this.player.setPos(walker.x - 15, 188);
        this.player.velX = 0;
        Phone.frames(1);
        assertEquals(2, walker.states[1]);
        // After the first wound, state 2 with counters[0] at 1, the walker goes on as kind 1 in
        // state 1 within 12 frames.
        assertEquals(1, walker.counters[0]);
        Phone.frames(12);
        assertEquals(1, walker.kind);
        assertEquals(1, walker.states[1]);
        Phone.frames(50);
        this.player.setPos(walker.x - 15, walker.y - 4);
        Phone.frames(1);
        assertEquals(4, walker.states[1]);
        Phone.frames(20);
        assertTrue(walker.y > 208);

        // The feet on a flier: it falls through the floor.
        this.player.setPos(60, 188);
        Phone.frames(50);
        GameObject flier = Phone.spawn(this.game, 4, 180, 120);
        flier.velX = 0;
        // Standing 2 pixels right of the flier and 18 above it, with no fall speed, puts the feet
        // on it; it enters state 4 and drops below y 208 within 60 frames.
        this.player.setPos(flier.x + 2, flier.y - 18);
        this.player.velY = 0;
        Phone.frames(1);
        assertEquals(4, flier.states[1]);
        Phone.frames(60);
        assertTrue(flier.y > 208);
    }

    @Test
    public void anEnemysAttackBoxHurtsOtherEnemies() throws Exception {
        this.play();
        GameObject stander = Phone.spawn(this.game, 1, 200, 192);
        GameObject flier = Phone.spawn(this.game, 4, 260, 120);
        // The stopped flier, moved 2 pixels below the stander, hurts the stander and is hurt by it
        // in the same frame, so both end in state 4.
        flier.velX = 0;
        flier.setPos(stander.x, stander.y + 2);
        Phone.frames(1);
        assertEquals(4, stander.states[1]);
        assertEquals(4, flier.states[1]);
    }
}
