/**
 * Describes a media item through the MediaSource interface. The constructor fixes duration,
 * channels, type code, block size, looping and streaming flags, priority and volume steps, and
 * afterwards only the volume can change. getMimeType maps type codes 1, 2 and 3 to MIDI, WAV and
 * MPEG MIME strings, and any other code to null.
 */
public class MediaInfo implements MediaSource {
    private final int typeCode;
    private final int duration;
    private final int channels;
    private final int blockSize;
    private final boolean looping;
    private final int volumeSteps;
    private final int priority;
    private final boolean streaming;
    private int volume;

    /**
     * The arguments are not in field order: the third is the type code, the fourth the block size,
     * the fifth looping and the sixth streaming.
     */
    public MediaInfo(int i, int i2, int i3, int i4, boolean z, boolean z2, int i5, int i6) {
        this.duration = i;
        this.channels = i2;
        this.typeCode = i3;
        this.looping = z;
        this.blockSize = i4;
        this.streaming = z2;
        this.priority = i5;
        this.volumeSteps = i6;
    }

    @Override // MediaSource
    public int getDuration() {
        return this.duration;
    }

    @Override // MediaSource
    public int getChannels() {
        return this.channels;
    }

    @Override // MediaSource
    public int getBlockSize() {
        return this.blockSize;
    }

    @Override // MediaSource
    public boolean isLooping() {
        return this.looping;
    }

    public int getVolumeSteps() {
        return this.volumeSteps;
    }

    @Override // MediaSource
    public int getPriority() {
        return this.priority;
    }

    @Override // MediaSource
    public void setVolume(int i) {
        this.volume = i;
    }

    public String getMimeType() {
        switch (this.typeCode) {
            case 1:
                return "audio/midi";
            case 2:
                return "audio/x-wav";
            case 3:
                return "audio/mpeg";
            default:
                return null;
        }
    }
}
