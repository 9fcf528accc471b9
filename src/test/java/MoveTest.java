import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    @Test
    public void thePlayerWalksFliesFallsAndTheCameraFollows() throws Exception {
        GameScreen game = Phone.play(0);
        game.unitCount = 0;
        GameObject player = game.objects[game.playerIndex];
        Phone.frames(15);
        assertEquals(1, player.states[1]);
        assertEquals(188, player.y);

        // Walking right speeds up by 150 a frame, less friction after the move.
        Phone.press(Phone.RIGHT);
        Phone.frames(1);
        assertEquals(150 - 105, player.velX);
        Phone.frames(40);
        assertTrue(player.velX > 900);
        assertEquals(0, player.facing);
        Phone.release(Phone.RIGHT);
        Phone.frames(15);
        int x = player.x;
        Phone.frames(5);
        assertEquals(x, player.x);
        // A short step leaves less speed than friction takes in a frame, and the player stops.
        Phone.press(Phone.RIGHT);
        Phone.frames(2);
        Phone.release(Phone.RIGHT);
        Phone.frames(5);
        assertEquals(0, player.velX);

        // Left turns the player round; the wall at x 352..383 stops the walk from the right.
        player.setPos(400, 188);
        Phone.press(Phone.LEFT);
        Phone.frames(30);
        Phone.release(Phone.LEFT);
        assertEquals(2, player.facing);
        assertEquals(384, player.x);

        // Up lifts off and rises up to 4 pixels a frame, leaving a trail; gravity brings it back.
        Phone.press(Phone.UP);
        Phone.frames(30);
        assertEquals(9, player.states[1]);
        assertTrue(player.y < 100);
        assertTrue(player.velY >= -1200);
        int trails = 0;
        for (int i = game.effectStart; i < game.effectEnd; i++) {
            trails += game.effects[i].alive ? 1 : 0;
        }
        assertTrue(trails > 5);
        Phone.release(Phone.UP);
        Phone.frames(60);
        assertEquals(1, player.states[1]);
        assertEquals(188, player.y);

        // The camera halves its distance to the player each frame and stays inside the level.
        Viewport camera = game.cameras[0];
        assertEquals(32, camera.y);
        player.setPos(700, 188);
        int gap = player.getCenterX() - (camera.x + 88);
        Phone.frames(1);
        assertEquals(player.getCenterX() - gap + gap / 2 - 88, camera.x);
        player.setPos(1010, 188);
        Phone.frames(20);
        assertEquals(1024 - 176, camera.x);
    }
}
