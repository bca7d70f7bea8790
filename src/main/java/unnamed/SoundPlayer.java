/*
 * Keeps one shared player, created on first use. play closes the previous sound before opening the
 * named MIDI resource, so at most one plays. A missing resource or any media exception leaves
 * player null, and stop and setVolume then leave the media alone. The volume is stored and
 * reapplied to each new player before it starts.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays /sound/NAME.mid through javax.microedition.media, one at a time. Where no sound can play
 * it stays silent.
 */
public final class SoundPlayer {

    private static SoundPlayer instance;
    private javax.microedition.media.Player player;
    private int volume = 100;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void play(String name, int loops) {
        this.stop();
        try {
            InputStream in = GameCanvas.getResource(SoundPlayer.class, "/sound/" + name + ".mid");
            if (in == null) {
                return;
            }
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            // Passed straight to the player; under MMAPI, -1 loops for ever.
            this.player.setLoopCount(loops);
            this.setVolume(this.volume);
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception e) {
            }
            this.player = null;
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        if (this.player != null) {
            // A player without a VolumeControl keeps its own level; the stored value still applies
            // to later sounds.
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
