/*
 * Plays background music through one MMAPI player at a time. play first stops any earlier player,
 * then starts a MIDI player that loops forever. If creating or starting it throws, player is left
 * null, and the later pause and resume calls then swallow their exception. The enabled flag
 * records whether music should play, apart from the player. toggle and stateLabel never touch the
 * player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MMAPI player at a time over /sound/<track>.mid, looping.
 */
public final class SoundManager {
    /** Music may play; stop() clears it so that resume() leaves stopped music off. */
    public boolean enabled;
    public int currentTrack;
    private Player player;

    public final void play(int track) {
        // stop runs first because it clears enabled, and the next line sets it again for the new
        // track.
        stop();
        this.currentTrack = track;
        this.enabled = true;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + track + ".mid"), "audio/midi");
            // A loop count of -1 repeats the track without end.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public final void stop() {
        this.enabled = false;
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void pause() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    public final void resume() {
        try {
            // After stop, enabled is false, so resume leaves the music off.
            if (this.enabled) {
                this.player.start();
            }
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        // True only while the player is in the STARTED state. After pause, Player.stop takes it
        // out of that state, so this returns false.
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    /** Returns the new setting. */
    public final boolean toggle(boolean on) {
        return !on;
    }

    public final String stateLabel(boolean on) {
        return on ? "bật" : "tắt";
    }
}
