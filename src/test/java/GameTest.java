import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless once, holds its loop thread and drives the ticks itself; each
 * test begins on a freshly loaded level.
 */
public abstract class GameTest {
    static final int UP = 1, RIGHT = 2, DOWN = 4, LEFT = 8, FIRE = 16;

    @Before
    public void loadLevel() throws Exception {
        if (AppTHQblob.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppTHQblob"});
            Thread loop = AppTHQblob.gameScreen.thread;
            AppTHQblob.gameScreen.stop();
            loop.join();
        }
        AppTHQblob.loadLevel();
        // The blob's wobble at speed is random: the same draw every run.
        AppTHQblob.random.setSeed(7);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            AppTHQblob.tick();
        }
    }

    /**
     * Ticks until the condition holds, at most the given number of ticks.
     */
    static boolean within(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) {
            AppTHQblob.tick();
        }
        return condition.getAsBoolean();
    }

    static int keyCode(int bits) {
        switch (bits) {
            case UP: return AppTHQblob.gameScreen.getKeyCode(Canvas.UP);
            case RIGHT: return AppTHQblob.gameScreen.getKeyCode(Canvas.RIGHT);
            case DOWN: return AppTHQblob.gameScreen.getKeyCode(Canvas.DOWN);
            case LEFT: return AppTHQblob.gameScreen.getKeyCode(Canvas.LEFT);
            case FIRE: return AppTHQblob.gameScreen.getKeyCode(Canvas.FIRE);
        }
        return bits;
    }

    static void press(int bits) {
        AppTHQblob.gameScreen.keyPressed(keyCode(bits));
    }

    static void release(int bits) {
        AppTHQblob.gameScreen.keyReleased(keyCode(bits));
    }

    static Creature player() {
        return AppTHQblob.player;
    }

    static void put(int col, int row) {
        player().beginMove(col, row, 0);
    }

    static GameObject find(int type) {
        for (GameObject o = AppTHQblob.lastEntity.findNextActive(); o != null; o = o.findNextActive()) {
            if (o.type == type) {
                return o;
            }
        }
        return null;
    }

    static int x(GameObject o) {
        return AppTHQblob.screenXOf(o.packedPosition);
    }

    static int y(GameObject o) {
        return AppTHQblob.screenYOf(o.packedPosition);
    }

    static GameObject trigger(int stage) {
        for (GameObject o = AppTHQblob.lastEntity.findNextActive(); o != null; o = o.findNextActive()) {
            if (o.type == 13 && o.stage == stage) {
                return o;
            }
        }
        return null;
    }

    /**
     * Rolls onto mission m's trigger and reads its briefing.
     */
    static void startMission(int m) {
        GameObject t = trigger(m);
        player().beginMove(t.getTileX() - 2, t.getTileY(), 0);
        press(RIGHT);
        within(10, () -> AppTHQblob.screen == 2);
        release(RIGHT);
        press(FIRE);
        release(FIRE);
    }

    /**
     * Brings the enemy three tiles right of the blob and attacks it.
     */
    static void defeat(GameObject enemy) {
        enemy.setPosition(player().getTileX() + 3, player().getTileY());
        tick(1);
        press(FIRE);
        release(FIRE);
        within(20, () -> !enemy.active);
    }
}
