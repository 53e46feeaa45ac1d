/*
 * JUnit tests of rolling, steering, bouncing, painting, smashing, pools, pickups, chasing,
 * enemies, the countdown and drawing, plus frame helpers that MissionTest shares. Tiles are 12
 * pixels, so tile c has its world centre at c × 12 + 6; tile 15 is at 186, for example. Headings
 * use 512 steps per turn: 0 is right, 128 up, 256 left and 448 down-right. The frame helpers map a
 * world pixel to the rendered frame, which is centred on originX and originY, and compare it with
 * backBuffer, which holds the map in world pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayTest extends GameTest {
    static boolean effect(int kind) {
        // Scans the 8 effect slots and reports whether any holds this kind.
        for (int i = 0; i < 8; i++) {
            if (AppTHQblob.effectKind[i] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void directionKeysSteerAndFrictionStops() {
        put(15, 13);
        // keyCode passes a digit code through unchanged, and keyBits turns KEY_NUM6 into right.
        press(Canvas.KEY_NUM6);
        tick(6);
        assertEquals(0x10A000, Creature.speed);
        // From centre 186, the blob has covered more than 14 pixels in six ticks.
        assertTrue(x(player()) > 200);
        release(Canvas.KEY_NUM6);
        press(UP);
        tick(2);
        // At speed the heading eases half way towards up (128) instead of snapping.
        assertTrue(player().heading > 40 && player().heading < 100);
        release(UP);
        // Friction must bring the speed to exactly 0, not just near it.
        assertTrue(within(80, () -> Creature.speed == 0));
        int x = x(player());
        tick(3);
        assertEquals(x, x(player()));
        press(Canvas.KEY_NUM3);
        tick(1);
        // KEY_NUM3 gives up plus right, and 0x40 = 64 lies halfway between right (0) and up (128).
        assertEquals(0x40, Creature.desiredHeading);
    }

    @Test
    public void theBlobStaysOnTheMapAtItsEdge() {
        put(1, 14);
        press(LEFT);
        tick(20);
        assertTrue(player().active);
        // The range 0 to 11 is the first tile column, so the blob is held at the left edge.
        assertTrue(x(player()) >= 0 && x(player()) < 12);
        release(LEFT);
        put(28, 15);
        press(RIGHT);
        tick(20);
        assertTrue(player().active);
        // The range 348 to 359 is column 29, and a heading within 20 of 0 means the edge did not
        // turn the blob back.
        assertTrue(x(player()) >= 348 && x(player()) < 360);
        assertTrue(player().heading < 20 || player().heading > 492);
    }

    @Test
    public void aSecondPressDashesAndAPressAgainstTheMotionBrakes() {
        put(2, 15);
        press(RIGHT);
        tick(1);
        release(RIGHT);
        tick(1);
        press(RIGHT);
        tick(1);
        // A press, release and press a tick apart dash past normal top speed; the cap 0x214000 is
        // twice 0x10A000.
        assertTrue(Creature.speed > 0x10A000 && Creature.speed <= 0x214000);
        release(RIGHT);
        AppTHQblob.loadLevel();
        put(2, 15);
        press(RIGHT);
        tick(6);
        release(RIGHT);
        press(LEFT);
        tick(1);
        // A one-tick press against full-speed motion drops the speed below 0x90000.
        assertTrue(Creature.speed < 0x90000);
    }

    @Test
    public void wallsBounceSideProbesNudgeAndBlocksTurnAway() {
        put(11, 10);
        press(LEFT);
        // The room's right wall turns it back to the right.
        assertTrue(within(15, () -> player().heading < 20 || player().heading > 492));
        // 96 is the left edge of column 8, so the blob moved back to the right.
        assertTrue(x(player()) > 96);
        AppTHQblob.loadLevel();
        put(4, 6);
        press(RIGHT);
        // The block at 7,6 sends it back to the left.
        assertTrue(within(15, () -> player().heading > 200 && player().heading < 312));
        // Column 7 starts at 84, so the blob turned back before entering the block.
        assertTrue(x(player()) < 84);
        AppTHQblob.loadLevel();
        // Rolling slowly under the buildings at 8,4 and 9,4, four pixels above its row's middle.
        put(7, 5);
        player().setPosition(AppTHQblob.packLong(AppTHQblob.tileToPixel(7), AppTHQblob.tileToPixel(5) - 0x4000));
        press(RIGHT);
        tick(1);
        release(RIGHT);
        int lowest = 0;
        for (int i = 0; i < 16; i++) {
            tick(1);
            // Headings above 256 become negative, so a downward turn reads below zero; for
            // example, 470 becomes -42.
            int h = player().heading > 256 ? player().heading - 512 : player().heading;
            lowest = Math.min(lowest, h);
        }
        // The side probe met them and turned it away, down.
        assertTrue(lowest < -40);
        AppTHQblob.loadLevel();
        // Up and right into the room's bottom wall at the joint of two of its cells: off its underside.
        put(3, 13);
        press(Canvas.KEY_NUM3);
        tick(1);
        assertTrue(within(15, () -> Math.abs(player().heading - 64) > 32));
        // Heading 64 reflected off a horizontal underside is 512 - 64 = 448.
        assertTrue(Math.abs(player().heading - 448) < 16);
    }

    @Test
    public void bumpingABuildingPaintsItAndInkWipesThePaint() {
        AppTHQblob.colorIndex = 0;
        put(3, 5);
        press(UP);
        // In colour 0, the bump turns the building into tile 11 with flags 14, pays 100 points and
        // starts effect 1.
        assertTrue(within(10, () -> AppTHQblob.getTile(3, 4) == 11));
        assertEquals(14, AppTHQblob.getCellFlags(3, 4));
        assertEquals(100, AppTHQblob.points);
        assertTrue(effect(1));
        AppTHQblob.loadLevel();
        AppTHQblob.colorIndex = 8;
        put(8, 5);
        press(UP);
        // In colour 8 the building goes to tile 3 with flags 10 and costs 100 points, leaving -100
        // from a start of 0.
        assertTrue(within(10, () -> AppTHQblob.getTile(8, 4) == 3));
        assertEquals(10, AppTHQblob.getCellFlags(8, 4));
        assertEquals(-100, AppTHQblob.points);
    }

    @Test
    public void obstaclesSmashByTheBlobsSizeAndHiddenCellsShow() {
        put(23, 5);
        press(UP);
        // At the default size the obstacle above 23,5 is smashed and its flags drop to 0.
        assertTrue(within(10, () -> AppTHQblob.getCellFlags(23, 3) == 0));
        AppTHQblob.loadLevel();
        put(26, 5);
        press(UP);
        // Too big for a blob of size 1: it bounces down.
        assertTrue(within(10, () -> player().heading > 300 && player().heading < 470));
        // The obstacle at 26,3 stays tile 8 after the bounce.
        assertEquals(8, AppTHQblob.getTile(26, 3));
        AppTHQblob.loadLevel();
        AppTHQblob.blobSize = 2;
        put(26, 5);
        press(UP);
        assertTrue(within(10, () -> AppTHQblob.getCellFlags(26, 3) == 0));
        AppTHQblob.loadLevel();
        put(4, 6);
        press(LEFT);
        // Rolling left reveals the cell at 2,6, whose flags become 10.
        assertTrue(within(10, () -> AppTHQblob.getCellFlags(2, 6) == 10));
    }

    @Test
    public void poolsColourTheBlobMixAndRestAfterUse() {
        GameObject red = find(4);
        put(10, 1);
        press(RIGHT);
        // The pool first gives colour 0 and effect 2 and goes untargetable; colour 1 follows
        // within 20 ticks, and the pool is targetable again within 60.
        assertTrue(within(10, () -> AppTHQblob.colorIndex == 0));
        assertTrue(effect(2));
        assertFalse(red.isTargetable());
        assertTrue(within(20, () -> AppTHQblob.colorIndex == 1));
        assertTrue(within(60, () -> red.isTargetable()));
        AppTHQblob.loadLevel();
        put(17, 1);
        press(RIGHT);
        // The pool at the far end of the same row gives colour 2, then colour 3.
        assertTrue(within(10, () -> AppTHQblob.colorIndex == 2));
        assertTrue(within(20, () -> AppTHQblob.colorIndex == 3));
    }

    @Test
    public void theBlobLeavesATrailOfItsColour() {
        AppTHQblob.colorIndex = 4;
        put(15, 13);
        AppTHQblob.drawFrame(Image.createImage(176, 220).getGraphics());
        int[] pixel = new int[1];
        // Drawing a frame paints the trail into backBuffer at the blob's world centre, 15 × 12 + 6
        // = 186 and 13 × 12 + 6 = 162.
        AppTHQblob.backBuffer.getRGB(pixel, 0, 1, 186, 162, 1, 1);
        assertEquals(AppTHQblob.palette[4], pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aPickupPaysOnceWhileColouredAndAnEnemyRearmsIt() {
        put(17, 6);
        press(RIGHT);
        tick(8);
        // In the colour loadLevel leaves, the pickup pays nothing.
        assertEquals(0, AppTHQblob.points);
        AppTHQblob.loadLevel();
        GameObject pickup = AppTHQblob.entityAtCell(19, 6);
        AppTHQblob.colorIndex = 0;
        put(17, 6);
        press(RIGHT);
        tick(8);
        assertEquals(25, AppTHQblob.points);
        // In colour 0 it pays 25 and moves to stage 1; a second pass pays nothing more.
        assertEquals(1, pickup.stage);
        put(17, 6);
        tick(8);
        assertEquals(25, AppTHQblob.points);
        put(26, 0);
        find(10).setPosition(15, 7);
        // With the blob parked at 26,0, an enemy near the paid pickup sets it back to stage 0.
        assertTrue(within(40, () -> pickup.stage == 0));
        // An enemy level with the paid pickup goes for it too.
        AppTHQblob.loadLevel();
        GameObject paid = AppTHQblob.entityAtCell(19, 6);
        paid.stage = 1;
        find(10).setPosition(15, 6);
        assertTrue(within(40, () -> paid.stage == 0));
    }

    @Test
    public void fireNearAnEnemyChasesAndDefeatsIt() {
        GameObject enemy = find(10);
        put(4, 14);
        tick(1);
        // Being near the enemy is enough to make it the focus after one tick, before any key.
        assertSame(enemy, AppTHQblob.focusEntity);
        press(Canvas.KEY_NUM5);
        tick(1);
        assertSame(enemy, Creature.target);
        int time = AppTHQblob.timeLeft;
        assertTrue(within(20, () -> !enemy.active));
        assertEquals(40, AppTHQblob.points);
        // The defeat pays 40 points and adds more than 4000 to the time left, then clears the
        // target.
        assertTrue(AppTHQblob.timeLeft > time + 4000);
        assertTrue(effect(3));
        assertNull(Creature.target);
        // Fire again during a chase: the next focus is chased as soon as this one is hit.
        GameObject next = AppTHQblob.entityAtCell(9, 22);
        GameObject near = AppTHQblob.entityAtCell(4, 10);
        near.setPosition(player().getTileX() + 2, player().getTileY());
        next.setPosition(player().getTileX(), player().getTileY() + 3);
        tick(1);
        press(FIRE);
        tick(2);
        assertSame(near, Creature.target);
        press(FIRE);
        assertTrue(within(20, () -> !near.active));
        assertSame(next, Creature.target);
        AppTHQblob.loadLevel();
        // With no enemy in reach, fire sets no target and pays nothing.
        put(10, 2);
        press(FIRE);
        tick(3);
        assertNull(Creature.target);
        assertEquals(0, AppTHQblob.points);
    }

    @Test
    public void enemiesChaseSlideAlongWallsAndInkTheBlob() {
        GameObject enemy = find(10);
        put(12, 17);
        int x = x(enemy);
        tick(5);
        // The enemy moves towards the blob, which is to its right.
        assertTrue(x(enemy) > x);
        GameObject boxed = AppTHQblob.entityAtCell(4, 10);
        put(10, 14);
        tick(30);
        // Held by the room's wall below, it slid right towards the blob.
        assertTrue(x(boxed) > 60);
        assertTrue(y(boxed) < 144);
        AppTHQblob.loadLevel();
        put(4, 15);
        assertTrue(within(20, () -> AppTHQblob.colorIndex == 8));
    }

    @Test
    public void enemiesStandStillWhileTheBlobChasesOneOfTheirGroup() {
        GameObject enemy = find(10);
        put(9, 18);
        tick(1);
        press(FIRE);
        tick(1);
        // Fire from 9,18 chases the type-11 object, and while that chase lasts the type-10 enemy
        // keeps its exact position.
        assertSame(find(11), Creature.target);
        int x = x(enemy);
        int y = y(enemy);
        tick(2);
        assertEquals(x, x(enemy));
        assertEquals(y, y(enemy));
    }

    @Test
    public void theCountdownPullsTheBlobOffTheMapAndEndsTheLevel() {
        put(2, 2);
        // The first argument is chosen relative to the current timeLeft, so the countdown is near
        // its end whatever time the level starts with.
        AppTHQblob.addTime(50 - AppTHQblob.timeLeft, false);
        tick(1);
        assertTrue(AppTHQblob.timerRunning);
        assertTrue(within(60, () -> !player().active));
        // Being pulled off the map deactivates the blob, starts effect 8 and ends the level on
        // screen 4.
        assertTrue(effect(8));
        assertEquals(4, AppTHQblob.screen);
        AppTHQblob.loadLevel();
        put(15, 13);
        AppTHQblob.addTime(50 - AppTHQblob.timeLeft, false);
        // From 15,13 the level ends within two ticks, without waiting for the blob to be pulled
        // off.
        tick(2);
        assertEquals(4, AppTHQblob.screen);
        AppTHQblob.loadLevel();
        put(27, 12);
        AppTHQblob.addTime(50 - AppTHQblob.timeLeft, false);
        assertTrue(within(60, () -> !player().active));
        assertEquals(4, AppTHQblob.screen);
    }

    static Image frame() {
        // Sized like the canvas that GameScreen recorded, so positions match what the game centres
        // on.
        Image img = Image.createImage(BoundsLayout.viewWidth, BoundsLayout.viewHeight);
        AppTHQblob.drawFrame(img.getGraphics());
        return img;
    }

    /**
     * The frame's colour at a world pixel, or -1 off the frame.
     */
    static int color(Image img, int wx, int wy) {
        // Example: a view 176 wide with originX 186 maps world x 186 to frame column 88.
        int sx = wx - AppTHQblob.originX + (BoundsLayout.viewWidth >> 1);
        int sy = wy - AppTHQblob.originY + (BoundsLayout.viewHeight >> 1);
        if (sx < 0 || sy < 0 || sx >= img.getWidth() || sy >= img.getHeight()) {
            // -1 never equals a masked RGB colour, so points off the frame never count.
            return -1;
        }
        int[] p = new int[1];
        img.getRGB(p, 0, 1, sx, sy, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * How many frame pixels of the colour lie within r of the object, dy below it.
     */
    static int pixels(Image img, GameObject o, int dy, int r, int color) {
        int n = 0;
        // A square of side 2r + 1, so r = 12 samples 625 pixels.
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                n += color(img, x(o) + x, y(o) + dy + y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * How many frame pixels within r of a world point differ from the map under them.
     */
    static int drawnAround(Image img, int wx, int wy, int r) {
        int n = 0;
        for (int y = wy - r; y <= wy + r; y++) {
            for (int x = wx - r; x <= wx + r; x++) {
                // The shift undoes color()'s conversion, so backBuffer is read at the world point
                // itself; a point off both images gives -1 twice and counts as unchanged.
                if (color(img, x, y) != color(AppTHQblob.backBuffer, x + AppTHQblob.originX - (BoundsLayout.viewWidth >> 1), y + AppTHQblob.originY - (BoundsLayout.viewHeight >> 1))) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void theBlobDrawsInItsColourAndSize() {
        AppTHQblob.colorIndex = 3;
        put(15, 11);
        // A frame where the eyes are open.
        AppTHQblob.animTicks = 10;
        Image img = frame();
        int body = 0;
        // Shades 1 to 3 of colour 3's body are counted; shade 0 is left out.
        for (int k = 1; k < 4; k++) {
            body += pixels(img, player(), 0, 12, AppTHQblob.bodyShades[3][k]);
        }
        int eyes = pixels(img, player(), 0, 12, 0xFFFFFF);
        assertTrue(body > 0);
        assertTrue(eyes > 0);
        int small = drawnAround(img, x(player()), y(player()), 12);
        AppTHQblob.blobSize = 3;
        // Size 3 changes more pixels within 12 of the blob than the default size does.
        assertTrue(drawnAround(frame(), x(player()), y(player()), 12) > small);
    }

    @Test
    public void enemiesAndTurretsDrawTheirSprites() {
        put(19, 4);
        Image img = frame();
        // Each probe reads a cell centre, column × 12 + 6, at a fixed world y.
        assertEquals(0xFDD835, color(img, 18 * 12 + 6, 18));
        assertEquals(0xBDBDBD, color(img, 19 * 12 + 6, 78));
        assertEquals(0x4E342E, color(img, 13 * 12 + 6, 78));
        put(6, 19);
        img = frame();
        GameObject enemy = find(10);
        assertNotEquals(0x8BC34A, color(img, x(enemy), y(enemy)));
        assertNotEquals(0x8BC34A, color(img, 9 * 12 + 6, 20 * 12 + 6));
    }

    @Test
    public void particleEffectsDrawAndEnd() {
        put(15, 11);
        // Tile 15,14 has its centre at world pixel 186,174, the point checked below.
        long spot = AppTHQblob.tileCenterPixel(15, 14);
        int[] kinds = {1, 2, 3, 6, 8};
        for (int k = 0; k < kinds.length; k++) {
            AppTHQblob.startEffect(kinds[k], spot);
            tick(2);
            assertTrue("effect " + kinds[k], drawnAround(frame(), 186, 174, 30) > 0);
            // By 14 ticks in, the kind no longer holds any effect slot.
            tick(12);
            assertFalse(effect(kinds[k]));
        }
    }
}
