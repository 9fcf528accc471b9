/*
 * Starts stage one, pushes the player past the right edge and then past stage two's left edge, and
 * checks that each exit moves to the next stage through the loading screen and that the saved
 * stage brings a new start back there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    @Test
    public void walkingOffTheMapSavesAndLoadsTheNextStageWhereANewStartBegins() throws Exception {
        GameScreen game = Phone.play(0);
        Phone.frames(15);
        // One past the width is just beyond the right edge, so the next frame moves to stage index
        // 1 and drops the music.
        game.objects[game.playerIndex].setPos(game.levels[0].getWidth() + 1, 188);
        Phone.frames(1);
        assertEquals(1, GameScreen.stage);
        assertNull(GameCore.music);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof LoadingScreen);
        game = Phone.waitForGame();
        assertEquals(60 * 16, game.levels[0].getWidth());
        assertNotNull(GameCore.music);

        // Off the left end of stage 2 to stage 3.
        Phone.frames(15);
        game.objects[game.playerIndex].setPos(-1, 188);
        Phone.frames(1);
        assertEquals(2, GameScreen.stage);
        Phone.frames(1);
        Phone.waitForGame();

        // A new start reads the record back, and the menu begins there.
        SaveData.stage = 0;
        SaveData.load();
        assertEquals(2, SaveData.stage);
        GameCore.music.stop();
        GameCore.music = null;
        GameCore.changeScreen(2);
        Phone.frames(1);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitForGame();
        assertEquals(2, GameScreen.stage);
    }
}
