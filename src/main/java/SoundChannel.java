/*
 * Wraps one MIDP Player behind the hooks of ValueTransition. A source change closes the old
 * player, and a mode change opens a new one from the resource stream with the MediaInfo's MIME
 * type and prefetches it. applyIfAllowed starts playback only if AppTHQblob's slot for the
 * source's channels is nonzero. applyValue sets the volume through the player's VolumeControl, and
 * onFinished stops playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a MediaInfo sound from a resource through the phone's Player; the ValueTransition fades
 * its volume.
 */
public class SoundChannel extends ValueTransition {
    private final String resource;
    private Player player;
    /**
     * The volume level last applied, 1 to 100.
     */
    public int level;

    public SoundChannel(MediaInfo mediaInfo, String resource) {
        this.resource = resource;
        setSource(mediaInfo);
    }

    public final void onSourceChanged() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void onModeChanged() {
        try {
            // The cast requires the source to be a MediaInfo; the stream is opened again for every
            // new player.
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.resource), ((MediaInfo) this.source).getMimeType());
            // MMAPI treats a loop count of -1 as endless repeat and 1 as a single play.
            this.player.setLoopCount(this.source.isLooping() ? -1 : 1);
            this.player.prefetch();
        } catch (Exception e) {
            // On any failure the player stays null, so applyValue only records the level and
            // isComplete returns false.
            this.player = null;
        }
    }

    public final boolean applyIfAllowed(int i) {
        // A zero slot value refuses playback and leaves the current value unchanged.
        if (AppTHQblob.getSlotValue(this.source.getChannels()) == 0) {
            return false;
        }
        // The volume is set before start so playback begins at the requested level.
        setCurrentValue(i);
        try {
            this.player.start();
            return true;
        } catch (MediaException e) {
            return false;
        }
    }

    public final void onFinished() {
        try {
            this.player.stop();
        } catch (MediaException e) {
        }
    }

    public final void applyValue(int i) {
        this.level = i;
        if (this.player != null) {
            // A player may offer no VolumeControl; then only the level field changes.
            VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(i);
            }
        }
    }

    public final Object getHandle() {
        return this.player;
    }

    public final boolean isComplete() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }
}
