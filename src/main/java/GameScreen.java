/*
 * A full-screen canvas that runs the game loop on its own thread and forwards painting and keys to
 * AppTHQblob. Each pass calls AppTHQblob.tick, repaints, waits for the paint, then sleeps out the
 * rest of a 50 ms slot. The thread field is the stop signal: start creates a thread only when none
 * is set, and stop clears it so the loop exits after its current pass. The canvas size goes to
 * BoundsLayout, and hiding or showing the canvas stops or resumes AppTHQblob.music.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {
    /**
     * The loop runs while thread names the running loop; stop() clears it.
     */
    Thread thread;
    private final long startMillis = System.currentTimeMillis();

    public GameScreen() {
        setFullScreenMode(true);
        // Called by hand so BoundsLayout holds the canvas size before the platform sends any size
        // event.
        sizeChanged(getWidth(), getHeight());
    }

    public final int currentTime() {
        return (int) (System.currentTimeMillis() - startMillis);
    }

    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop() {
        thread = null;
    }

    public final void run() {
        // Comparing with the current thread ends this loop once stop clears the field or a later
        // start installs a new thread.
        while (thread == Thread.currentThread()) {
            long t = System.currentTimeMillis();
            AppTHQblob.tick();
            repaint();
            // Blocks until paint has run, so the frame's drawing time counts inside the 50 ms
            // slot.
            serviceRepaints();
            // One game tick every 50 ms.
            long wait = 50 - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        AppTHQblob.drawFrame(g);
    }

    /**
     * Direction bits 1 up, 2 right, 4 down, 8 left, 16 fire; keys 1, 3, 7 and 9 give the diagonals,
     * 2, 6, 8, 4 and 5 the rest, as the phone may give them no game action.
     */
    private int keyBits(int keyCode) {
        // Keypad digits are checked before game actions, so a phone that maps them to no action
        // still steers; pound gives 0 instead of falling through.
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM8:
                return 4;
            case KEY_NUM4:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM1:
                // Diagonals combine two bits: 9 is up plus left, 3 up plus right, 12 down plus
                // left, 6 right plus down.
                return 9;
            case KEY_NUM3:
                return 3;
            case KEY_NUM7:
                return 12;
            case KEY_NUM9:
                return 6;
            case KEY_POUND:
                return 0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case RIGHT:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        AppTHQblob.keyPressed(keyCode, keyBits(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        AppTHQblob.keyReleased(keyBits(keyCode));
    }

    protected final void sizeChanged(int w, int h) {
        BoundsLayout.viewWidth = w;
        BoundsLayout.viewHeight = h;
    }

    protected final void hideNotify() {
        AppTHQblob.music.stop(false);
    }

    protected final void showNotify() {
        AppTHQblob.music.tryResume();
    }
}
