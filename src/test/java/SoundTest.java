/*
 * Checks the game's music channel against timed ticks, screen hide and show notifications, pound
 * key presses and media type codes. Each test drives the game through GameTest's tick and press
 * helpers and reads the shared channel from AppTHQblob, sleeping so real time passes between
 * ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SoundTest extends GameTest {
    static final SoundChannel music() {
        return AppTHQblob.music;
    }

    @Test
    public void theMusicFadesInWhenTheLevelStarts() throws Exception {
        // The fade starts below 30 and, by the checks below, reaches 100 within about 1.1 seconds.
        tick(1);
        assertTrue(music().level < 30);
        Thread.sleep(500);
        tick(1);
        assertTrue(music().level > 30 && music().level < 95);
        Thread.sleep(600);
        tick(1);
        assertEquals(100, music().level);
    }

    @Test
    public void hidingTheGameSuspendsTheMusicAndShowingResumesIt() {
        AppTHQblob.gameScreen.hideNotify();
        // While hidden, isActive answers false when asked with false but true when asked with
        // true.
        assertFalse(music().isActive(false));
        assertTrue(music().isActive(true));
        AppTHQblob.gameScreen.showNotify();
        assertTrue(music().isActive(false));
        // A level asked for while suspended is the one the music resumes at.
        AppTHQblob.gameScreen.hideNotify();
        music().animateTo(500, 40);
        AppTHQblob.gameScreen.showNotify();
        assertEquals(40, music().level);
    }

    @Test
    public void thePoundKeyStepsTheMusicsVolume() throws Exception {
        Thread.sleep(1100);
        tick(1);
        press(Canvas.KEY_POUND);
        tick(1);
        assertEquals(75, music().level);
        // From 75, three presses reach 0, where slot 1 reads 0 and the music stops; one more press
        // wraps back to 100.
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_POUND);
        }
        assertEquals(0, AppTHQblob.getSlotValue(1));
        assertFalse(music().isActive(false));
        press(Canvas.KEY_POUND);
        tick(1);
        assertTrue(music().isActive(false));
        assertEquals(100, music().level);
    }

    @Test
    public void mimeTypesFollowTheTypeCode() {
        // Type codes 1 to 3 give these types; codes 0 and 4 give null.
        String[] types = {null, "audio/midi", "audio/x-wav", "audio/mpeg", null};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], new MediaInfo(0, 1, i, 0, true, false, 0, 0).getMimeType());
        }
    }
}
