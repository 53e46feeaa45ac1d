/**
 * Moves an integer value toward a target over time for a MediaSource, and subclasses apply it
 * through applyValue and applyIfAllowed. The mode field records the phase: 0 idle, 1 rising, 2
 * holding, 3 falling to zero, and 4 suspended until tryResume. animateTo, startTransition and
 * beginHide set the start value, target, start time and duration. update interpolates linearly
 * from these using AppTHQblob.getTime and advances the mode when the target is reached. The
 * source's getChannels value picks the slot that gates resuming and scales the displayed value.
 */
public abstract class ValueTransition {
    private int mode;
    public MediaSource source;
    private int startTime;
    private int targetValue;
    private int duration;
    private int value;
    private int startValue;

    public abstract void onSourceChanged();

    public abstract void onModeChanged();

    public abstract boolean applyIfAllowed(int i);

    public abstract void onFinished();

    public abstract void applyValue(int i);

    public abstract Object getHandle();

    public abstract boolean isComplete();

    /**
     * onSourceChanged runs before the field is replaced, so a subclass still sees the old source;
     * a null argument skips that call.
     */
    public final void setSource(MediaSource mediaSource) {
        if (mediaSource != null) {
            onSourceChanged();
        }
        this.source = mediaSource;
        onModeChanged();
    }

    /**
     * beginHide(0) first resets or clears the mode, and the mode is then overwritten. A looping
     * source with nonzero getChannels that was rising or holding is parked in mode 4; every other
     * case ends in mode 0.
     */
    public final void stop(boolean z) {
        if (this.source == null) {
            return;
        }
        int i = 0;
        if (this.source.getChannels() != 0 && this.source.isLooping() && this.mode != 3 && this.mode != 0) {
            i = 4;
        }
        beginHide(0);
        this.mode = i;
        if (z) {
            onSourceChanged();
        }
    }

    public final void tryResume() {
        // Resumes only when the slot matching getChannels is active; any other channel value
        // resumes without a check, jumping straight to the stored target.
        if (this.mode == 4 && this.source != null) {
            int channels = this.source.getChannels();
            if (channels == 2) {
                if (!AppTHQblob.isSlot2Active()) {
                    return;
                }
            } else if (channels == 1) {
                if (!AppTHQblob.isSlot1Active()) {
                    return;
                }
            } else if (channels == 0 && !AppTHQblob.isSlot0Active()) {
                return;
            }
            startTransition(0, this.targetValue);
        }
    }

    /**
     * Already at the value: holds in mode 2, or goes idle for a target of 0. Suspended: only the
     * target changes. A nonzero i starts a timed move from the current value, and i of 0 applies
     * the target at once.
     */
    public final void animateTo(int i, int i2) {
        if (this.value == i2) {
            this.targetValue = i2;
            this.mode = i2 == 0 ? 0 : 2;
        } else if (this.mode == 4) {
            this.targetValue = i2;
        } else if (i != 0) {
            this.mode = 1;
            this.startValue = this.value;
            this.targetValue = i2;
            this.startTime = AppTHQblob.getTime();
            this.duration = i;
        } else {
            this.mode = 2;
            setCurrentValue(i2);
            this.targetValue = i2;
        }
    }

    public final boolean startTransition(int i, int i2) {
        this.targetValue = i2;
        if (getHandle() == null) {
            setSource(this.source);
        }
        // A timed start always begins at 0: startTransition(500, 80) applies 0 now and update
        // reaches 80 after 500 time units.
        if (i != 0) {
            this.mode = 1;
            this.value = 0;
            this.startValue = 0;
        } else {
            this.mode = 2;
            this.value = i2;
        }
        boolean trySetValue = trySetValue(this.value);
        this.startTime = AppTHQblob.getTime();
        this.duration = i;
        return trySetValue;
    }

    public final boolean trySetValue(int i) {
        try {
            return applyIfAllowed(i);
        } catch (Exception unused) {
            return false;
        }
    }

    public final void reset() {
        try {
            this.value = 0;
            onFinished();
        } catch (Exception unused) {
        }
    }

    /**
     * When z is false, a suspended transition counts as inactive.
     */
    public final boolean isActive(boolean z) {
        if (!z && this.mode == 4) {
            return false;
        }
        return this.source != null && (this.mode == 4 || !(this.mode == 0 || !this.source.isLooping()) || (getHandle() != null && isComplete()));
    }

    public final void beginHide(int i) {
        if (this.mode == 0) {
            return;
        }
        if (this.mode == 4) {
            this.mode = 0;
        } else if (i != 0) {
            this.mode = 3;
            this.startValue = this.value;
            this.startTime = AppTHQblob.getTime();
            this.duration = i;
            this.targetValue = 0;
        } else {
            this.mode = 0;
            reset();
        }
    }

    public final int getLevel() {
        if (this.mode == 0) {
            return 0;
        }
        // During a fade-out the level drops to 0 after half the duration; a start of 1000 with
        // duration 400 gives 0 once the time passes 1200.
        return (this.mode != 3 || AppTHQblob.getTime() <= this.startTime + (this.duration >> 1)) ? this.source.getBlockSize() : 0;
    }

    public final MediaSource getSource() {
        return this.source;
    }

    public final int getGoal() {
        return this.targetValue;
    }

    public final int toDisplayValue(int i) {
        // Scales by the slot value divided by 4 and clamps the result to 1..100: 50 with slot
        // value 2 gives 25, and 0 gives 1.
        return AppTHQblob.clamp((i * AppTHQblob.getSlotValue(this.source.getChannels())) / 4, 1, 100);
    }

    public final void setCurrentValue(int i) {
        this.value = i;
        applyValue(toDisplayValue(i));
    }

    public final void update() {
        // A dirty slot reapplies the current value so that a changed slot scale takes effect.
        if (AppTHQblob.isDirty(this.source.getChannels())) {
            setCurrentValue(this.value);
        }
        if (this.mode != 4 && this.value != this.targetValue) {
            if (this.duration == 0) {
                setCurrentValue(this.targetValue);
            } else {
                // Linear interpolation on the elapsed time passed through clampElapsed: start 0,
                // target 80, duration 400 and elapsed 100 give 20.
                setCurrentValue(this.startValue + (((this.targetValue - this.startValue) * AppTHQblob.clampElapsed(AppTHQblob.getTime() - this.startTime, this.duration)) / this.duration));
            }
        }
        if (this.mode == 1 && this.value == this.targetValue) {
            this.mode = 2;
        }
        // A fade-out that reaches zero returns to idle and calls reset, which clears the value and
        // calls onFinished, swallowing any exception.
        if (this.mode == 3 && this.targetValue == 0 && this.value == 0) {
            this.mode = 0;
            reset();
        }
    }

    public final boolean isMoving() {
        return this.mode != 0 && this.mode != 4 && !isComplete();
    }
}
