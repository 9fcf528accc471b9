/*
 * Drives the boss stage, loaded by Phone.play(3), frame by frame. It forces the boss to summon,
 * then keeps the summoned enemy on the boss until the boss's counters[0] falls from 5 to 0. Each
 * fall must come at least 62 frames after the one before. Once the boss is done it sinks below the
 * level, stage resets to 0, cycle grows by one, the saved stage is cleared, and a message screen
 * leads to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossSummonsIsHurtByItsSummonsSinksAndTheGameIsCleared() throws Exception {
        GameScreen game = Phone.play(3);
        assertTrue(game.bossStage);
        GameObject boss = game.objects[game.bossIndex];
        assertTrue(boss.alive);
        assertEquals(150, boss.getCenterX());
        assertEquals(150, boss.getCenterY());
        assertEquals(5, boss.counters[0]);

        // Each time the summon animation ends an enemy appears.
        boss.states[0] = 3;
        boss.timers[0] = 1000;
        GameObject summoned = null;
        for (int frame = 0; frame < 30 && summoned == null; frame++) {
            Phone.frames(1);
            for (int s = game.enemyStart; s <= game.enemyEnd; s++) {
                if (game.objects[s].alive) {
                    summoned = game.objects[s];
                }
            }
        }
        assertNotNull(summoned);

        // The summoned enemy's attack box on the boss: five hits, each followed by 62 hurt frames.
        int lastHit = 0;
        for (int frame = 1; frame < 500 && boss.states[0] != 5; frame++) {
            // The enemy is re-placed and revived every frame, so each frame can count as a hit;
            // with the centre at 150, 150 it starts at 142, 142.
            summoned.setPos(boss.getCenterX() - 8, boss.getCenterY() - 8);
            summoned.alive = true;
            int hits = boss.counters[0];
            Phone.frames(1);
            // A drop in counters[0] is a hit: it leaves state 4 while hits remain and state 5 on
            // the last, which ends the loop.
            if (boss.counters[0] < hits) {
                assertTrue(lastHit == 0 || frame - lastHit >= 62);
                assertEquals(boss.counters[0] > 0 ? 4 : 5, boss.states[0]);
                lastHit = frame;
            }
        }
        assertEquals(0, boss.counters[0]);
        // cycle is read before the boss dies, so the check after it shows exactly one step.
        int cycle = GameScreen.cycle;
        for (int frame = 0; frame < 200 && boss.alive; frame++) {
            Phone.frames(1);
        }
        assertTrue(boss.y > game.levels[0].getHeight());
        assertEquals(0, GameScreen.stage);
        assertEquals(cycle + 1, GameScreen.cycle);
        assertNull(GameCore.music);
        // Setting the field to 3 before load shows that the stored stage itself comes back as 0.
        SaveData.stage = 3;
        SaveData.load();
        assertEquals(0, SaveData.stage);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof MessageScreen);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof MenuScreen);
    }
}
