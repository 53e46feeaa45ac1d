/*
 * Moves, collides and draws the player (type 0) and the creatures of types 9 to 12. For the
 * player, update runs applyMovement to turn, slow down and place nextPos, probing the cells ahead
 * through tryAdvance, tryAdjacentSteps and tryStep, which bounce the heading via turnAway and
 * moveTo or smash tiles via performAction. update2 then commits nextPos, ends lunges begun by
 * setTarget and calls steer, which turns input into speed for the next tick. Player state is
 * static, so every instance shares it, and constructing a type 0 Creature resets it. Types 9 and
 * 10 choose nextPos in update and commit it in onActivated; render and the static spawn methods
 * draw.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends GameObject {

    // ================================================================
    //  Movement tables
    // ================================================================

    private static final int[] speedScales = {0x1000, 0x1400, 0x1800, 0x2000};
    /**
     * Indexed by AppTHQblob.blobSize (0..3). Gives the player's size and the probe distance in
     * tryAdjacentSteps.
     */
    public static final int[] playerSizes = {13680, 19620, 23560, 27500};
    /**
     * Per-update step of the chasers in whole units, indexed by type - 9: type 9 moves 1 and type
     * 10 moves 2. Each is shifted left by 12 before use.
     */
    private static final byte[] stepSizes = {1, 2};

    // ================================================================
    //  Player state
    // ================================================================

    private long nextPos;
    /**
     * Heading after applyMovement's half-way turn toward desiredHeading plus its speed wobble.
     * update2 copies it into heading, and the collision probes aim along it.
     */
    private static int smoothedHeading;
    /**
     * Player position as last committed by update2; resume puts the player back there.
     */
    private static long lastPos;

    /**
     * Facing on a 512-unit circle, the wrap wrappedDelta uses. For the player it trails
     * desiredHeading by half the gap each tick; chasers point it straight at their target.
     */
    public int heading;
    /**
     * Player speed, shared by all instances. applyMovement takes friction off it every tick, steer
     * adds to it, and both steer paths cap it at 0x214000.
     */
    public static int speed;
    /**
     * Heading that steer asks for. applyMovement closes half of the wrapped gap to it per tick,
     * and resetMotion and moveTo set it equal to heading.
     */
    public static int desiredHeading;

    /**
     * Set when steer halves speed for a sharp turn. While it stays set below speed 0x50000,
     * repeating the same direction is ignored for three steer calls and goes through on the
     * fourth; a different direction clears it at once.
     */
    private static boolean turnLocked;
    /**
     * True when applyMovement's tryAdvance found the path blocked. update2 then drops any target
     * and skips steer, and onActivated does not commit while it is set.
     */
    public boolean idle;

    /**
     * Heading held before the latest moveTo turn. moveTo skips a new turn that lands within 2
     * units of it on the very next animPhase.
     */
    public static int previousHeading;
    /**
     * True after applyMovement advanced without being blocked, false when it held position.
     */
    public static boolean moving;
    /**
     * Speed seen by the previous update2, used to notice speed starting from or falling to zero.
     */
    private static int prevSpeed;
    /**
     * currentTime() when speed last changed between zero and non-zero; drawBody times its 400-unit
     * grow or shrink of the side sprites from it.
     */
    private static int stateTimestamp;
    /**
     * True when that change was to a stop. drawBody then grows the side sprites in over 400 time
     * units and keeps them; false shrinks them to nothing over 400 units.
     */
    private static boolean wasAccelerating;

    /**
     * pendingDirection on the last steer call that changed speed; repeating it soon after a
     * release triggers pursuit.
     */
    private static int lastOrder;
    /**
     * playTime() when the direction keys were last released, or -1 before any release; steer
     * measures the double-press window from it.
     */
    private static int lastCommandTime;
    /**
     * Direction bit set (1, 2, 4, 8 or a two-bit mix) that steer acts on; 0 means no input.
     */
    private static int pendingDirection;
    /**
     * Direction that was held when turnLocked was set.
     */
    private static int lastDirection;
    /**
     * steer calls spent under turnLocked at low speed; cleared whenever speed exceeds 0x50000.
     */
    private static int turnCount;
    /**
     * Double-press flag; steer sets it, uses it and clears it within one call.
     */
    private static boolean pursuing;
    /**
     * animPhase of the last moveTo call, compared by moveTo to spot turns on consecutive phases.
     */
    private static int moveCooldown;

    /**
     * Object the player is lunging at, or null. While set, applyMovement places the player by
     * blendedPosition and update2 skips steer.
     */
    public static GameObject target;
    /**
     * Set by a second attack press during a lunge; when the lunge ends, update2 starts a new one
     * on AppTHQblob.focusEntity.
     */
    public static boolean targetLocked;
    /**
     * Player position when the lunge began, the start point blendedPosition mixes from.
     */
    private static long targetPosLong;
    /**
     * Ticks a lunge lasts, from targetDistanceScale, never below 1.
     */
    private static int chaseDuration;
    /**
     * Ticks elapsed in the lunge; update2 ends it when this reaches chaseDuration.
     */
    private static int chaseTicks;
    /**
     * 1 / chaseDuration in 12-bit fixed point, so chaseTicks times it runs from 0 to 1 over the
     * lunge.
     */
    private static int angleOffset;
    /**
     * Set when a lunge hits; nextComboStep counts comboStep up to 8 and then clears it.
     */
    private static boolean inCombat;
    private static int comboStep;

    // Animation kick arrays, used by player rendering
    public static int[] kickVelocity = {0, 0};
    /**
     * Per-axis amount removed from kickAmount on each updateKicks call, overwritten by every
     * addKick.
     */
    public static int[] kickDecay = {0, 0};
    /**
     * Remaining kick strength per axis; addKick only raises it and updateKicks lowers it to 0.
     */
    public static int[] kickAmount = {0, 0};
    /**
     * Current oscillation per axis, the cosine of the phase scaled by the amount, reset to 0 when
     * the kick ends.
     */
    public static int[] kickOffset = {0, 0};
    /**
     * Smoothed kickOffset; drawBody averages the old value with the new offset every frame and
     * shrinks that body axis by it.
     */
    public static int[] kickDisplacement = {0, 0};
    /**
     * Heading captured by drawBody before its layer loop; every sprite and dot offset there turns
     * by it.
     */
    private static int renderAngle = -1;
    /**
     * Per-axis body stretch out of 256. drawBody eases the axis across the heading toward a
     * speed-based level by 1/8 per frame and the other axis back toward 255.
     */
    public static int[] shadeColor = {0xFF, 0xFF};

    /**
     * Each method first compares one of these four keys with the matching entry of
     * Guard.constantValues and, when they differ, returns at once with 0, false, 0L or no effect.
     */
    public static int tamperKey14 = 43462;
    public static int tamperKey15 = 35403;
    public static int tamperKey16 = 64315;
    public static int tamperKey17 = 21638;

    // ================================================================
    //  Constructor
    // ================================================================

    public Creature(byte objectType, int lifespan) {
        // Positions start at 0L; beginMove is what places the player at a tile centre.
        super(AppTHQblob.instance, objectType, 0L, lifespan);

        // A type 0 instance clears the static player state left from any earlier player. Every
        // other type only sets nextPos to -1L, the value onActivated reads as nothing pending.
        if (objectType == 0) {
            // Player singleton init
            lastOrder = 0;
            lastDirection = 0;
            lastCommandTime = -1;
            previousHeading = -1;
            turnLocked = false;
            turnCount = 0;
            pursuing = false;
            target = null;
            targetLocked = false;
            inCombat = false;
            comboStep = 0;
            wasAccelerating = true;
            stateTimestamp = 0;
            prevSpeed = 0;
        } else {
            // Non-player default
            nextPos = -1L;
        }
    }

    // ================================================================
    //  Player methods
    // ================================================================

    public final void resetMotion() {
        if (tamperKey16 != Guard.constantValues[16]) return;
        // Zeroing stepVector stops tryAdvance from treating the player as moving.
        speed = 0;
        // Making both headings equal heading leaves applyMovement no gap to turn through, so the
        // player keeps facing where it stopped.
        desiredHeading = heading;
        smoothedHeading = heading;
        stepVector = 0L;
        idle = false;
        AppTHQblob.snapCamera();
    }

    public static final int angleForDirection(int direction) {
        if (tamperKey14 != Guard.constantValues[14]) return 0;
        // Directions are bit sets: 1, 2 and 4 map to 0x80, 0x00 and 0x180, while 8 and any
        // unlisted value fall to the final 0x100. Each two-bit mix gives the angle midway, for
        // example 3 = 1|2 gives 0x40, between 0x80 and 0.
        if (direction == 9) return 0xC0;
        if (direction == 3) return 0x40;
        if (direction == 12) return 0x140;
        if (direction == 6) return 0x1C0;
        if (direction == 1) return 0x80;
        if (direction == 2) return 0x00;
        if (direction == 4) return 0x180;
        return 0x100;
    }

    public final void beginMove(int tileX, int tileY, int angle) {
        if (tamperKey14 != Guard.constantValues[14]) return;
        // Type 0 makes update, onActivated, render and the contact rules treat this instance as
        // the player.
        type = 0;
        heading = angle;
        moveCooldown = 0;
        stateTimestamp = 0;
        wasAccelerating = true;
        prevSpeed = 0;
        long center = AppTHQblob.tileCenterPixel(tileX, tileY);
        // An inactive object is placed with setPosition and an active one with setPackedPosition;
        // the camera and nextPos use the same centre either way.
        if (!active) {
            setPosition(center);
        } else {
            setPackedPosition(center);
        }
        AppTHQblob.setCameraPosition(center, true);
        // Setting nextPos to the new position keeps the next update2 commit from moving the player
        // back to an old spot.
        nextPos = packedPosition;
        resetMotion();
        moving = false;
        AppTHQblob.updateCamera();
        updateOnScreen(tileX, tileY);
    }

    private static final int wrappedDelta(int from, int to) {
        if (tamperKey17 != Guard.constantValues[17]) return 0;
        int delta;
        // Signed shortest turn on the 512-unit circle, for angles within 0..511. From 500 to 10
        // gives 512 - 500 + 10 = 22, from 10 to 500 gives -22, and from 100 to 200 gives 100.
        if (from > 256 && to < from - 256) {
            delta = 512 - from + to;
        } else if (to > 256 && from < to - 256) {
            delta = -(512 - to + from);
        } else {
            delta = to - from;
        }
        return delta;
    }

    public static final long blendedPosition(int framesActive) {
        if (tamperKey17 != Guard.constantValues[17]) return 0L;
        // blend runs from 0 to 511 over the lunge. With chaseDuration 4, angleOffset is 0x400, a
        // quarter, so at tick 2 the product is 0x800, a half, and blend comes out 255, about
        // midway.
        int blend = AppTHQblob.fixedMul(AppTHQblob.fixedMul(framesActive << 12, angleOffset), 0x1FF000) >> 12;
        int startX = AppTHQblob.highInt(targetPosLong);
        int startY = AppTHQblob.lowInt(targetPosLong);
        // The end point is the target's current position, read every tick, so a moving target is
        // followed. target must be non-null, which applyMovement checks before calling.
        int rx = AppTHQblob.highInt(target.packedPosition);
        int ry = AppTHQblob.lowInt(target.packedPosition);
        // Each axis is mixed as (start * (511 - blend) + target * blend) >> 9.
        return AppTHQblob.packLong(
                (startX * (0x1FF - blend) + rx * blend) >> 9,
                (startY * (0x1FF - blend) + ry * blend) >> 9);
    }

    public final void update2() {
        if (tamperKey16 != Guard.constantValues[16]) return;

        if (target != null) {
            // Blocked mid-lunge: the lunge is dropped and all headings come from the last step,
            // with the same negated angle applyMovement uses.
            if (idle) {
                target = null;
                targetLocked = false;
                smoothedHeading = AppTHQblob.toTableIndex(-AppTHQblob.angleOf(stepVector));
                heading = smoothedHeading;
                desiredHeading = heading;
            } else {
                chaseTicks++;
                // The lunge ends on its last tick. Below 0x50000 speed is raised to 0x50000,
                // otherwise it is halved; types 11 and 12 get a second effect and 100 points,
                // other types 40.
                if (chaseTicks >= chaseDuration) {
                    if (speed < 0x50000) {
                        speed = 0x50000;
                    } else {
                        speed >>= 1;
                    }
                    AppTHQblob.startEffect(3, target.packedPosition);
                    if (target.type == 11 || target.type == 12) {
                        AppTHQblob.startEffect(3, target.packedPosition);
                    }
                    AppTHQblob.addScore(((target.type == 11 || target.type == 12) ? 100 : 40), false);
                    AppTHQblob.addTime(5000, true);
                    target.removeFromWorld();
                    target = null;
                    inCombat = true;
                    comboStep = 0;
                    // A locked follow-up lunges at focusEntity. setTarget's resetMotion sets speed
                    // to 0, replacing the value chosen above.
                    if (targetLocked) {
                        if (AppTHQblob.focusEntity != null) {
                            setTarget(AppTHQblob.focusEntity);
                        }
                        targetLocked = false;
                    }
                }
            }
        }

        // Record when speed starts or stops, for drawBody's side-sprite fade.
        if (prevSpeed != 0 && speed == 0) {
            stateTimestamp = AppTHQblob.gameScreen.currentTime();
            wasAccelerating = true;
        } else if (speed != 0 && prevSpeed == 0) {
            stateTimestamp = AppTHQblob.gameScreen.currentTime();
            wasAccelerating = false;
        }

        prevSpeed = speed;
        // Commit the step applyMovement computed and remember it for resume.
        setPackedPosition(nextPos);
        heading = smoothedHeading;
        lastPos = nextPos;
        // Input is read only outside a lunge and when not blocked. steer's changes to speed and
        // desiredHeading take effect on the next applyMovement.
        if (target == null) {
            AppTHQblob.aimCameraAt(getTileX(), getTileY());
            if (!idle) {
                steer();
            }
        }
    }

    public final void resume() {
        if (tamperKey17 != Guard.constantValues[17]) return;
        setPackedPosition(lastPos);
        resetMotion();
    }

    public final void update() {
        if (tamperKey14 != Guard.constantValues[14]) return;
        int tileX = getTileX();
        int tileY = getTileY();
        updateOnScreen(tileX, tileY);

        // Type 0 goes to applyMovement and returns before the neighbour check at the end. Types 9
        // and 10 chase, and other types only run that check.
        switch (type) {
            case 0:
                applyMovement();
                return;

            case 9:
            case 10: {
                idle = false;
                // A chaser in the same group as the player's lunge target stops.
                if (target != null && group == target.group) {
                    stepVector = 0L;
                    return;
                }
                // Range is in whole units: type 9 reacts within 100 and type 10 within 130. The
                // squared gap must be below range squared and above 4, so a far target or one
                // within 2 units leaves nextPos as it was. With dx 60 and dy 80, distSq is 10000,
                // so type 9 stays and type 10 moves.
                int range = (type == 9) ? 100 : 130;
                int rangeSq = range * range;
                int minDist = 4;
                // targetPos is the vector from this creature to the chosen target, not an absolute
                // position; -1L means no candidate.
                long targetPos = findNearestTarget();
                if (targetPos == -1L) {
                    stepVector = 0L;
                    return;
                }
                int dx = AppTHQblob.highInt(targetPos) >> 12;
                int dy = AppTHQblob.lowInt(targetPos) >> 12;
                int distSq = dx * dx + dy * dy;
                if (distSq < rangeSq && distSq > minDist) {
                    heading = AppTHQblob.angleOf(targetPos);
                    int blocked = blockedDirections(tileX, tileY, heading);
                    int typeIndex = type - 9;
                    // With nothing in the way, the chaser steps its stepSizes length along the
                    // heading straight at the target.
                    if (blocked == 0) {
                        int step = stepSizes[typeIndex] << 12;
                        stepVector = AppTHQblob.packLong(
                                AppTHQblob.cosScaled(heading, step),
                                AppTHQblob.sineScaled(heading, step));
                        nextPos = AppTHQblob.addFixed(packedPosition, stepVector);
                    } else {
                        // Blocked: slide along the free axis toward the target, only while that
                        // axis is still more than 4 units off. A mask with bits on both axes, such
                        // as 6, matches neither branch and leaves nextPos unchanged.
                        int px = AppTHQblob.highInt(packedPosition);
                        int py = AppTHQblob.lowInt(packedPosition);
                        if (blocked == 2 || blocked == 8) {
                            int step = (dy > 0) ? (stepSizes[typeIndex] << 12) : -(stepSizes[typeIndex] << 12);
                            if (dy < 0) dy = -dy;
                            if (dy > 4) {
                                nextPos = AppTHQblob.packLong(px, py + step);
                            }
                        } else if (blocked == 1 || blocked == 4) {
                            int step2 = (dx > 0) ? (stepSizes[typeIndex] << 12) : -(stepSizes[typeIndex] << 12);
                            if (dx < 0) dx = -dx;
                            if (dx > 4) {
                                nextPos = AppTHQblob.packLong(px + step2, py);
                            }
                        }
                    }
                }
                break;
            }
        }

        // Cancel the pending move when another object sits at it; a chaser with nothing pending is
        // checked at its current position.
        long checkPos = nextPos != -1L ? nextPos : packedPosition;
        if (hasNeighbor(checkPos)) {
            nextPos = packedPosition;
        }
    }

    private final void applyMovement() {
        if (tamperKey17 != Guard.constantValues[17]) return;

        // Turn by half of the shortest gap per tick: heading 0 with desiredHeading 100 gives
        // smoothedHeading 50.
        int wrapped = wrappedDelta(heading, desiredHeading);
        smoothedHeading = AppTHQblob.addAngle(heading, wrapped >> 1);

        // From speed 0x60000 up, j = speed >> 17 adds a random wobble of j minus randomMod(2j); at
        // the 0x214000 cap, j is 16.
        if ((speed >> 17) > 2) {
            smoothedHeading += (speed >> 17) - AppTHQblob.randomMod((speed >> 17) << 1);
        }
        smoothedHeading = AppTHQblob.toTableIndex(smoothedHeading);

        // Friction is 0x5000 per tick up to 0x10A000 and 0x9600 above, eight times that while the
        // timer runs. At 0x5000 per tick a speed of 0x10A000 takes 54 ticks to reach 0; with the
        // timer running it takes 7.
        int accel = (speed > 0x10A000) ? 0x9600 : 0x5000;
        if (AppTHQblob.isTimerRunning()) {
            accel <<= 3;
            if (speed > 0x50000) {
                AppTHQblob.startEffect(6, packedPosition);
            }
        }
        speed -= accel;
        if (speed < 0) speed = 0;

        // During a lunge the position comes from blendedPosition and stepVector is derived from
        // it, so speed plays no part.
        if (target != null) {
            nextPos = blendedPosition(chaseTicks);
            stepVector = AppTHQblob.subFixed(nextPos, packedPosition);
            smoothedHeading = AppTHQblob.toTableIndex(-AppTHQblob.angleOf(stepVector));
            heading = smoothedHeading;
            desiredHeading = heading;
        } else if (speed != 0) {
            // The per-tick step is speed/50 along the smoothed heading. stepVector holds this step
            // vector, and tryAdvance relies on it being 0 when still.
            stepVector = AppTHQblob.toVector(smoothedHeading,
                    AppTHQblob.fixedDiv(speed, AppTHQblob.toFixed(50)));
            nextPos = AppTHQblob.addFixed(packedPosition, stepVector);
        } else {
            stepVector = 0L;
            nextPos = packedPosition;
        }

        // tryAdvance returns true when blocked, and the player then stays put this tick.
        if (!tryAdvance()) {
            idle = false;
            moving = true;
        } else {
            idle = true;
            nextPos = packedPosition;
            moving = false;
        }
    }

    public final void onActivated() {
        if (tamperKey16 != Guard.constantValues[16]) return;
        // The player only reads input here. A chaser commits the nextPos from update once and
        // marks it consumed with -1L.
        if (type == 0) {
            updateDirectionInput();
        } else if (!idle && nextPos != -1L) {
            setPackedPosition(nextPos);
            nextPos = -1L;
        }
    }

    private final void updateDirectionInput() {
        if (tamperKey15 != Guard.constantValues[15]) return;
        // While the timer runs in an active game, keys are ignored and a direction is forced
        // inside the 5-tile band at the map edges, tested in the order left x, top y, bottom y,
        // right x. Elsewhere pendingDirection keeps its value.
        if (AppTHQblob.timerRunning && AppTHQblob.gameActive) {
            if (getTileX() < 5) {
                pendingDirection = 8;
            } else if (getTileY() < 5) {
                pendingDirection = 1;
            } else if (getTileY() > AppTHQblob.mapHeight - 5) {
                pendingDirection = 4;
            } else if (getTileX() > AppTHQblob.mapWidth - 5) {
                pendingDirection = 2;
            }
        } else {
            int collected = AppTHQblob.directionKeys(true);
            if (collected != 0) {
                pendingDirection = collected;
            } else if (pendingDirection != 0) {
                lastCommandTime = AppTHQblob.playTime();
                pendingDirection = 0;
                turnLocked = false;
            }
            // Attack is refused at colorIndex 8. Both input masks are cleared so that one press
            // makes one request.
            if (AppTHQblob.isAttackPressed() && AppTHQblob.colorIndex != 8) {
                requestTarget();
                AppTHQblob.clearPressedMask();
                AppTHQblob.clearHeldMask();
            }
        }
    }

    public final void requestTarget() {
        if (tamperKey14 != Guard.constantValues[14]) return;
        // A press during a lunge only queues a follow-up; otherwise a lunge starts on focusEntity
        // if there is one.
        if (target != null) {
            targetLocked = true;
        } else if (AppTHQblob.focusEntity != null) {
            setTarget(AppTHQblob.focusEntity);
            targetLocked = false;
        }
    }

    public final void setTarget(GameObject newTarget) {
        if (tamperKey15 != Guard.constantValues[15]) return;
        // resetMotion runs first, so speed and step are 0 when the lunge starts.
        resetMotion();
        // target must be stored before targetDistanceScale, which reads it.
        target = newTarget;
        targetPosLong = packedPosition;
        // A target 40 units away gives isqrt(1600) >> 2 = 10 ticks, and angleOffset becomes
        // fixedDiv(0x1000, 0xA000), about 0x199.
        chaseDuration = targetDistanceScale();
        chaseTicks = 0;
        angleOffset = AppTHQblob.fixedDiv(0x1000, chaseDuration << 12);
    }

    private final void steer() {
        if (tamperKey17 != Guard.constantValues[17]) return;

        // Turn-lock counting restarts whenever the player is fast.
        if (speed > 0x50000) {
            turnCount = 0;
        }

        // Runs only with a direction held or pursuit pending; with no input, speed is left to
        // friction.
        if (pendingDirection != 0 || pursuing) {
            int now = AppTHQblob.playTime();
            int dir;
            if (pendingDirection != 0) {
                dir = angleForDirection(pendingDirection);
            } else {
                dir = heading;
            }
            // The kick axis follows the chosen direction: kind 1 for angles near 0 or 0x100, kind
            // 0 otherwise.
            addKick(isHorizontalAngle(dir) ? 1 : 0, 0xC0, 8);

            // Current velocity: speed along desiredHeading.
            long motion = AppTHQblob.toVector(desiredHeading, speed);

            // A second press of the same direction within 0x7D (125) playTime() units of the last
            // release switches to pursuit for this tick.
            if (lastCommandTime != -1 && (now - lastCommandTime) < 0x7D && lastOrder == pendingDirection) {
                pursuing = true;
            }

            if (!pursuing) {
                // Sharp-turn brake: if the current velocity plus a vector of the same length
                // toward dir is shorter than 100 units (0x2710 is 100 squared), speed halves and
                // the turn waits. At speed 0x64000, 100 units, the sum's length is 200 times the
                // cosine of half the turn, so any turn wider than 120 degrees brakes.
                if (speed > 0x50000) {
                    long probe = AppTHQblob.addFixed(motion, AppTHQblob.toVector(dir, speed));
                    int cx = AppTHQblob.highInt(probe) >> 12;
                    int cy = AppTHQblob.lowInt(probe) >> 12;
                    if (cx * cx + cy * cy < 0x2710) {
                        speed >>= 1;
                        turnLocked = true;
                        lastDirection = pendingDirection;
                        return;
                    }
                } else if (turnLocked) {
                    turnCount++;
                    if (turnCount < 4) {
                        if (pendingDirection == lastDirection) return;
                        turnCount = 0;
                        turnLocked = false;
                    }
                }
            }

            desiredHeading = dir;
            // Pursuit uses a bigger impulse and the absolute cap. A normal press cannot push speed
            // past 0x10A000, or past the current speed if already faster; below 0x50000 it also
            // snaps the facing to dir, and at or below 0x50000 the impulse is halved.
            int scale;
            int speedCap;
            if (pursuing) {
                scale = scaledSpeed(0xE1000);
                speedCap = 0x214000;
            } else {
                speedCap = (speed <= 0x10A000) ? 0x10A000 : speed;
                scale = (speed > 0x50000) ? scaledSpeed(0x64000) : (scaledSpeed(0x64000) >> 1);
                if (speed < 0x50000) {
                    heading = dir;
                    smoothedHeading = dir;
                }
            }

            // The new velocity is the old one plus the impulse along dir, and its length becomes
            // the new speed. From rest at blobSize 3 the impulse is scaledSpeed(0x64000) >> 1 =
            // 0x32000, so one press gives speed 0x32000.
            long moved = AppTHQblob.addFixed(motion, AppTHQblob.toVector(dir, scale));
            if (pursuing) {
                // Pursuit speed is the length of the combined vector scaled by 1/0x5000 and
                // multiplied by 12 + 2·blobSize, that is 12 to 18 for sizes 0 to 3.
                long vec = AppTHQblob.packLong(
                        AppTHQblob.fixedDiv(AppTHQblob.highInt(moved), 0x5000),
                        AppTHQblob.fixedDiv(AppTHQblob.lowInt(moved), 0x5000));
                speed = AppTHQblob.fixedSqrt(
                        AppTHQblob.fixedMul(AppTHQblob.dot(vec, vec), (12 + (AppTHQblob.blobSize << 1)) << 12));
                pursuing = false;
            } else {
                speed = AppTHQblob.fixedSqrt(AppTHQblob.dot(moved, moved));
            }
            if (speed > speedCap) {
                speed = speedCap;
            }
            // Whatever the path, speed never leaves steer above 0x214000.
            if (speed > 0x214000) {
                speed = 0x214000;
            }
            // lastOrder changes only when the press took effect; the early returns above leave it
            // as it was.
            lastOrder = pendingDirection;
        }
    }

    private static final int scaledSpeed(int baseSpeed) {
        if (tamperKey17 != Guard.constantValues[17]) return 0;
        // AppTHQblob.blobSize must be 0..3 to index this table. Size 0 divides by 0x1000 and doubles
        // the base, while size 3 divides by 0x2000 and leaves it unchanged.
        return AppTHQblob.fixedDiv(baseSpeed << 1, speedScales[AppTHQblob.blobSize]);
    }

    // Applies the effect of entering a special tile; returns true when the tile was smashed.
    public final boolean performAction(int col, int row, int flags, int tileType) {
        if (tamperKey17 != Guard.constantValues[17]) return false;
        boolean allowed = false;

        // Tiles 1 and 2 break from blobSize 1, and 8 and 9 from size 2. The pairs 3/11 and 96/95
        // switch one way below colorIndex 7 for +100 points, turning flags 10 into 14, and back at
        // colorIndex 8 for -100, turning 14 into 10; these never count as smashed. Other tiles do
        // nothing.
        switch (tileType) {
            case 1:
            case 2:
                allowed = AppTHQblob.blobSize >= 1;
                break;

            case 8:
            case 9:
                allowed = AppTHQblob.blobSize >= 2;
                break;

            case 3:
                if (AppTHQblob.colorIndex < 7) {
                    AppTHQblob.setTile(col, row, (byte) 11);
                    AppTHQblob.startEffect(1, packedPosition);
                    AppTHQblob.markCellDirty(col, row);
                    AppTHQblob.addScore(100, false);
                    if (flags == 10) {
                        AppTHQblob.setCellFlags(col, row, (byte) 14);
                    }
                }
                break;

            case 11:
                if (AppTHQblob.colorIndex == 8) {
                    AppTHQblob.setTile(col, row, (byte) 3);
                    AppTHQblob.markCellDirty(col, row);
                    AppTHQblob.addScore(-100, false);
                    if (flags == 14) {
                        AppTHQblob.setCellFlags(col, row, (byte) 10);
                    }
                }
                break;

            case 95:
                if (AppTHQblob.colorIndex == 8) {
                    AppTHQblob.setTile(col, row, (byte) 96);
                    AppTHQblob.markCellDirty(col, row);
                    AppTHQblob.addScore(-100, false);
                    if (flags == 14) {
                        AppTHQblob.setCellFlags(col, row, (byte) 10);
                    }
                }
                break;

            case 96:
                if (AppTHQblob.colorIndex < 7) {
                    AppTHQblob.setTile(col, row, (byte) 95);
                    AppTHQblob.startEffect(1, packedPosition);
                    AppTHQblob.markCellDirty(col, row);
                    AppTHQblob.addScore(100, false);
                    if (flags == 10) {
                        AppTHQblob.setCellFlags(col, row, (byte) 14);
                    }
                }
                break;
        }

        // A smashed tile is cleared and reported, so tryStep lets the player through.
        if (allowed) {
            AppTHQblob.clearCell(tileType, col, row, true);
            return true;
        }
        return false;
    }

    private final boolean tryAdvance() {
        if (tamperKey15 != Guard.constantValues[15]) return false;
        // Returns true when the step is blocked. A still player only checks for an overlapping
        // object.
        if (stepVector == 0L) {
            return hasNeighbor(packedPosition);
        }

        boolean inside = AppTHQblob.isInside(nextPos);
        // Leaving the map while the timer runs removes the player with an effect; otherwise the
        // step is dropped and counted as blocked.
        if (!inside) {
            if (AppTHQblob.timerRunning) {
                AppTHQblob.startEffect(8, packedPosition);
                removeFromWorld();
                return true;
            }
            stepVector = 0L;
            return true;
        }
        // Cell probes run first; overlap with an object at nextPos is checked only when no probe
        // bounced.
        return tryAdjacentSteps() || hasNeighbor(nextPos);
    }

    // ================================================================
    //  Shared: size and distance
    // ================================================================

    public final int getSize() {
        if (tamperKey15 != Guard.constantValues[15]) return 0;
        // The player's size comes from playerSizes by blobSize; types 9 to 11 are 12 units, type
        // 12 is 48, and any other type is 0.
        switch (type) {
            case 0:
                return playerSizes[AppTHQblob.blobSize];
            case 11:
            case 10:
            case 9:
                return AppTHQblob.toFixed(12);
            case 12:
                return AppTHQblob.toFixed(48);
        }
        return 0;
    }

    private final boolean tryAdjacentSteps() {
        if (tamperKey17 != Guard.constantValues[17]) return false;
        // Three probes at the player's size from nextPos: straight ahead along smoothedHeading and
        // a quarter turn (128) to each side. Each is paired with the same offset from the current
        // position along heading, used as its landing point.
        int range = playerSizes[AppTHQblob.blobSize];
        long p1 = AppTHQblob.addFixed(nextPos, AppTHQblob.toVector(smoothedHeading, range));
        long p2 = AppTHQblob.addFixed(nextPos, AppTHQblob.toVector(smoothedHeading + 128, range));
        long p3 = AppTHQblob.addFixed(nextPos, AppTHQblob.toVector(smoothedHeading - 128, range));

        // tryStep returns true only for the front probe, so the result is true only when the front
        // hit a cell and bounced. The side probes only nudge the heading, and both run whenever
        // the front is clear.
        boolean moved = tryStep(p1, AppTHQblob.addFixed(packedPosition, AppTHQblob.toVector(heading, range)), true, false);
        if (!moved) {
            moved = tryStep(p2, AppTHQblob.addFixed(packedPosition, AppTHQblob.toVector(heading + 128, range)), false, false);
        }
        if (!moved) {
            moved = tryStep(p3, AppTHQblob.addFixed(packedPosition, AppTHQblob.toVector(heading - 128, range)), false, true);
        }
        return moved;
    }

    private final boolean tryStep(long probe, long landing, boolean front, boolean negativeSide) {
        if (tamperKey15 != Guard.constantValues[15]) return false;
        int fx = AppTHQblob.highInt(probe);
        int fy = AppTHQblob.lowInt(probe);
        // Cells are 0xC000 wide: a probe x of 0x1E000 falls in column 2.
        int col = fx / 0xC000;
        int row = fy / 0xC000;
        byte flags = AppTHQblob.getCellFlags(col, row);

        // With the timer running, cells with no flags never stop the probe.
        if (AppTHQblob.timerRunning && flags == 0) return false;

        byte tileId = (flags == 0) ? (byte) 0 : AppTHQblob.getTile(col, row);
        // A probe reacts only to cells where stopsBlob returns true. Anything else is passed
        // over.
        if (!AppTHQblob.stopsBlob(flags, tileId)) {
            return false;
        }

        // Reveal check
        if ((flags & 0x40) == 64) {
            AppTHQblob.revealCell(col, row, flags, true);
        } else if (tileId >= 1 && tileId <= 12 || tileId >= 95 && tileId <= 96) {
            // A tile that was smashed does not also bounce the player.
            if (performAction(col, row, flags, tileId)) {
                return false;
            }
        }

        // Front probe: the face hit is chosen by where the landing point sits against the cell
        // square, centre plus or minus 0x6000. Inside the x span above or below gives a vertical
        // bounce (4 or 1); inside the y span left or right gives a horizontal one (2 or 8).
        if (front) {
            int tx = AppTHQblob.highInt(landing);
            int ty = AppTHQblob.lowInt(landing);
            int centerX = AppTHQblob.tileToPixel(col);
            int centerY = AppTHQblob.tileToPixel(row);
            int yMax = centerY + 0x6000;
            int yMin = centerY - 0x6000;
            int xMin = centerX - 0x6000;
            int xMax = centerX + 0x6000;
            boolean resolved = false;

            if (tx > xMin && tx < xMax) {
                if (ty <= yMin) {
                    turnAway(4);
                    resolved = true;
                } else if (ty >= yMax) {
                    turnAway(1);
                    resolved = true;
                }
            } else if (ty > yMin && ty < yMax) {
                if (tx <= xMin) {
                    turnAway(2);
                    resolved = true;
                } else if (tx >= xMax) {
                    turnAway(8);
                    resolved = true;
                }
            }

            // Corner case: bounce off the face of a wall that runs on into the neighbouring cell
            // (isCellBlocking: that cell stops the blob too). When neither does, fall back to a
            // geometric tie-break.
            if (!resolved) {
                if (tx < xMin) {
                    if (ty <= yMin) {
                        if (AppTHQblob.isCellBlocking(col - 1, row)) {
                            turnAway(4);
                        } else if (AppTHQblob.isCellBlocking(col, row + 1)) {
                            turnAway(2);
                        } else {
                            // The tie-break divides the probe's x offset from the cell's left edge
                            // by its y offset from the top edge; a zero y offset or a quotient
                            // above 1 takes the first branch.
                            int colX = fx - xMin;
                            int colY = fy - yMin;
                            if (colY == 0 || AppTHQblob.fixedDiv(colX, colY) > 1) {
                                turnAway(4);
                            } else {
                                turnAway(2);
                            }
                        }
                    } else if (AppTHQblob.isCellBlocking(col - 1, row)) {
                        turnAway(1);
                    } else if (AppTHQblob.isCellBlocking(col, row - 1)) {
                        turnAway(2);
                    } else {
                        if (AppTHQblob.fixedMul(fx, fy) < AppTHQblob.fixedMul(centerX, centerY)) {
                            turnAway(2);
                        } else {
                            turnAway(1);
                        }
                    }
                } else {
                    if (ty <= yMin) {
                        if (AppTHQblob.isCellBlocking(col + 1, row)) {
                            turnAway(4);
                        } else if (AppTHQblob.isCellBlocking(col, row + 1)) {
                            turnAway(8);
                        } else if (AppTHQblob.fixedMul(fx, fy) < AppTHQblob.fixedMul(centerX, centerY)) {
                            turnAway(4);
                        } else {
                            turnAway(8);
                        }
                    } else if (AppTHQblob.isCellBlocking(col + 1, row)) {
                        turnAway(1);
                    } else if (AppTHQblob.isCellBlocking(col, row + 1)) {
                        turnAway(8);
                    } else {
                        int colX = fx - xMin;
                        int colY = fy - yMin;
                        if (colY == 0 || AppTHQblob.fixedDiv(colX, colY) > 1) {
                            turnAway(8);
                        } else {
                            turnAway(1);
                        }
                    }
                }
            }
            // A front hit always counts as blocked, whichever face was chosen.
            return true;
        }
        // A side hit turns the heading an eighth turn (64) away from that side without slowing,
        // and reports no block, so the remaining probes still run.
        moveTo(negativeSide ? heading + 64 : heading - 64, front);
        return false;
    }

    public final boolean acceptsContact(GameObject other) {
        if (tamperKey15 != Guard.constantValues[15]) return false;
        switch (type) {
            case 0:
                // The player passes through its own lunge target.
                if (target == other) return false;
                // Touching a type 7 object outside a mission stops the player.
                if (other.type == 7 && AppTHQblob.activeMission == -1) {
                    resetMotion();
                } else if (other.isTargetable() && other.solid) {
                    // Solid targetable objects bounce the player. Selectable ones mirror the
                    // contact angle with moveTo(256 - angle); others reflect by axis, vertically
                    // unless the contact angle is near 0 or 0x100.
                    long diff = AppTHQblob.subFixed(other.packedPosition, nextPos);
                    int angle = AppTHQblob.angleOf(diff);
                    if (other.isSelectable()) {
                        moveTo(256 - angle, true);
                    } else if (!isHorizontalAngle(angle)) {
                        turnAway(1);
                    } else {
                        turnAway(8);
                    }
                }
                break;
            case 12:
            case 11:
            case 10:
            case 9:
                // A creature touching the player outside a lunge sets colorIndex 8. That blocks
                // attacks, lets tiles 11 and 95 revert in performAction and keeps
                // findNearestTarget from choosing the player; with no mission, or once the mission
                // is won or lost, prompt 152 and screen 3 follow.
                if (other.type == 0 && !hasTarget()) {
                    AppTHQblob.colorIndex = 8;
                    if (AppTHQblob.activeMission == -1
                            || AppTHQblob.missionWon || AppTHQblob.missionLost) {
                        AppTHQblob.showPrompt(152, 0);
                        AppTHQblob.setScreen(3);
                    }
                    if (AppTHQblob.hintsEnabled && AppTHQblob.hintStep == 6) {
                        AppTHQblob.showMessageById(false, 142, false);
                        AppTHQblob.hintStep = 7;
                        AppTHQblob.showObjective(43, 15319296, true, -1);
                    }
                }
                // Creatures refuse contact with the player and accept all other objects.
                return other.type != 0;
        }
        return true;
    }

    private final void turnAway(int direction) {
        if (tamperKey14 != Guard.constantValues[14]) return;
        // Directions 1 and 4 reflect the vertical part of the heading (512 - h, so 0x40 becomes
        // 0x1C0) and kick axis 1. Directions 2 and 8 reflect the horizontal part (256 - h, so 0x40
        // becomes 0xC0) and kick axis 0; other values do nothing.
        switch (direction) {
            case 4:
            case 1:
                moveTo(512 - smoothedHeading, true);
                addKick(1, 0xC0, 8);
                break;
            case 8:
            case 2:
                moveTo(256 - smoothedHeading, true);
                addKick(0, 0xC0, 8);
                break;
        }
    }

    private final void moveTo(int newAngle, boolean immediate) {
        if (tamperKey17 != Guard.constantValues[17]) return;
        int normalized = AppTHQblob.toTableIndex(newAngle);
        // A turn on the animPhase right after the previous one that lands within 2 of the heading
        // held before it is skipped and only refreshes the cooldown, so two faces cannot bounce
        // the player back and forth.
        if (moveCooldown == AppTHQblob.animPhase - 1
                && AppTHQblob.abs(normalized - previousHeading) <= 2) {
            moveCooldown = AppTHQblob.animPhase;
        } else {
            previousHeading = heading;
            heading = normalized;
            smoothedHeading = heading;
            desiredHeading = heading;
            // An immediate turn costs speed: above 0x14000 it is scaled by 0xCCC, about 0.8, then
            // anything under 0xC7800 by 0x666, about 0.4. 0x100000 becomes 0xCCC00 and stops
            // there; 0x80000 becomes 0x66600 and then about 0x28F00.
            if (immediate) {
                if (speed > 0x14000) {
                    speed = AppTHQblob.fixedMul(speed, 0xCCC);
                }
                if (speed < 0xC7800) {
                    speed = AppTHQblob.fixedMul(speed, 0x666);
                }
            }
            moveCooldown = AppTHQblob.animPhase;
        }
    }

    public final void render() {
        if (tamperKey15 != Guard.constantValues[15]) return;
        if (type == 0) {
            drawBody(stateTimestamp, wasAccelerating);
            return;
        }
        Graphics canvas = AppTHQblob.graphics;
        int screenX = AppTHQblob.screenXOf(packedPosition);
        int screenY = AppTHQblob.screenYOf(packedPosition);

        switch (type) {
            case 11:
            case 12: {
                // Types 11 and 12 use sprites 111 and 112, with state 0 when above originY and 1
                // when below.
                int dx = AppTHQblob.originY - screenY;
                int state = (dx > 0) ? 0 : 1;
                // Within 48 pixels vertically of AppTHQblob.originY, state 2 is used regardless of
                // side.
                if (AppTHQblob.abs(dx) < 48) state = 2;
                AppTHQblob.drawSprite(canvas, 111 + (type - 11), screenX, screenY, state);
                break;
            }
            case 9:
            case 10: {
                // Types 9 and 10 use sprites 107 and 108. Facings from 0x80 to 0x180 take the
                // flipped set of four frames, and a moving creature cycles frames 0 to 3, each
                // lasting 128 time units.
                int flip = (heading >= 0x80 && heading <= 0x180) ? 1 : 0;
                int frame = 0;
                if (stepVector != 0L) {
                    frame = (AppTHQblob.gameScreen.currentTime() & 0x1FF) >> 7;
                }
                AppTHQblob.drawSprite(canvas, 107 + (type - 9), screenX, screenY, flip * 4 + frame);
                drawTargetMarker(screenX, screenY);
                break;
            }
        }
    }

    // ================================================================
    //  Static helpers
    // ================================================================

    public static final boolean isHorizontalAngle(int angle) {
        if (tamperKey17 != Guard.constantValues[17]) return false;
        // True within 0x40 of angle 0 or 0x100, the directions 2 and 8 of angleForDirection; the
        // diagonal values 0x40, 0xC0, 0x140 and 0x1C0 themselves return false.
        return angle < 0x40 || (angle > 0xC0 && angle < 0x140) || angle > 0x1C0;
    }

    public static final int targetDistanceScale() {
        if (tamperKey17 != Guard.constantValues[17]) return 0;
        if (target == null) return 0;
        int px = AppTHQblob.highInt(AppTHQblob.player.packedPosition) >> 12;
        int py = AppTHQblob.lowInt(AppTHQblob.player.packedPosition) >> 12;
        int tx = AppTHQblob.highInt(target.packedPosition) >> 12;
        int ty = AppTHQblob.lowInt(target.packedPosition) >> 12;
        int dx = px - tx;
        int dy = py - ty;
        // Distance in whole units divided by 4, at least 1, measured from AppTHQblob.player rather
        // than from this instance.
        int dist = AppTHQblob.isqrt(dx * dx + dy * dy) >> 2;
        return (dist > 1) ? dist : 1;
    }

    public static final boolean hasTarget() {
        if (tamperKey16 != Guard.constantValues[16]) return false;
        return target != null;
    }

    public static final int nextComboStep() {
        if (tamperKey14 != Guard.constantValues[14]) return 0;
        // Returns 1 to 8 on the calls after a hit, then -1. drawBody calls it once per drawn frame
        // and grows the body by (9 - step) * 16 / 256: +50% on step 1, down to +6.25% on step 8.
        if (inCombat) {
            comboStep++;
            if (comboStep >= 8) {
                inCombat = false;
            }
            return comboStep;
        }
        return -1;
    }

    public static final int attackShade() {
        if (tamperKey16 != Guard.constantValues[16]) return 0;
        // During a lunge the sine angle runs from 0 to 255 of the 512-unit circle, half a turn, so
        // the shade peaks midway and falls back. The amplitude is 255, or 127 for lunges of 5
        // ticks or fewer; drawBody grows the body by shade/512, raises it by shade * 24 / 256
        // pixels and shrinks the shadow.
        if (chaseTicks >= 0 && chaseTicks < chaseDuration && target != null) {
            return AppTHQblob.sineScaled(
                    AppTHQblob.fixedMul(AppTHQblob.fixedMul(chaseTicks << 12, angleOffset), 0xFF000) >> 12,
                    (chaseDuration > 5) ? 0xFF : 0x7F);
        }
        return 0;
    }

    // ================================================================
    //  Overrides
    // ================================================================

    public final boolean isTargetable() {
        if (tamperKey15 != Guard.constantValues[15]) return false;
        return true;
    }

    public final void removeFromWorld() {
        if (tamperKey15 != Guard.constantValues[15]) return;
        // Removing a type 9 or 10 in level state 1 adds to defeats in level mode 1, counts for the
        // active kind 3 mission when its subject minus 85 equals this stage, and advances the hint
        // at three defeats.
        if (AppTHQblob.levelState == 1 && (type == 9 || type == 10)) {
            if (AppTHQblob.levelMode == 1) {
                AppTHQblob.defeats++;
            }
            if (AppTHQblob.activeMission != -1
                    && AppTHQblob.missionKinds[AppTHQblob.missionIndex] == 3
                    && AppTHQblob.missionSubjects[AppTHQblob.missionIndex] - 85 == stage) {
                AppTHQblob.countMissionUnit();
            }
            if (AppTHQblob.hintsEnabled) {
                AppTHQblob.hintDefeats++;
                if (AppTHQblob.hintDefeats == 3
                        && (AppTHQblob.hintStep == 6 || AppTHQblob.hintStep == 7)) {
                    AppTHQblob.showMessageById(false, 143, false);
                    AppTHQblob.hintStep = 8;
                    AppTHQblob.clearCellsOfTile(26);
                    AppTHQblob.clearCellsOfTile(27);
                    AppTHQblob.showObjective(44, 15319296, true, -1);
                }
            }
        } else if (type == 0) {
            // Removing the player ends any lunge.
            target = null;
        }
        AppTHQblob.removeEntity(this);
    }

    private final int blockedDirections(int col, int row, int angle) {
        if (tamperKey14 != Guard.constantValues[14]) return 0;
        int mask = 0;
        // rel = 512 - angle. Below 256 the row above is tested (bit 1), otherwise the row below
        // (bit 4); from 128 to 384 the column to the left (bit 8), otherwise the right (bit 2).
        // Angle 128 gives rel 384, which tests row + 1 and col - 1, so the mask holds at most one
        // bit per axis.
        int rel = 512 - angle;
        if (rel < 256) {
            if (!AppTHQblob.isWalkable(col, row - 1)) {
                mask |= 1;
            }
        } else {
            if (!AppTHQblob.isWalkable(col, row + 1)) {
                mask |= 4;
            }
        }
        if (rel >= 128 && rel <= 384) {
            if (!AppTHQblob.isWalkable(col - 1, row)) {
                mask |= 8;
            }
        } else {
            if (!AppTHQblob.isWalkable(col + 1, row)) {
                mask |= 2;
            }
        }
        return mask;
    }

    private final long findNearestTarget() {
        if (tamperKey15 != Guard.constantValues[15]) return 0L;
        // Starts from the vector to the player. When colorIndex is 8 that vector is kept only as a
        // fallback and never wins on distance.
        long best = AppTHQblob.subFixed(AppTHQblob.player.packedPosition, packedPosition);
        int bestDistSq = Integer.MAX_VALUE;
        int bx = AppTHQblob.highInt(best) >> 12;
        int by = AppTHQblob.lowInt(best) >> 12;
        if (AppTHQblob.colorIndex != 8) {
            bestDistSq = bx * bx + by * by;
        }
        GameObject obj = AppTHQblob.lastEntity.findNextActive();
        while (obj != null) {
            // Candidates are active type 14 objects with a non-zero stage. Squares that overflowed
            // to negative or reached 0x3FFFFFFF are skipped, which keeps their sum within int
            // range.
            if (obj.type == 14 && obj.stage != 0) {
                long rel = AppTHQblob.subFixed(obj.packedPosition, packedPosition);
                int rx = AppTHQblob.highInt(rel) >> 12;
                int ry = AppTHQblob.lowInt(rel) >> 12;
                int sqX = rx * rx;
                int sqY = ry * ry;
                if (sqX >= 0 && sqY >= 0 && sqX < 0x3FFFFFFF && sqY < 0x3FFFFFFF
                        && sqX + sqY < bestDistSq) {
                    bestDistSq = sqX + sqY;
                    best = rel;
                }
            }
            obj = obj.findNextActive();
        }
        // Still MAX_VALUE only when colorIndex is 8 and no candidate qualified.
        if (bestDistSq == Integer.MAX_VALUE) {
            return -1L;
        }
        // The result is the vector from this creature, not an absolute position.
        return best;
    }

    private final void drawTargetMarker(int x, int y) {
        if (tamperKey15 != Guard.constantValues[15]) return;
        // The ring marks creatures of the stage the active kind 3 mission counts, the same test
        // removeFromWorld uses.
        if (AppTHQblob.activeMission != -1
                && AppTHQblob.missionKinds[AppTHQblob.missionIndex] == 3
                && AppTHQblob.missionSubjects[AppTHQblob.missionIndex] - 85 == stage) {
            Graphics canvas = AppTHQblob.graphics;
            canvas.setColor(0x9B5DA0);
            AppTHQblob.drawArc(canvas, x, y, 24, 24, 0, 360);
        }
    }

    // ================================================================
    //  Animation helpers
    // ================================================================

    public static final void addKick(int kind, int amount, int decay) {
        if (tamperKey16 != Guard.constantValues[16]) return;
        // A weaker kick never cuts a stronger one short, but the decay always takes the latest
        // value.
        if (amount > kickAmount[kind]) {
            kickAmount[kind] = amount;
        }
        kickDecay[kind] = decay;
    }

    public static final void updateKicks() {
        if (tamperKey16 != Guard.constantValues[16]) return;
        for (int side = 0; side < 2; side++) {
            if (kickAmount[side] > 0) {
                // The phase grows by 48 per tick and is divided by blobSize+1, so a bigger blob
                // oscillates more slowly. An amount of 0xC0 with decay 8 lasts 24 calls.
                int damping = (kickVelocity[side] << 2) / (AppTHQblob.blobSize + 1);
                int prevAmount = kickAmount[side];
                kickAmount[side] -= kickDecay[side];
                if (kickAmount[side] <= 0) {
                    kickVelocity[side] = 0;
                    kickOffset[side] = 0;
                    kickAmount[side] = 0;
                } else {
                    kickOffset[side] = AppTHQblob.cosScaled(damping, prevAmount);
                    kickVelocity[side] += 48;
                }
            }
        }
    }

    private final void drawBody(int stamp, boolean accelerating) {
        if (tamperKey15 != Guard.constantValues[15]) return;
        Graphics canvas = AppTHQblob.graphics;
        int screenX = AppTHQblob.screenXOf(packedPosition);
        int screenY = AppTHQblob.screenYOf(packedPosition);
        // Both body axes start from blobRadius for the current size.
        int radius = AppTHQblob.blobRadius[AppTHQblob.blobSize];
        int baseX = radius;
        int baseY = radius;

        updateKicks();
        // + binds before >>, so each axis becomes the average of its previous displacement and the
        // new kick offset.
        kickDisplacement[0] = kickDisplacement[0] + kickOffset[0] >> 1;
        kickDisplacement[1] = kickDisplacement[1] + kickOffset[1] >> 1;

        // Out of 1024, so with no kick each axis is 1023/1024 of the radius.
        int sx = 1023 - kickDisplacement[0];
        int sy = 1023 - kickDisplacement[1];
        int ax = radius * sx >> 10;
        int ay = radius * sy >> 10;
        // Faster means flatter: speed 0x10A000 gives level 133 and shadeLevel 156, and at 0x214000
        // level clamps to 255 and shadeLevel is 64.
        int level = speed >> 13;
        if (level > 255) level = 255;
        int shadeLevel = 255 - (level * 192 >> 8);
        int paletteBase = AppTHQblob.palette[AppTHQblob.colorIndex];
        boolean timerRunning = AppTHQblob.isTimerRunning();

        // The trail is painted unless colorIndex is 7 or the timer runs.
        if (AppTHQblob.colorIndex != 7 && !timerRunning) {
            AppTHQblob.paintTrail(packedPosition, paletteBase);
        }
        if (!isHorizontalAngle(heading)) {
            shadeColor[0] = (shadeColor[0] * 7 + shadeLevel) >> 3;
            shadeColor[1] = (shadeColor[1] * 7 + 255) >> 3;
        } else {
            shadeColor[1] = (shadeColor[1] * 7 + shadeLevel) >> 3;
            shadeColor[0] = (shadeColor[0] * 7 + 255) >> 3;
        }

        int lenX = ax * shadeColor[0] >> 8;
        int lenY = ay * shadeColor[1] >> 8;
        int shade = attackShade();
        // The lunge shade widens the body by up to shade/512.
        int bodyW = lenX + (lenX * shade >> 9);
        int bodyH = lenY + (lenY * shade >> 9);

        // While the timer runs, the shadow, base body and combo growth are skipped, and
        // nextComboStep is not called.
        if (!timerRunning) {
            // The shadow offset is (24 + shade/4) / 8 pixels: 3 with no lunge and 10 at shade 255.
            int shadowOffset = ((24 + (shade >> 2)) * 32) >> 8;
            canvas.setColor(0x4D4A47);
            AppTHQblob.fillEllipse(canvas, screenX - shadowOffset - (bodyW >> 1), screenY + shadowOffset - (bodyH >> 1),
                    bodyW - (bodyW * shade >> 9), bodyH - (bodyH * shade >> 9));

            int combo = nextComboStep();
            if (combo != -1) {
                int grow = 9 - combo;
                bodyW += bodyW * (grow << 4) >> 8;
                bodyH += bodyH * (grow << 4) >> 8;
            }
            screenY -= (shade * 24) >> 8;
            canvas.setColor(AppTHQblob.bodyShades[AppTHQblob.colorIndex][0]);
            AppTHQblob.fillEllipse(canvas, screenX - (bodyW >> 1), screenY - (bodyH >> 1), bodyW - 1, bodyH);
        }

        renderAngle = heading;
        int layers = 3;
        // Frame pair by eighth of a turn: heading 100 gives (132 >> 6) << 1 = 4.
        int frameBase = (AppTHQblob.toTableIndex(heading + 32) >> 6) << 1;
        for (int layer = 0; layer < layers; layer++) {
            // Each layer shrinks the previous size by 224, 208 and then 192 out of 256, and is
            // shifted along the fixed angle 320 by -8, -32 and -56 out of 256 of its size.
            bodyW = bodyW * (0xE0 - (layer << 4)) >> 8;
            bodyH = bodyH * (0xE0 - (layer << 4)) >> 8;
            int depth = -(80 - (3 - layer) * 24);
            int px = screenX + AppTHQblob.cosScaled(320, bodyW * depth >> 8);
            int py = screenY - AppTHQblob.sineScaled(320, bodyH * depth >> 8);
            canvas.setColor(AppTHQblob.bodyShades[AppTHQblob.colorIndex][layer + 1]);

            // The side sprites on the first layer follow stateTimestamp: after a stop they grow in
            // over 400 time units and stay, and after a start they shrink over 400 and vanish.
            if (layer == 0) {
                int now = AppTHQblob.gameScreen.currentTime();
                int elapsed = now - stamp;
                if (!accelerating) elapsed = 400 - elapsed;
                if (accelerating || stamp + 400 > now) {
                    int halfW = bodyW >> 1;
                    int halfH = bodyH >> 1;
                    int dyH = AppTHQblob.cosScaled(renderAngle, bodyH >> 2);
                    int dxW = AppTHQblob.sineScaled(renderAngle, bodyW >> 2);
                    if (stamp + 400 > now) {
                        halfW = halfW * elapsed / 400;
                        halfH = halfH * elapsed / 400;
                        dyH = dyH * elapsed / 400;
                        dxW = dxW * elapsed / 400;
                    }
                    int sideX = AppTHQblob.sineScaled(renderAngle, halfW);
                    int sideY = AppTHQblob.cosScaled(renderAngle, halfH);
                    AppTHQblob.drawSprite(canvas, 118 + AppTHQblob.colorIndex, screenX - sideX + dyH, screenY - sideY - dxW, frameBase);
                    AppTHQblob.drawSprite(canvas, 118 + AppTHQblob.colorIndex, screenX + sideX + dyH, screenY + sideY - dxW, frameBase + 1);
                }
            }
            AppTHQblob.fillEllipse(canvas, px - (bodyW >> 1), py - (bodyH >> 1), bodyW, bodyH);

            if (layer == layers - 1) {
                int dxW = AppTHQblob.sineScaled(renderAngle, (bodyW >> 2) + 1);
                int dyH = AppTHQblob.cosScaled(renderAngle, (bodyH >> 2) + 1);
                // Dots are hidden on phase 1 of a 19-step cycle. They are 4 pixels from phase 3 on
                // and 2 otherwise, always 2 above speed 0x10A000.
                int phase = (AppTHQblob.animTicks >> 1) % 19;
                if (phase != 1) {
                    int dot = (phase > 2) ? 4 : 2;
                    if (speed > 0x10A000) {
                        dot = 2;
                    }
                    int dotDx = AppTHQblob.cosScaled(renderAngle, (bodyH - (dot >> 1)) >> 1);
                    int dotDy = AppTHQblob.sineScaled(renderAngle, (bodyW - (dot >> 1)) >> 1);
                    canvas.setColor(0xFFFFFF);
                    // A 4-pixel dot is drawn as two overlapping bars, a cross shape with its
                    // corners left out.
                    if (dot > 2) {
                        AppTHQblob.fillRectangle(canvas, screenX - dxW + dotDx - (dot >> 1) + (dot >> 2),
                                screenY - dyH - dotDy - (dot >> 1), dot >> 1, dot);
                        AppTHQblob.fillRectangle(canvas, screenX - dxW + dotDx - (dot >> 1),
                                screenY - dyH - dotDy - (dot >> 1) + (dot >> 2), dot, dot >> 1);
                        AppTHQblob.fillRectangle(canvas, screenX + dxW + dotDx - (dot >> 1) + (dot >> 2),
                                screenY + dyH - dotDy - (dot >> 1), dot >> 1, dot);
                        AppTHQblob.fillRectangle(canvas, screenX + dxW + dotDx - (dot >> 1),
                                screenY + dyH - dotDy - (dot >> 1) + (dot >> 2), dot, dot >> 1);
                    } else {
                        AppTHQblob.fillRectangle(canvas, screenX - dxW + dotDx - 1, screenY - dyH - dotDy - 1, dot, dot);
                        AppTHQblob.fillRectangle(canvas, screenX + dxW + dotDx - 1, screenY + dyH - dotDy - 1, dot, dot);
                    }
                }
                // Markers sit 10/16 of the body size to each side along the heading and half the
                // body size back.
                int markW = bodyW * 10 >> 4;
                int markH = bodyH * 10 >> 4;
                int halfCos = AppTHQblob.cosScaled(renderAngle, bodyH >> 1);
                int halfSin = AppTHQblob.sineScaled(renderAngle, bodyW >> 1);
                int markSin = AppTHQblob.sineScaled(renderAngle, markW);
                int markCos = AppTHQblob.cosScaled(renderAngle, markH);
                // Sizes below 2 or speed above 0x10A000 switch to the second set of 16 frames.
                if (AppTHQblob.blobSize < 2 || speed > 0x10A000) {
                    frameBase += 16;
                }
                AppTHQblob.drawSprite(canvas, 127 + AppTHQblob.colorIndex, screenX - markSin - halfCos, screenY - markCos + halfSin, frameBase);
                AppTHQblob.drawSprite(canvas, 127 + AppTHQblob.colorIndex, screenX + markSin - halfCos, screenY + markCos + halfSin, frameBase + 1);
            }
        }
    }

    // ================================================================
    //  Particle effects
    // ================================================================

    public static final void spawnSparks(int idx) {
        if (tamperKey16 != Guard.constantValues[16]) return;
        // Reseeding from effectSeeds[idx] before drawing gives effectRandomMod the same sequence
        // on every call for this effect, so each particle keeps its direction and jitter.
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx]);
        int size = AppTHQblob.clamp(16, 2, 99);
        int span = AppTHQblob.getParticleSpan(idx);
        int baseColor = AppTHQblob.effectColors[9];
        // The colour mixes effectColors[10] and effectColors[9] by span >> 2.
        int color = AppTHQblob.lerpColor(AppTHQblob.effectColors[10], baseColor, span >> 2);
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, color, 4, size, 24, false);
    }

    public static final void spawnDust(int idx) {
        if (tamperKey17 != Guard.constantValues[17]) return;
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx]);
        int size = AppTHQblob.clamp(12, 2, 99);
        int span = AppTHQblob.getParticleSpan(idx);
        int color = AppTHQblob.effectColors[11];
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, color, 3, size, 24, false);
    }

    public static final void spawnRing(int idx) {
        if (tamperKey15 != Guard.constantValues[15]) return;
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx]);
        int size = AppTHQblob.clamp(16, 2, 99);
        int span = AppTHQblob.getParticleSpan(idx);
        int color = AppTHQblob.effectColors[AppTHQblob.effectColor[idx]];
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, color, 3, size, 36, false);
    }

    public static final void spawnRingWithCount(int idx, int count, int slot) {
        if (tamperKey14 != Guard.constantValues[14]) return;
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx]);
        int size = AppTHQblob.clamp(12, 2, 99);
        int span = AppTHQblob.getParticleSpan(idx);
        int color = AppTHQblob.effectColors[slot];
        // Of the spawn methods here, only this one passes glow = true, and the count comes from
        // its caller.
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, color, count, size, 48, true);
    }

    public static final void spawnTriple(int idx) {
        if (tamperKey16 != Guard.constantValues[16]) return;
        int size = AppTHQblob.clamp(12, 2, 99);
        int span = AppTHQblob.getParticleSpan(idx);
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx]);
        // Three bursts of 20 from three seeds, in effectColors 0, 1 and 2.
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, AppTHQblob.effectColors[0], 20, size, 72, false);
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx] + 666);
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, AppTHQblob.effectColors[1], 20, size, 72, false);
        AppTHQblob.seedEffectRandom(AppTHQblob.effectSeeds[idx] + 999);
        drawParticles(idx, AppTHQblob.effectX[idx], AppTHQblob.effectY[idx], span, AppTHQblob.effectColors[2], 20, size, 72, false);
    }

    public static final void drawParticles(int idx, int x, int y, int spread, int color, int count, int radius, int scale, boolean glow) {
        if (tamperKey14 != Guard.constantValues[14]) return;
        Graphics canvas = AppTHQblob.graphics;
        // The glow overlay is drawn only for glow requests with spread past 512.
        boolean useOverlay = glow && spread > 512;
        Graphics overlay = null;
        if (useOverlay) {
            overlay = AppTHQblob.getBackBufferGraphics();
            overlay.setColor(color);
        }
        for (int p = 0; p < count; p++) {
            // Each particle takes a random angle on the 512-unit circle and a length from scale/2
            // up to about 3 * scale/2. Its offset is a quarter of that vector plus spread/1024 of
            // it, with spread squared / 65536 added to the cosine part.
            int rnd = AppTHQblob.effectRandomMod(512);
            int jitter = AppTHQblob.effectRandomMod(scale) + (scale >> 1);
            int sinPart = AppTHQblob.sineScaled(rnd, jitter);
            int cosPart = AppTHQblob.cosScaled(rnd, jitter) + (spread * spread >> 16);
            int offX = (sinPart >> 2) + (sinPart * spread >> 10);
            int offY = (cosPart >> 2) + (cosPart * spread >> 10);
            // Particles shrink as spread grows: radius 16 at spread 512 gives 8. Ellipses need a
            // size above 3, but the lighter centre square is always drawn.
            int size = AppTHQblob.clamp(radius * (1024 - spread) >> 10, 1, 999);
            if (size > 3) {
                canvas.setColor(color);
                AppTHQblob.fillEllipse(canvas, x - (size >> 1) + offX, y - (size >> 1) + offY, size, size);
            }
            canvas.setColor(AppTHQblob.lerpColor(0xFFFFFF, color, 180));
            AppTHQblob.fillRectangle(canvas, x - (size >> 2) + offX, y - (size >> 2) + offY, size >> 1, size >> 1);
            if (useOverlay) {
                int glowSize = AppTHQblob.clamp(AppTHQblob.randomMod(6) + 6, 1, 99);
                int glowX = x - (glowSize >> 1) + offX;
                int glowY = y - (glowSize >> 1) + offY;
                // Glow dots near the view are drawn into the back buffer at coordinates wrapped by
                // the map's pixel size.
                if (AppTHQblob.abs(AppTHQblob.originX - glowX) < BoundsLayout.viewWidth >> 1 && AppTHQblob.abs(AppTHQblob.originY - glowY) < BoundsLayout.viewHeight >> 1) {
                    AppTHQblob.fillEllipse(overlay, glowX % AppTHQblob.mapPixelWidth, glowY % AppTHQblob.mapPixelHeight, glowSize, glowSize);
                }
            }
        }
        // endEffect(idx) follows every call that drew the overlay.
        if (useOverlay) {
            AppTHQblob.endEffect(idx);
        }
    }

    public static final void takeColor(int newColor) {
        if (tamperKey17 != Guard.constantValues[17]) return;
        // With hints on, the second colour change shows message 135, clears the cells of tile 22
        // and sets objective 38.
        if (AppTHQblob.hintsEnabled) {
            AppTHQblob.colorChanges++;
            if (AppTHQblob.colorChanges == 2) {
                AppTHQblob.showMessageById(false, 135, false);
                AppTHQblob.clearCellsOfTile(22);
                AppTHQblob.showObjective(38, 15319296, true, -1);
            }
        }
        AppTHQblob.startColorRing(AppTHQblob.player.packedPosition, newColor);
        int oldColor = AppTHQblob.colorIndex;
        // Colour 7 takes the new colour directly and 8 keeps it. Any other colour is looked up in
        // colorMix: column 1 for colour 2, 2 for colour 4, and 0 otherwise.
        if (oldColor == 7) {
            AppTHQblob.colorIndex = newColor;
        } else if (oldColor == 8) {
        } else {
            // dismissMessage runs only when the colour is actually mixed.
            AppTHQblob.dismissMessage();
            int column = 0;
            switch (newColor) {
                case 2:
                    column = 1;
                    break;
                case 4:
                    column = 2;
                    break;
            }
            AppTHQblob.colorIndex = AppTHQblob.colorMix[oldColor][column];
        }
    }
}
