/*
 * Implements static map entities selected by type code. The constructor clears solid for some
 * types and places the entity on a tile; update removes types 7 and 8 under their conditions, and
 * render draws a sprite per type. getSize, isTargetable, isSelectable and acceptsContact decide
 * how GameObject's contact tests treat each type. Contact from a type 0 entity runs per-type
 * effects in Creature, mission, ring and score code, while contact from types 9 or 10 resets stage
 * or restarts cooldowns. Types 2 to 4 share a cooldown in lastTriggerTime that hides them and
 * makes them untargetable until poolCooldown of play time has passed.
 */
import javax.microedition.lcdui.Graphics;

public class Turret extends GameObject {
    private byte gridX;
    private byte gridY;
    /**
     * Holds -1 when the entity has never been triggered, otherwise the playTime of its last
     * triggering contact; only types 2 to 4 read it.
     */
    private int lastTriggerTime;

    public final void onActivated() {
    }

    /**
     * Types 2, 3, 4, 8, 13 and 14 become non-solid, and others keep the solid default. The grid
     * fields keep col and row cast to byte for update and render.
     */
    public Turret(AppTHQblob game, byte type, int stage, int col, int row) {
        super(game, type, 0L, stage);
        this.lastTriggerTime = -1;
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 8:
            case 13:
            case 14:
                super.solid = false;
                break;
        }
        setPosition(col, row);
        this.gridX = (byte) col;
        this.gridY = (byte) row;
    }

    public final void update() {
        // onScreen is refreshed from the stored grid cell on each tick. Type 7 removes itself when
        // the tile under it has every bit of -128 set, and type 8 removes itself when missionLost
        // is set.
        updateOnScreen(this.gridX, this.gridY);
        switch (this.type) {
            case 7:
                if ((AppTHQblob.getTile(this.gridX, this.gridY) & -128) == -128) {
                    removeFromWorld();
                    return;
                }
                return;
            case 8:
                if (AppTHQblob.missionLost) {
                    removeFromWorld();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void render() {
        Graphics graphics = AppTHQblob.graphics;
        int screenXOf = AppTHQblob.screenXOf(this.packedPosition);
        int screenYOf = AppTHQblob.screenYOf(this.packedPosition);
        int i = 0;
        switch (this.type) {
            case 2:
            case 3:
            case 4:
                // Same cooldown as isTargetable: -1 means never triggered; otherwise the turret
                // shows again once the play time passes poolCooldown + lastTriggerTime, e.g. 100
                // and 20 give 121.
                boolean ready = this.lastTriggerTime == -1 || AppTHQblob.playTime() > AppTHQblob.poolCooldown + this.lastTriggerTime;
                if (ready) {
                    // The frame is type minus 2, so types 2, 3 and 4 use frames 0, 1 and 2.
                    AppTHQblob.drawSprite(graphics, 105, screenXOf, screenYOf, this.type - 2);
                    return;
                }
                return;
            case 5:
            case 6:
                AppTHQblob.drawSprite(graphics, 106, screenXOf, screenYOf, this.type - 5);
                return;
            case 7:
                int i2 = screenYOf + 16;
                if (AppTHQblob.activeMission == -1) {
                    AppTHQblob.drawSelectionCorners(screenXOf, i2, true);
                }
                // Stage 0 stays still. Other stages bob by a sine offset clamped at 0 from below,
                // so the sprite only rises, and an offset above 2 also shifts the icon under it by
                // one pixel.
                if (this.stage != 0) {
                    i = AppTHQblob.max(AppTHQblob.sineScaled(AppTHQblob.animTicks * 32, 6), 0);
                }
                AppTHQblob.drawIcon(graphics, 136, screenXOf - (i > 2 ? 1 : 0), i2 + 5 + (i > 2 ? 1 : 0));
                AppTHQblob.drawSprite(graphics, 115, screenXOf, i2 - i, i < 1 ? 0 : 1);
                return;
            case 8:
                // Only the ring whose stage equals nextRing is drawn, as a 12-pixel box (48 >> 2)
                // centred on the entity.
                if (AppTHQblob.nextRing == this.stage) {
                    int i3 = 48 >> 2;
                    AppTHQblob.drawRings(screenXOf - (i3 >> 1), screenYOf - (i3 >> 1), i3, i3, 4, 16768273, true);
                    return;
                }
                return;
            case 13:
                AppTHQblob.drawSprite(graphics, 113, screenXOf, screenYOf, this.stage);
                return;
            case 14:
                if (this.stage != 0) {
                    // + binds tighter than <<, so the phase is (animTicks + gridX) << 6 and
                    // columns bob out of step; animTicks 3 and gridX 2 give 320.
                    i = AppTHQblob.abs(AppTHQblob.sineScaled(AppTHQblob.animTicks + this.gridX << 6, 5));
                }
                AppTHQblob.drawIcon(graphics, 136, screenXOf - (i > 2 ? 1 : 0), screenYOf + 5 + (i > 2 ? 1 : 0));
                // Stage 0 uses frame 6; other stages use (gridX + gridY) % 6, so cell (4, 5) gives
                // frame 3.
                AppTHQblob.drawSprite(graphics, 117, screenXOf, screenYOf - i, this.stage == 0 ? 6 : (this.gridX + this.gridY) % 6);
                return;
            default:
                return;
        }
    }

    public final int getSize() {
        switch (this.type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                return AppTHQblob.toFixed(12);
            case 7:
                return AppTHQblob.toFixed(6);
            case 8:
            case 13:
                return AppTHQblob.toFixed(48);
            default:
                return 0;
        }
    }

    /**
     * Effects happen here because canInteractWith calls this only after a geometric hit. Returning
     * false still leaves the effect applied, but the contact is not reported to hasNeighborWithin.
     */
    public final boolean acceptsContact(GameObject gameObject) {
        if (gameObject.type == 0) {
            switch (this.type) {
                case 2:
                    Creature.takeColor(4);
                    this.lastTriggerTime = AppTHQblob.playTime();
                    return false;
                case 3:
                    Creature.takeColor(2);
                    this.lastTriggerTime = AppTHQblob.playTime();
                    return false;
                case 4:
                    Creature.takeColor(0);
                    this.lastTriggerTime = AppTHQblob.playTime();
                    return false;
                case 5:
                case 6:
                    return true;
                case 7:
                    // The sign index is the tile value under the entity minus 37.
                    AppTHQblob.showSign(AppTHQblob.getTile(this.gridX, this.gridY) - 37);
                    return true;
                case 8:
                    // Only the ring matching nextRing advances the sequence and removes itself;
                    // both paths then fall through to the default true.
                    if (AppTHQblob.nextRing == this.stage && gameObject.type == 0) {
                        AppTHQblob.passRing();
                        removeFromWorld();
                        break;
                    }
                    break;
                case 13:
                    AppTHQblob.startMission(this.stage);
                    removeFromWorld();
                    return false;
                case 14:
                    // Scores 25 once per change from stage 0 to 1, and only while colorIndex is
                    // below 7. A contact from type 9 or 10 below sets stage back to 0, which makes
                    // the entity collectable again.
                    if (AppTHQblob.colorIndex < 7 && this.stage == 0) {
                        this.stage = 1;
                        AppTHQblob.addScore(25, false);
                        AppTHQblob.queueEffect(1, this.packedPosition);
                    }
                    return false;
                default:
                    break;
            }
        } else {
            if (this.type == 14 && (gameObject.type == 9 || gameObject.type == 10)) {
                this.stage = 0;
                return false;
            }
            // Types 9 and 10 restart the cooldown of types 2 to 4 but still return true.
            if ((gameObject.type == 9 || gameObject.type == 10) && this.type >= 2 && this.type <= 4) {
                this.lastTriggerTime = AppTHQblob.playTime();
            }
        }
        return super.acceptsContact(gameObject);
    }

    public final boolean isTargetable() {
        switch (this.type) {
            case 2:
            case 3:
            case 4:
                // Uses the same check as render, so a hidden entity of these types also cannot be
                // contacted.
                return this.lastTriggerTime == -1 || AppTHQblob.playTime() > AppTHQblob.poolCooldown + this.lastTriggerTime;
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
                return true;
            case 8:
                return AppTHQblob.nextRing == this.stage;
            default:
                return false;
        }
    }

    /**
     * Types 5 and 6 get the square overlaps test in canInteractWith; all other types get the
     * circular range test.
     */
    public final boolean isSelectable() {
        switch (this.type) {
            case 5:
            case 6:
                return false;
            default:
                return true;
        }
    }
}
