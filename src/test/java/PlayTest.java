/*
 * Taps the menu's left soft key and checks, frame by frame, that a loading screen appears, that
 * progress goes from 0 to 20 to 100, that stage one's map and music load, and that the player then
 * leaves its start point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theMenuStartsStageOneThroughTheLoadingScreen() throws InterruptedException {
        Phone.start();
        Phone.tap(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertTrue(GameCore.screen instanceof LoadingScreen);
        assertEquals(0, GameMIDlet.loadProgress);
        Phone.frames(1);
        assertEquals(20, GameMIDlet.loadProgress);
        // Loading logs the stage map's unit count, six.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is sent to a buffer only while the game loads, then the console stream is put
        // back so that later tests print as usual.
        System.setOut(new PrintStream(log, true));
        GameScreen game = Phone.waitForGame();
        System.setOut(out);
        assertTrue(log.toString().indexOf("UnitCout = 6") >= 0);
        assertEquals(100, GameMIDlet.loadProgress);
        assertEquals(0, GameScreen.stage);
        assertFalse(game.bossStage);
        assertNotNull(GameCore.music);
        // The player starts at the map's type 5 unit.
        GameObject player = game.objects[game.playerIndex];
        assertEquals(48, player.x);
        assertEquals(180, player.y);
        // That is 64 columns of 16 pixels, 1024 in all.
        assertEquals(64 * 16, game.levels[0].getWidth());
        Phone.frames(20);
        // With no key held, twenty frames move the player below its start height.
        assertTrue(player.y > 180);
    }
}
