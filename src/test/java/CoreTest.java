/*
 * Covers the two layers the game reads through. Key tests use Phone presses: a press shows in
 * isPressed for one frame and in isHeld until release. A press released before the next frame
 * still counts once. A pak file is read both for its list of entry names and for one entry's
 * bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The keys and the archives that the whole game goes through.
 */
public class CoreTest {

    @Test
    public void aKeyIsPressedInItsFirstFrameOnlyAndHeldUntilReleased() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        Phone.frames(1);
        // Up answers to 4100 in both tests, but not to 16400.
        assertTrue(GameCore.isPressed(4100));
        assertTrue(GameCore.isHeld(4100));
        assertFalse(GameCore.isHeld(16400));
        Phone.frames(1);
        assertFalse(GameCore.isPressed(4100));
        assertTrue(GameCore.isHeld(4100));
        Phone.release(Phone.UP);
        Phone.frames(1);
        assertFalse(GameCore.isHeld(4100));
        // A key pressed and released between two frames still counts once.
        Phone.press(Phone.RIGHT);
        Phone.release(Phone.RIGHT);
        Phone.frames(1);
        // The press is latched even though the release came before the frame, and it is gone one
        // frame later.
        assertTrue(GameCore.isPressed(32832));
        Phone.frames(1);
        assertFalse(GameCore.isPressed(32832));
        // The arrow keys are the phone's game actions.
        Phone.press(Phone.core.getKeyCode(Canvas.LEFT));
        Phone.frames(1);
        assertTrue(GameCore.isHeld(0x4000));
        Phone.release(Phone.core.getKeyCode(Canvas.LEFT));
    }

    @Test
    public void aPakEntryIsReadByItsName() {
        assertArrayEquals(new String[]{"map0", "map1", "map2", "map3"}, GameUtil.readList("/n_mapdata.pak"));
        byte[] boss = GameUtil.readEntry("/n_mapdata.pak", "map3");
        // The first two bytes are 22 and 14, and the length is their product plus 4 + 1 + 9, which
        // comes to 322.
        assertEquals(22, boss[0]);
        assertEquals(14, boss[1]);
        assertEquals(22 * 14 + 4 + 1 + 9, boss.length);
    }
}
