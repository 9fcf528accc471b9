import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlayTest {

    @Test
    public void gameOverPlaysTheStageAgainOrReturnsToTheMenu() throws Exception {
        GameScreen game = Phone.play(0);
        Phone.clearUnits(game);
        GameObject player = game.objects[game.playerIndex];
        Phone.frames(15);
        // The last life lost: the camera stops and the player falls through the floor.
        Phone.setLives(1);
        Phone.spawn(game, 1, 200, 192);
        player.setPos(191, 188);
        Phone.frames(1);
        assertTrue(game.gameOver);
        assertEquals(4, player.states[1]);
        int cameraX = game.cameras[0].x;
        Phone.frames(30);
        assertTrue(player.y > 240);
        assertEquals(cameraX, game.cameras[0].x);
        // 重来 plays the same stage again with six lives and a new track; 返回 pressed in the same
        // frame is not taken as well.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.release(Phone.LEFT_SOFT);
        Phone.release(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertNull(GameCore.music);
        assertEquals(6, Phone.lives());
        Phone.frames(1);
        game = Phone.waitForGame();
        assertFalse(game.gameOver);
        assertEquals(0, GameScreen.stage);
        assertNotNull(GameCore.music);

        // Falling 40 pixels below the map ends the game too, and drifting past the map's end
        // under it then reaches no next stage; 返回 goes to the menu at stage 1.
        Phone.frames(15);
        game.objects[game.playerIndex].setPos(1000, 240 + 41);
        game.objects[game.playerIndex].velX = 1000;
        Phone.frames(1);
        assertTrue(game.gameOver);
        Phone.frames(20);
        assertTrue(game.objects[game.playerIndex].x > 1024);
        assertEquals(0, GameScreen.stage);
        assertTrue(GameCore.screen == game);
        SaveData.stage = 2;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof MenuScreen);
        assertEquals(0, SaveData.stage);
    }

    @Test
    public void theRightSoftKeyPausesAndTheLeftGoesOn() throws Exception {
        GameScreen game = Phone.play(0);
        GameObject player = game.objects[game.playerIndex];
        Phone.frames(2);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(GameCore.paused);
        int y = player.y;
        int tick = game.world.tick;
        Phone.frames(10);
        assertEquals(y, player.y);
        assertEquals(tick, game.world.tick);
        Phone.tap(Phone.LEFT_SOFT);
        assertFalse(GameCore.paused);
        Phone.frames(10);
        assertTrue(player.y > y);
    }

    @Test
    public void theInGameMenuGoesOnOrReturnsToTheMainMenu() throws Exception {
        GameScreen game = Phone.play(1);
        GameObject player = game.objects[game.playerIndex];
        Phone.frames(2);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(game.menuOpen);
        int y = player.y;
        Phone.frames(10);
        assertEquals(y, player.y);
        // 否 goes on.
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(game.menuOpen);
        Phone.frames(10);
        assertTrue(player.y > y);
        // 是 returns to the main menu, which then starts stage 1.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertNull(GameCore.music);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof MenuScreen);
        assertEquals(0, SaveData.stage);
    }
}
