/*
 * Checks that the phone opens on the menu, drawn at offset 0 and 6, and that a right soft key tap
 * makes another MIDlet current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theMenuShowsAndItsRightSoftKeyQuits() throws InterruptedException {
        Phone.start();
        assertTrue(GameCore.screen instanceof MenuScreen);
        assertEquals(0, GameCore.offsetX);
        assertEquals(6, GameCore.offsetY);
        Phone.tap(Phone.RIGHT_SOFT);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
