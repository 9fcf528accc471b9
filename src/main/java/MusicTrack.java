/*
 * Plays a sound resource through a javax.microedition.media Player of the given MIME type: the
 * constructor creates, realizes and sets the loop count, play starts it, stop stops and closes it.
 * Any media or I/O failure is logged and the player set to null, and each method checks for null
 * first, so a failed track does nothing instead of throwing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A media player on a sound resource. When the player cannot be made the track stays silent.
 */
public final class MusicTrack {
    private Player player;

    public MusicTrack(String path, String type, int loopCount) {
        GameUtil.log(new StringBuffer().append("Music ").append(path).toString());
        try {
            this.player = Manager.createPlayer(MusicTrack.class.getResourceAsStream(path), type);
            // realize blocks until the media is ready, so that cost falls here rather than in
            // play.
            this.player.realize();
            this.player.setLoopCount(loopCount);
        } catch (MediaException e) {
            this.fail(e);
        } catch (IOException e) {
            this.fail(e);
        }
    }

    public void setVolume(int level) {
        if (this.player != null) {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
        }
    }

    public void play() {
        if (this.player != null) {
            try {
                this.player.start();
                GameUtil.log("Music started");
            } catch (MediaException e) {
                this.fail(e);
            }
        }
    }

    /**
     * Stops the track and frees its player.
     */
    public void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                GameUtil.log(new StringBuffer().append("Music: ").append(e).toString());
            }
            // Closing releases the player; nulling it makes later play, setVolume and stop do
            // nothing.
            this.player.close();
            this.player = null;
        }
    }

    private void fail(Exception e) {
        GameUtil.log(new StringBuffer().append("Music silent: ").append(e).toString());
        this.player = null;
    }
}
