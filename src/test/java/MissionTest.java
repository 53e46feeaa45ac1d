/*
 * JUnit tests of missions, signs, catches, hints and the defeat count, run on a freshly loaded
 * level from GameTest. They press keys and tick the game by hand, then read AppTHQblob's static
 * state. Where a result shows only on screen, they count pixels with PlayTest's frame helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MissionTest extends GameTest {
    @Test
    public void aTriggerShowsItsBriefingAndPlayWaitsForAKey() {
        GameObject t = trigger(0);
        // Two columns left of mission 0's trigger, so rolling right reaches it within the ten
        // ticks.
        put(13, 9);
        press(RIGHT);
        assertTrue(within(10, () -> AppTHQblob.screen == 2));
        assertEquals(201, AppTHQblob.messageId);
        assertEquals(0, AppTHQblob.activeMission);
        assertFalse(t.active);
        int x = x(player());
        // While the briefing screen (2) is up, ticks leave the blob where it is.
        tick(5);
        assertEquals(x, x(player()));
        release(RIGHT);
        // The key press alone switches back to play screen 1, before any tick.
        press(FIRE);
        assertEquals(1, AppTHQblob.screen);
        press(RIGHT);
        tick(5);
        assertTrue(x(player()) > x);
    }

    @Test
    public void aDefeatMissionCountsItsEnemiesAndMarksThem() {
        startMission(1);
        put(15, 13);
        GameObject first = AppTHQblob.entityAtCell(9, 22);
        GameObject other = find(10);
        // The two enemies go five tiles left and three tiles right of the blob, so the radius-13
        // pixel counts around each cannot overlap.
        first.setPosition(player().getTileX() - 5, player().getTileY());
        other.setPosition(player().getTileX() + 3, player().getTileY());
        tick(1);
        Image img = PlayTest.frame();
        // Only the enemy that counts for mission 1 carries the marker colour; the other is drawn
        // without it.
        assertTrue(PlayTest.pixels(img, first, 0, 13, 0x9B5DA0) > 0);
        assertEquals(0, PlayTest.pixels(img, other, 0, 13, 0x9B5DA0));
        defeat(other);
        // The count reads 2 after the unmarked enemy falls and 1 after the marked one; the enemy
        // at 4,10 then wins the mission.
        assertEquals(2, AppTHQblob.unitsLeft);
        defeat(first);
        assertEquals(1, AppTHQblob.unitsLeft);
        int points = AppTHQblob.points;
        defeat(AppTHQblob.entityAtCell(4, 10));
        assertTrue(AppTHQblob.missionWon);
        // The win adds exactly 540 points, counting that defeat's own score.
        assertEquals(points + 540, AppTHQblob.points);
    }

    @Test
    public void aRingMissionTakesItsRingsInOrder() {
        GameObject[] rings = {AppTHQblob.entityAtCell(18, 11), AppTHQblob.entityAtCell(11, 14), AppTHQblob.entityAtCell(26, 14)};
        startMission(0);
        Image img = PlayTest.frame();
        assertTrue(PlayTest.pixels(img, rings[0], 0, 24, 16768273) > 0);
        // Ring 1 touched before ring 0 stays active, and nextRing stays at 0.
        put(11, 14);
        tick(2);
        assertTrue(rings[1].active);
        assertEquals(0, AppTHQblob.nextRing);
        for (int i = 0; i < 3; i++) {
            put(rings[i].getTileX(), rings[i].getTileY());
            tick(2);
            assertFalse(rings[i].active);
        }
        assertTrue(AppTHQblob.missionWon);
        AppTHQblob.loadLevel();
        startMission(0);
        put(2, 5);
        // 45 × 20 = 900 ticks, which is 45 s at 20 ticks per second, with the blob parked away
        // from every ring.
        tick(45 * 20);
        assertTrue(AppTHQblob.missionLost);
        // Passes only when find(8) finds no active object of type 8.
        assertEquals(0, find(8) == null ? 0 : 1);
    }

    @Test
    public void caughtWithNoMissionRunningRestartsAndDuringOneOnlyInks() {
        // Next to an enemy with no mission running, so the catch screen (3) comes up.
        put(4, 15);
        assertTrue(within(20, () -> AppTHQblob.screen == 3));
        assertEquals(152, AppTHQblob.promptId);
        // Restarting puts the blob back in column 1 with colour 7.
        press(FIRE);
        assertEquals(1, AppTHQblob.screen);
        assertEquals(7, AppTHQblob.colorIndex);
        assertEquals(1, player().getTileX());
        startMission(0);
        // During a mission the same touch only turns the blob to colour 8, and play continues on
        // screen 1.
        find(10).setPosition(player().getTileX() + 1, player().getTileY());
        assertTrue(within(20, () -> AppTHQblob.colorIndex == 8));
        assertEquals(1, AppTHQblob.screen);
    }

    @Test
    public void aSignStopsTheBlobShowsItsTextAndGoesAway() {
        GameObject sign = AppTHQblob.entityAtCell(6, 1);
        Image img = PlayTest.frame();
        // The sign shows white within 12 pixels of a point 16 pixels below it.
        assertTrue(PlayTest.pixels(img, sign, 16, 12, 0xFFFFFF) > 0);
        put(sign.getTileX() - 3, sign.getTileY());
        press(RIGHT);
        assertTrue(within(10, () -> AppTHQblob.messageId == 0));
        // Reaching the sign sets the message and stops the blob dead.
        assertEquals(0, Creature.speed);
        tick(2);
        assertFalse(sign.active);
        AppTHQblob.loadLevel();
        startMission(0);
        put(3, 1);
        // Once mission 0 has started, the sign's white no longer appears.
        assertEquals(0, PlayTest.pixels(PlayTest.frame(), AppTHQblob.entityAtCell(6, 1), 16, 12, 0xFFFFFF));
    }

    /**
     * White pixels on the HUD's message line.
     */
    static int messageLine() {
        Image img = PlayTest.frame();
        // The line is one default-font height tall and starts two font heights above the frame's
        // bottom edge.
        int fh = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
        int[] p = new int[img.getWidth() * fh];
        img.getRGB(p, 0, img.getWidth(), 0, img.getHeight() - (fh << 1), img.getWidth(), fh);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            // Alpha is masked off, so only pure white RGB counts.
            n += (p[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tutorialHintsFollowColoursCatchesAndDefeats() {
        put(10, 1);
        press(RIGHT);
        // Rolling right from 10,1 reaches the red pool, which gives hint 135, clears tile 4,8 and
        // sets objective 38.
        assertTrue(within(30, () -> AppTHQblob.messageId == 135));
        assertEquals(0, AppTHQblob.getTile(4, 8));
        assertEquals(38, AppTHQblob.objectiveId);
        AppTHQblob.loadLevel();
        put(4, 15);
        assertTrue(within(20, () -> AppTHQblob.screen == 3));
        assertEquals(142, AppTHQblob.messageId);
        assertEquals(7, AppTHQblob.hintStep);
        assertEquals(43, AppTHQblob.objectiveId);
        // The hint shows under the caught box.
        int shown = messageLine();
        // With no message set, fewer white pixels remain on the line, so the hint was drawn there.
        AppTHQblob.messageId = -1;
        assertTrue(shown > messageLine());
        AppTHQblob.loadLevel();
        put(15, 13);
        defeat(find(10));
        defeat(find(11));
        defeat(AppTHQblob.entityAtCell(9, 22));
        // Three defeats bring the hint step to 6; the fourth gives hint 143, step 8, objective 44
        // and clears tiles 21,18 and 18,20.
        assertEquals(6, AppTHQblob.hintStep);
        defeat(AppTHQblob.entityAtCell(4, 10));
        assertEquals(143, AppTHQblob.messageId);
        assertEquals(8, AppTHQblob.hintStep);
        assertEquals(44, AppTHQblob.objectiveId);
        assertEquals(0, AppTHQblob.getTile(21, 18));
        assertEquals(0, AppTHQblob.getTile(18, 20));
    }

    @Test
    public void modeOneCountsDefeatedEnemies() {
        put(15, 13);
        defeat(find(10));
        assertEquals(1, AppTHQblob.defeats);
        // With levelMode 0 the next defeat leaves the count at 1.
        AppTHQblob.levelMode = 0;
        defeat(AppTHQblob.entityAtCell(9, 22));
        assertEquals(1, AppTHQblob.defeats);
    }
}
