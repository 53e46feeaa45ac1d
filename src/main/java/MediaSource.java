/**
 * Sound properties a channel reads: duration, channels, block size, looping, priority, volume.
 */
public interface MediaSource {
    int getDuration();

    int getChannels();

    int getBlockSize();

    boolean isLooping();

    int getPriority();

    void setVolume(int i);
}
