/*
 * Runs a single-level tile game as a MIDP MIDlet, with all game state held in static fields of one
 * class. startApp loads the text table, the music and the level from resources. tick advances play
 * by one 50 ms step and drawFrame paints one frame. These and the key handlers are synchronized on
 * the class, so input, updates and drawing never interleave. Positions are packed longs of two
 * 12-bit fixed-point coordinates, and the map keeps, per cell, flags, a tile and the head of a
 * chain of the entities standing there. Map graphics are painted once into a back buffer and
 * afterward repainted only cell by cell, while effects are short-lived slots timed on a play clock
 * that runs only while screen is 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet {
    /**
     * Set by the first startApp call; later starts see it set and skip all loading.
     */
    public static AppTHQblob instance;
    public static GameScreen gameScreen;
    /**
     * Created in startApp before the level loads; loadLevel, tick, keyPressed and endLevel all
     * call it, so none of them may run before startApp.
     */
    public static SoundChannel music;
    /**
     * The Graphics last passed to drawFrame; drawSelectionCorners and drawRings paint through it,
     * and while entities and effects render it is translated to world pixels.
     */
    public static Graphics graphics;

    // ================================================================
    //  Maths: positions pack x in the high int and y in the low int, 12 fraction bits each
    // ================================================================

    /**
     * sin of a 512-step angle, times 65536.
     */
    private static final int[] sines = new int[512];
    /**
     * The shared game generator, read through randomMod, which also seeds each effect.
     */
    static final Random random = new Random();
    /**
     * Kept apart from random so that reseeding it for each effect leaves the game's own random
     * sequence untouched.
     */
    private static final Random effectRandom = new Random();

    static {
        // Fills one full turn: index i is i/512 of a circle, so 128 is a quarter turn and
        // sines[128] is 65536.
        for (int i = 0; i < 512; i++) {
            // Adding 0.5 before floor rounds to nearest: i = 64 gives sin(pi/4) * 65536 =
            // 46340.95, stored as 46341.
            sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 65536 + 0.5);
        }
    }

    public static int highInt(long p) {
        // x sits in the upper 32 bits; casting the shifted value gives it back with its sign.
        return (int) (p >> 32);
    }

    public static int lowInt(long p) {
        return (int) p;
    }

    public static long packLong(int x, int y) {
        // Masking y stops a negative y from sign-extending over x: packLong(1, -1) is
        // 0x00000001FFFFFFFF, and lowInt gives back -1.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    public static long addFixed(long a, long b) {
        // Each half adds on its own and wraps at 32 bits, so no carry passes from y into x.
        return packLong(highInt(a) + highInt(b), lowInt(a) + lowInt(b));
    }

    public static long subFixed(long a, long b) {
        return packLong(highInt(a) - highInt(b), lowInt(a) - lowInt(b));
    }

    public static int toFixed(int n) {
        // Shifting by 12 gives 4096 per unit: toFixed(12) = 49152 = 0xC000, one tile's width.
        return n << 12;
    }

    public static int fixedMul(int a, int b) {
        // The product is formed in a long so that two large values do not overflow before the
        // shift: 0x2000 * 0x3000 (2.0 * 3.0) gives 0x6000 (6.0).
        return (int) ((long) a * b >> 12);
    }

    public static int fixedDiv(int a, int b) {
        // The dividend is widened before the 12-bit shift so the quotient keeps its fraction. b
        // must not be 0, or the long division throws ArithmeticException. fixedDiv(0x3000, 0x2000)
        // is 0x1800, which is 1.5.
        return (int) (((long) a << 12) / b);
    }

    public static int clampElapsed(int elapsed, int duration) {
        // Keeps an elapsed time in 0..duration: a negative elapsed gives 0 and an overshoot gives
        // duration.
        return clamp(elapsed, 0, duration);
    }

    public static int isqrt(long n) {
        // Digit-by-digit integer square root in base 4: root gathers one result bit per pass while
        // bit walks down two places at a time.
        long root = 0;
        long bit = 1L << 62;
        // Starts bit at the highest power of 4 not above n. A zero or negative n shifts bit to 0,
        // which skips the loop and returns 0.
        while (bit > n && bit != 0) {
            bit >>= 2;
        }
        for (; bit != 0; bit >>= 2) {
            // When the trial root + bit fits in what remains, it is subtracted and this result bit
            // is set; either way root moves right for the next digit. Traced for n = 10: bit 4
            // gives n 6 and root 4, then bit 1 gives n 1 and root 3, the floor of the square root
            // of 10.
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    public static int fixedSqrt(int x) {
        // Shifting the fixed value up 12 more bits makes the root come out in 12-bit fixed point
        // as well: toFixed(4) = 16384 becomes 67108864, whose root 8192 is toFixed(2).
        return isqrt((long) x << 12);
    }

    public static int dot(long a, long b) {
        // Fixed-point dot product; dot(d, d) is the squared length of d, still with 12 fraction
        // bits.
        return fixedMul(highInt(a), highInt(b)) + fixedMul(lowInt(a), lowInt(b));
    }

    public static int sineScaled(int angle, int r) {
        // Masking with 511 wraps any angle, negatives included, into the table, and shifting by 16
        // scales r by the sine: sineScaled(128, 100) is 100.
        return (int) ((long) r * sines[angle & 511] >> 16);
    }

    public static int cosScaled(int angle, int r) {
        // The cosine is the sine a quarter turn, 128 steps, later.
        return sineScaled(angle + 128, r);
    }

    public static long toVector(int angle, int length) {
        // y is negated, so angle 128 gives a vector toward smaller y; toVector(0, 4096) is (4096,
        // 0).
        return packLong(cosScaled(angle, length), -sineScaled(angle, length));
    }

    /**
     * The 512-step angle of v, with y as it is: the first angle of the quarter whose tangent
     * reaches |y| / |x|, mirrored into the quarter of v.
     */
    public static int angleOf(long v) {
        long x = highInt(v);
        long y = lowInt(v);
        long ax = abs((int) x);
        long ay = abs((int) y);
        int lo = 0;
        int hi = 128;
        // The zero vector ends at 0, because every comparison is then 0 < 0.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // Compares tangents without dividing: ax * sin(mid) < ay * cos(mid) means tan(mid) <
            // ay / ax, so the answer lies above mid. (1, 1) settles at 64, an eighth turn; the
            // longs hold the products without overflow.
            if (ax * sines[mid] < ay * sines[128 - mid]) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Mirrors the result into the left half: (-1, 1) gives 256 - 64 = 192.
        if (x < 0) {
            lo = 256 - lo;
        }
        if (y < 0) {
            lo = 512 - lo;
        }
        return toTableIndex(lo);
    }

    public static int toTableIndex(int a) {
        // Reduces any angle to 0..511; -1 becomes 511.
        return a & 511;
    }

    public static int addAngle(int a, int d) {
        // Adds a turn and wraps: addAngle(500, 20) is 8.
        return toTableIndex(a + d);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static boolean withinRadius(long v, int r) {
        long x = highInt(v);
        long y = lowInt(v);
        // The squares are taken in longs, so full int coordinates cannot overflow. The test is
        // strict, so a point exactly r away counts as outside.
        return x * x + y * y < (long) r * r;
    }

    public static int randomMod(int n) {
        // Result in 0..n-1; n must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /**
     * Reseeds the effects' generator, so an effect scatters its particles the same way every frame.
     */
    public static void seedEffectRandom(int seed) {
        effectRandom.setSeed(seed);
    }

    public static int effectRandomMod(int n) {
        // Draws from the generator that seedEffectRandom last reset, so the same seed yields the
        // same sequence.
        return effectRandom.nextInt(n);
    }

    public static int lerpColor(int a, int b, int t) {
        // Blends each of the three 8-bit channels on its own, with t running 0..256 from a to b.
        int c = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 0xFF;
            // The channel difference can be negative, and the division truncates toward zero:
            // lerpColor(0xFF0000, 0, 64) gives red 255 - 63 = 192, which is 0xC00000.
            c |= (ca + (((b >> shift) & 0xFF) - ca) * t / 256) << shift;
        }
        return c;
    }

    public static long tileCenterPixel(int tx, int ty) {
        // The centre of tile (tx, ty) as a packed fixed-point position.
        return packLong(tileToPixel(tx), tileToPixel(ty));
    }

    public static int tileToPixel(int t) {
        // 0xC000 is 12 pixels in fixed point and 0x6000 is 6, so tile 2 gives 2 * 49152 + 24576 =
        // 122880, which screenXOf turns into pixel 30.
        return t * 0xC000 + 0x6000;
    }

    public static int pixelToTile(int p) {
        // Reverses tileToPixel for non-negative values: 122880 / 49152 = 2.
        return p / 0xC000;
    }

    public static int screenXOf(long p) {
        // The arithmetic shift drops the 12 fraction bits, rounding toward negative infinity, to
        // give whole pixels.
        return highInt(p) >> 12;
    }

    public static int screenYOf(long p) {
        return lowInt(p) >> 12;
    }

    // ================================================================
    //  World: entities. A ref is -(index); each cell holds the ref of its first entity and each
    //  entity the ref of the next one in its cell, 0 ending the chain.
    // ================================================================

    public static final GameObject[] entities = new GameObject[128];
    /**
     * The anchor of the active-entity list: addEntity inserts new entities right after it, and
     * removeEntity links to it when an entity has no previous active one. loadLevel replaces it on
     * each load.
     */
    public static GameObject lastEntity;
    /**
     * removeEntity ends the level when this entity is removed.
     */
    public static Creature player;
    /**
     * Recomputed by every tick, and cleared by removeEntity, so it never names a removed entity
     * between ticks.
     */
    public static GameObject focusEntity;
    /**
     * Per map cell, the ref of the first entity in that cell's chain, or 0 for none; loadLevel
     * sizes it with the map.
     */
    private static byte[] cellEntity;

    public static GameObject entityAt(byte ref) {
        // ref is the negated slot index, so -3 reads entities[3]; ref 0 would read slot 0, which
        // the registry never fills.
        return entities[-ref];
    }

    private static int indexOf(GameObject e) {
        // Slot 0 is never filled, so 0 also means not found; the scan compares by identity.
        for (int i = 1; i < entities.length; i++) {
            if (entities[i] == e) {
                return i;
            }
        }
        return 0;
    }

    private static void insertInCell(GameObject e, byte ref) {
        // An off-map entity gets no cell, keeps whatever ref it had, and is not found by
        // entityAtCell.
        int c = cellIndex(e.getTileX(), e.getTileY());
        if (c >= 0) {
            // Pushes e at the head of the chain: e's next becomes the old head, then the cell
            // points at e.
            e.setRef(cellEntity[c]);
            cellEntity[c] = ref;
        }
    }

    /**
     * col and row name the cell e was in, which can differ from its current tile, because
     * moveEntity passes its old cell.
     */
    private static void removeFromCell(GameObject e, byte ref, int col, int row) {
        int c = cellIndex(col, row);
        if (c < 0) {
            return;
        }
        // When e heads the chain, the cell now starts at e's successor.
        if (cellEntity[c] == ref) {
            cellEntity[c] = e.getRef();
            return;
        }
        // Otherwise walks the chain to the entity whose next is e, and splices e out by handing
        // that entity e's own next.
        for (GameObject o = entityAtCell(col, row); o != null; o = o.getRefTarget()) {
            if (o.getRef() == ref) {
                o.setRef(e.getRef());
                return;
            }
        }
    }

    public static void addEntity(GameObject e) {
        // An entity that is already active is not added twice.
        if (e.active) {
            return;
        }
        int i = 1;
        // Takes the first free slot from 1 upward. Slots stop at 127, so the negated index fits in
        // a byte, and at least one slot must be free.
        while (entities[i] != null) {
            i++;
        }
        entities[i] = e;
        // Splices e in directly after lastEntity: first e points on to what lastEntity led to,
        // then lastEntity points to e.
        GameObject.link(e, lastEntity.findNextActive());
        GameObject.link(lastEntity, e);
        e.enable();
        // e's ref -i can be placed in its cell only once e holds slot i.
        insertInCell(e, (byte) -i);
    }

    public static void moveEntity(GameObject e, long oldPos) {
        // oldPos is where e stood before it moved; its cell is compared with the tile e now
        // reports.
        int col = pixelToTile(highInt(oldPos));
        int row = pixelToTile(lowInt(oldPos));
        // Within the same tile the chain stays as it is; only a change of tile unlinks e from the
        // old cell and pushes it into the new one.
        if (col != e.getTileX() || row != e.getTileY()) {
            byte ref = (byte) -indexOf(e);
            removeFromCell(e, ref, col, row);
            insertInCell(e, ref);
        }
    }

    public static void removeEntity(GameObject e) {
        int i = indexOf(e);
        // An entity that is not registered has nothing to remove.
        if (i == 0) {
            return;
        }
        // The cell chain is unlinked while e is still in its slot and still holds its next ref.
        removeFromCell(e, (byte) -i, e.getTileX(), e.getTileY());
        GameObject prev = e.findPrevActive();
        // Joins e's neighbours in the active list, using lastEntity as the predecessor when e has
        // none.
        GameObject.link(prev != null ? prev : lastEntity, e.findNextActive());
        entities[i] = null;
        e.detach();
        if (focusEntity == e) {
            focusEntity = null;
        }
        // Removing the player ends the level; endLevel ignores repeat calls once levelState has
        // left 1.
        if (e == player) {
            endLevel();
        }
    }

    public static GameObject entityAtCell(int col, int row) {
        int c = cellIndex(col, row);
        // Off-map cells and empty chains both give null.
        return c < 0 || cellEntity[c] == 0 ? null : entityAt(cellEntity[c]);
    }

    // ================================================================
    //  World: the map, a flags byte and a tile byte per cell, 12 pixels a side
    // ================================================================

    public static int mapWidth;
    /**
     * The map size in cells, taken from the level rows; cellIndex checks every lookup against
     * both.
     */
    public static int mapHeight;
    /**
     * The flags of each cell, one byte each, row-major at row * mapWidth + col.
     */
    private static byte[] cellFlags;
    /**
     * The tile id of each cell, in the same layout; showSign sets a tile's top bit, which makes
     * the byte negative.
     */
    private static byte[] cellTiles;

    private static int cellIndex(int col, int row) {
        // -1 for any cell off the map; on a 20-wide map, (3, 2) is 43.
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight ? -1 : row * mapWidth + col;
    }

    public static byte getCellFlags(int col, int row) {
        int c = cellIndex(col, row);
        // Off-map cells read as flags 0.
        return c < 0 ? 0 : cellFlags[c];
    }

    public static byte getTile(int col, int row) {
        int c = cellIndex(col, row);
        // Off-map cells read as tile 4, the tile '#' gets, but because their flags read 0 they do
        // not count as blocking.
        return c < 0 ? 4 : cellTiles[c];
    }

    public static void setCellFlags(int col, int row, byte flags) {
        // The cell must be on the map: for an off-map cell the index -1 throws
        // ArrayIndexOutOfBoundsException.
        cellFlags[cellIndex(col, row)] = flags;
    }

    public static void setTile(int col, int row, byte tile) {
        cellTiles[cellIndex(col, row)] = tile;
    }

    /**
     * True where the cell stops the player.
     */
    public static boolean stopsBlob(int flags, int tile) {
        // A cell blocks only with both a non-zero flags byte and a non-zero tile: '#' (flags 1,
        // tile 4) blocks, '.' (0, 0) does not, and a cleared cell never does.
        return flags != 0 && tile != 0;
    }

    /**
     * True where the cell stops the blob: Creature.tryStep's corner case asks whether the wall runs
     * on into that neighbour.
     */
    public static boolean isCellBlocking(int col, int row) {
        return stopsBlob(getCellFlags(col, row), getTile(col, row));
    }

    public static boolean isWalkable(int col, int row) {
        // Bounds are checked here because isCellBlocking is false off the map.
        return cellIndex(col, row) >= 0 && !isCellBlocking(col, row);
    }

    public static boolean isInside(long pos) {
        int x = highInt(pos);
        int y = lowInt(pos);
        // Compares against the map's extent in fixed point, one tile being 0xC000; on a 10-wide
        // map, x must be below 491520.
        return x >= 0 && y >= 0 && x < mapWidth * 0xC000 && y < mapHeight * 0xC000;
    }

    public static void revealCell(int col, int row, int flags, boolean redraw) {
        // Clearing bit 0x40 makes markCellDirty paint the tile's own colour instead of ground; 'h'
        // cells load with flags 74, which has that bit set.
        setCellFlags(col, row, (byte) (flags & ~0x40));
        if (redraw) {
            markCellDirty(col, row);
        }
    }

    /**
     * The player smashes the obstacle: the cell becomes open ground.
     */
    public static void clearCell(int tile, int col, int row, boolean redraw) {
        // Zeroing both bytes makes stopsBlob false for the cell and makes markCellDirty paint it
        // as ground.
        setCellFlags(col, row, (byte) 0);
        setTile(col, row, (byte) 0);
        if (redraw) {
            markCellDirty(col, row);
        }
    }

    public static void clearCellsOfTile(int tile) {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // getTile returns a signed byte, so a tile whose top bit is set never matches a
                // positive id.
                if (getTile(col, row) == tile) {
                    // Each cleared cell is redrawn so that the back buffer matches the map.
                    clearCell(tile, col, row, true);
                }
            }
        }
    }

    // ================================================================
    //  Drawing: the map lives in a back buffer, drawn each frame at the camera
    // ================================================================

    static Image backBuffer;
    /**
     * The Graphics of backBuffer, replaced along with it on each level load.
     */
    private static Graphics backGraphics;
    /**
     * The back buffer's width and height in pixels.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * A cache of sprite images for ids 105..136, each filled on first use.
     */
    private static final Image[] sprites = new Image[32];

    /**
     * Nine base colours; colorIndex picks from them.
     */
    public static final int[] palette = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA, 0x795548, 0xEEEEEE, 0x263238};
    /**
     * For each palette colour, shade 0 is darkened a quarter toward black, and shades 1..3 are
     * lightened 40, 80 and 120 parts in 256 toward white.
     */
    public static final int[][] bodyShades = new int[9][4];
    /**
     * The nine palette colours, followed by three extras at 9, 10 and 11.
     */
    public static final int[] effectColors = new int[12];
    public static final int[] blobRadius = {8, 10, 12, 14};
    /**
     * Colour mixing: row the old colour, column red, yellow or blue added.
     */
    public static final int[][] colorMix = {{0, 1, 5}, {1, 1, 6}, {1, 2, 3}, {6, 3, 3}, {5, 3, 4}, {5, 6, 5}, {6, 6, 6}};

    static {
        for (int i = 0; i < 9; i++) {
            bodyShades[i][0] = lerpColor(palette[i], 0, 64);
            for (int k = 1; k < 4; k++) {
                bodyShades[i][k] = lerpColor(palette[i], 0xFFFFFF, k * 40);
            }
            effectColors[i] = palette[i];
        }
        effectColors[9] = 0xFFF176;
        effectColors[10] = 0xFFFFFF;
        effectColors[11] = 0xBCAAA4;
    }

    public static Graphics getBackBufferGraphics() {
        return backGraphics;
    }

    public static void markCellDirty(int col, int row) {
        // Repaints one cell of the back buffer from its current flags and tile; a frame only
        // copies the buffer, so a changed cell shows only after this call.
        int flags = getCellFlags(col, row);
        int tile = getTile(col, row);
        int color = 0x8BC34A;
        // Cells with flags 0, or with bit 0x40 still set, keep the ground colour 0x8BC34A.
        if (flags != 0 && (flags & 0x40) == 0) {
            switch (tile) {
                case 11:
                case 95:
                    // These tiles take the current colorIndex colour, so a change of colorIndex
                    // shows only on cells repainted after it.
                    color = palette[colorIndex];
                    break;
                case 3:
                    color = 0xBDBDBD;
                    break;
                case 96:
                    color = 0x9E9E9E;
                    break;
                case 1:
                case 2:
                    color = 0xA1887F;
                    break;
                case 8:
                case 9:
                    color = 0x5D4037;
                    break;
                case 4:
                    color = 0x546E7A;
                    break;
                default:
                    // Any other tile, including a sign whose top bit showSign has set, gets the
                    // dark default.
                    color = 0x263238;
            }
        }
        backGraphics.setColor(color);
        // Each cell is 12 pixels square, matching mapPixelWidth = mapWidth * 12.
        backGraphics.fillRect(col * 12, row * 12, 12, 12);
        // The outlined tiles get an 11 by 11 drawRect, which in MIDP covers 12 by 12 pixels, the
        // edge of the cell.
        if (color != 0x8BC34A && (tile == 3 || tile == 11 || tile == 95 || tile == 96)) {
            backGraphics.setColor(0x616161);
            backGraphics.drawRect(col * 12, row * 12, 11, 11);
        }
    }

    /**
     * The trail: a spot of the colour into the back buffer under pos.
     */
    public static void paintTrail(long pos, int color) {
        backGraphics.setColor(color);
        // A 4 by 4 disc centred on the pixel, which stays in the back buffer until markCellDirty
        // repaints that cell.
        backGraphics.fillArc(screenXOf(pos) - 2, screenYOf(pos) - 2, 4, 4, 0, 360);
    }

    private static Image sprite(int id) {
        // id 105 uses slot 0, so valid ids run from 105 to 136.
        if (sprites[id - 105] == null) {
            try {
                // Loads /<id>.png once; after an IOException the slot stays null and the next call
                // tries again.
                sprites[id - 105] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
            }
        }
        return sprites[id - 105];
    }

    /**
     * A frame of a strip of square frames, centred on x, y.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, int frame) {
        Image img = sprite(id);
        // Frames are square: in a strip 16 pixels high, frame 2 covers x 32..47.
        int size = img.getHeight();
        g.drawRegion(img, frame * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawIcon(Graphics g, int id, int x, int y) {
        // Draws the whole image centred on x, y.
        g.drawImage(sprite(id), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void fillEllipse(Graphics g, int x, int y, int w, int h) {
        // Here x, y is the bounding box's top-left corner, unlike in drawArc.
        g.fillArc(x, y, w, h, 0, 360);
    }

    public static void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        // Here x, y is the centre: half the size is taken off each to get the bounding box.
        g.drawArc(x - (w >> 1), y - (h >> 1), w, h, start, arc);
    }

    public static void drawSelectionCorners(int x, int y, boolean pulse) {
        // The corner distance is 8, or with pulse 8..11, stepping every two frames.
        int r = 8 + (pulse ? (animTicks >> 1) & 3 : 0);
        graphics.setColor(0xFFFFFF);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                // Each of the four corners gets two 3-pixel strokes pointing back toward the
                // centre, forming an L.
                int cx = x + sx * r;
                int cy = y + sy * r;
                graphics.drawLine(cx, cy, cx - sx * 3, cy);
                graphics.drawLine(cx, cy, cx, cy - sy * 3);
            }
        }
    }

    public static void drawRings(int x, int y, int w, int h, int count, int color, boolean pulse) {
        graphics.setColor(color);
        // The ring offset pulses through 0..3, changing every second frame.
        int p = pulse ? (animTicks >> 1) & 3 : 0;
        for (int k = 0; k < count; k++) {
            // Rings sit 4 pixels apart, and each one widens the box by d on every side.
            int d = (k << 2) + p;
            graphics.drawArc(x - d, y - d, w + (d << 1), h + (d << 1), 0, 360);
        }
    }

    // ================================================================
    //  Effects: 8 slots, each living 600 ms of the play clock
    // ================================================================

    public static final int[] effectSeeds = new int[8];
    /**
     * The effect's position in world pixels, taken from the packed position when it starts.
     */
    public static final int[] effectX = new int[8];
    public static final int[] effectY = new int[8];
    /**
     * A palette index taken from colorIndex, unless startColorRing sets its own colour.
     */
    public static final int[] effectColor = new int[8];
    /**
     * 0 marks a free slot.
     */
    static final int[] effectKind = new int[8];
    /**
     * The start time on the play clock, used to age the slot and to pick the oldest for reuse.
     */
    private static final int[] effectStart = new int[8];
    /**
     * Effects asked for during a tick, which tick starts after the entities update; at most 8 are
     * held.
     */
    private static final int[] queuedKind = new int[8];
    private static final long[] queuedPos = new long[8];
    /**
     * The number of queued entries, reset by tick and by loadLevel.
     */
    private static int queued;

    /**
     * Starts an effect in a free slot, or else in the oldest: 1 paint splash, 2 colour ring, 3 hit,
     * 6 dust, 8 exit sparks.
     */
    public static int startEffect(int kind, long pos) {
        int slot = 0;
        // Keeps slot 0 if it is free; otherwise moves to the first free slot, and if every slot is
        // busy ends on the earliest started, the lower index winning ties.
        for (int i = 1; i < 8; i++) {
            if (effectKind[slot] != 0 && (effectKind[i] == 0 || effectStart[i] < effectStart[slot])) {
                slot = i;
            }
        }
        effectKind[slot] = kind;
        effectStart[slot] = playTime();
        // The seed is never 0, as randomMod gives 0..29999 before the + 1.
        effectSeeds[slot] = randomMod(30000) + 1;
        // Stored in pixels, so the effect does not follow anything that moves afterward.
        effectX[slot] = screenXOf(pos);
        effectY[slot] = screenYOf(pos);
        effectColor[slot] = colorIndex;
        return slot;
    }

    public static void startColorRing(long pos, int color) {
        // Overrides the colorIndex default that startEffect has just stored.
        effectColor[startEffect(2, pos)] = color;
    }

    public static void queueEffect(int kind, long pos) {
        // Past 8 queued entries, further requests are dropped until the next tick empties the
        // queue.
        if (queued < 8) {
            queuedKind[queued] = kind;
            queuedPos[queued++] = pos;
        }
    }

    public static int getParticleSpan(int i) {
        // The age scaled to 0..1024 over 600 ms: 300 ms gives 512. The play clock stops outside
        // screen 1, so effects pause with it.
        return clamp((playTime() - effectStart[i]) * 1024 / 600, 0, 1024);
    }

    public static void endEffect(int i) {
        // Frees the slot; tick also frees it once its span reaches 1024.
        effectKind[i] = 0;
    }

    // ================================================================
    //  Play state
    // ================================================================

    public static int screen;
    /**
     * Game ticks and frames drawn.
     */
    public static int animPhase;
    /**
     * Counts drawFrame calls and drives blinking and pulses, so these keep moving while play is
     * paused.
     */
    public static int animTicks;
    public static int points;
    /**
     * Milliseconds left; tick counts it down 50 per tick, and the HUD shows whole seconds rounded
     * up.
     */
    static int timeLeft;
    /**
     * The play-clock time until which the score blinks.
     */
    private static int pointsFlash;
    /**
     * The play-clock time until which the time blinks.
     */
    private static int timeFlash;
    /**
     * Read from the level's size line, or 0 when there is none.
     */
    public static int blobSize;
    /**
     * An index into palette, set to 7 at each level start.
     */
    public static int colorIndex;
    public static int levelMode;
    public static int defeats;
    /**
     * 1 while a level runs; endLevel acts only in that state and sets it to 0.
     */
    public static int levelState;
    public static boolean gameActive;
    /**
     * Set when timeLeft reaches 0; after that tick stops counting down and ends the level once
     * Creature.speed is 0.
     */
    public static boolean timerRunning;
    /**
     * The pools' cooldown on the play clock.
     */
    public static int poolCooldown = 3000;
    public static boolean hintsEnabled;
    public static int hintStep;
    public static int hintDefeats;
    public static int colorChanges;

    /**
     * Missions from the level: kind (3 defeat, 8 rings), subject, count, seconds, briefing text.
     */
    public static int[] missionKinds;
    public static int[] missionSubjects;
    /**
     * Rows of at least five numbers, read by startMission by position; loadLevel makes room for 8.
     */
    private static int[][] missions;
    /**
     * -1 while no mission runs.
     */
    public static int activeMission;
    public static int missionIndex;
    /**
     * -1 until a ring mission starts, then the number of rings passed.
     */
    public static int nextRing;
    public static boolean missionWon;
    public static boolean missionLost;
    /**
     * The units still to finish; the mission is won when this reaches 0.
     */
    public static int unitsLeft;
    /**
     * Milliseconds; tick takes 50 off per tick and sets missionLost at 0 or below.
     */
    private static int missionTimeLeft;

    /**
     * The play clock: 50 ms a game tick.
     */
    public static int playTime() {
        // animPhase grows only in tick and only on screen 1, so this clock stands still on the
        // other screens; 20 ticks make 1000.
        return animPhase * 50;
    }

    public static int getTime() {
        // Time as the game screen reports it, apart from playTime, which counts ticks.
        return gameScreen.currentTime();
    }

    public static void addScore(int p, boolean flash) {
        points += p;
        if (flash) {
            // The HUD blinks the score for one second of play clock.
            pointsFlash = playTime() + 1000;
        }
    }

    public static void addTime(int ms, boolean flash) {
        timeLeft += ms;
        if (flash) {
            timeFlash = playTime() + 1000;
        }
    }

    public static boolean isTimerRunning() {
        return timerRunning;
    }

    public static void startMission(int m) {
        // activeMission and missionIndex both take m.
        activeMission = m;
        missionIndex = m;
        unitsLeft = missions[m][2];
        // The level gives seconds, turned here into milliseconds for the tick countdown.
        missionTimeLeft = missions[m][3] * 1000;
        missionWon = false;
        missionLost = false;
        // Ring missions count their rings from 0.
        if (missionKinds[m] == 8) {
            nextRing = 0;
        }
        // The briefing is modal: screen 2 halts play until a key, which keyPressed turns back into
        // screen 1.
        showMessageById(true, missions[m][4], false);
    }

    public static void countMissionUnit() {
        // Units that come after a win or a loss do not count.
        if (missionWon || missionLost) {
            return;
        }
        // The mission is won when the count hits exactly 0, which adds 500 flashing points.
        if (--unitsLeft == 0) {
            missionWon = true;
            addScore(500, true);
        }
    }

    public static void passRing() {
        // Moves on to the next ring and counts the passed one as a unit.
        nextRing++;
        countMissionUnit();
    }

    private static void endLevel() {
        // Guards against repeat calls, such as the player being removed after the time has run
        // out.
        if (levelState == 1) {
            levelState = 0;
            gameActive = false;
            // Screen 4 shows the score box, and any key then reloads the level.
            setScreen(4);
            music.beginHide(1000);
        }
    }

    // ================================================================
    //  Input
    // ================================================================

    private static int heldMask;
    /**
     * Bits pressed since the last tick; tick clears it at its end, so a press is seen once even if
     * released before the tick, while heldMask follows keyReleased.
     */
    private static int pressedMask;

    public static int directionKeys(boolean held) {
        // The low four bits carry the direction keys.
        return (held ? heldMask : pressedMask) & 15;
    }

    public static boolean isAttackPressed() {
        // Bit 16 is the attack key.
        return (pressedMask & 16) != 0;
    }

    public static void clearPressedMask() {
        pressedMask = 0;
    }

    public static void clearHeldMask() {
        heldMask = 0;
    }

    static synchronized void keyPressed(int keyCode, int bits) {
        // The pound key works on every screen.
        if (keyCode == GameScreen.KEY_POUND) {
            // The music's volume steps down 4, 3, 2, 1, 0, then back to 4.
            int ch = music.getSource().getChannels();
            slotValues[ch] = slotValues[ch] == 0 ? 4 : slotValues[ch] - 1;
            // Marks the channel as changed for this tick; tick clears the mark after music.update.
            slotDirty[ch] = true;
            // At level 0 the music stops; any other level resumes it.
            if (slotValues[ch] == 0) {
                music.stop(false);
            } else {
                music.tryResume();
            }
        } else if (screen == 1) {
            // Keys reach the masks only during play.
            heldMask |= bits;
            pressedMask |= bits;
        } else if (screen == 2) {
            // On a message screen, any key returns to play and resumes the player.
            setScreen(1);
            player.resume();
        } else {
            // On any other screen, 3 or 4, any key reloads the level.
            loadLevel();
        }
    }

    static synchronized void keyReleased(int bits) {
        // Only held bits are released, so pressedMask keeps a press until the tick.
        heldMask &= ~bits;
    }

    // ================================================================
    //  Sound: a volume level 0..4 per channel
    // ================================================================

    private static final int[] slotValues = {4, 4, 4};
    /**
     * Set when a channel's level changes, and cleared at the end of each tick after music.update
     * has run.
     */
    private static final boolean[] slotDirty = new boolean[3];

    public static int getSlotValue(int ch) {
        // The level 0..4 of channel ch; only 0, 1 and 2 are valid indexes.
        return slotValues[ch];
    }

    public static boolean isSlot0Active() {
        return slotValues[0] > 0;
    }

    public static boolean isSlot1Active() {
        return slotValues[1] > 0;
    }

    public static boolean isSlot2Active() {
        return slotValues[2] > 0;
    }

    public static boolean isDirty(int ch) {
        return slotDirty[ch];
    }

    // ================================================================
    //  Camera: its centre in world pixels
    // ================================================================

    public static int originX;
    /**
     * originX and originY are the view centre in world pixels, eased each tick toward the target.
     */
    public static int originY;
    /**
     * The tiles under the view, edges included, recomputed by updateCamera.
     */
    public static int viewTileLeft;
    public static int viewTileRight;
    public static int viewTileTop;
    public static int viewTileBottom;
    /**
     * Where the camera is heading, in pixels.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * When set, the next updateCamera jumps to the target instead of easing.
     */
    private static boolean cameraLands;

    public static void setCameraPosition(long pos, boolean snap) {
        // Converts fixed point to pixels; with snap the view jumps now, otherwise it eases over
        // the next ticks.
        cameraTargetX = screenXOf(pos);
        cameraTargetY = screenYOf(pos);
        if (snap) {
            originX = cameraTargetX;
            originY = cameraTargetY;
        }
    }

    public static void aimCameraAt(int tx, int ty) {
        // The tile's centre in pixels: tile 3 gives 3 * 12 + 6 = 42.
        cameraTargetX = tx * 12 + 6;
        cameraTargetY = ty * 12 + 6;
    }

    public static void snapCamera() {
        cameraLands = true;
    }

    public static void updateCamera() {
        if (cameraLands) {
            originX = cameraTargetX;
            originY = cameraTargetY;
            cameraLands = false;
        } else {
            // Closes a quarter of the gap per call: origin 100 and target 140 give 110, then 117.
            originX += (cameraTargetX - originX) >> 2;
            originY += (cameraTargetY - originY) >> 2;
        }
        int hw = BoundsLayout.viewWidth >> 1;
        int hh = BoundsLayout.viewHeight >> 1;
        // A map no wider than the view is centred; otherwise the centre stays at least half a view
        // from each edge. With a view 176 wide and a map 240 wide, origin stays in 88..152.
        originX = mapPixelWidth <= hw << 1 ? mapPixelWidth >> 1 : clamp(originX, hw, mapPixelWidth - hw);
        originY = mapPixelHeight <= hh << 1 ? mapPixelHeight >> 1 : clamp(originY, hh, mapPixelHeight - hh);
        // Integer division gives the tiles at the view's edges, partial tiles included.
        viewTileLeft = (originX - hw) / 12;
        viewTileRight = (originX + hw) / 12;
        viewTileTop = (originY - hh) / 12;
        viewTileBottom = (originY + hh) / 12;
    }

    // ================================================================
    //  Texts, messages and screens
    // ================================================================

    private static final Hashtable texts = new Hashtable();
    /**
     * -1 when there is no message; both the HUD line and the modal box show it.
     */
    static int messageId;
    /**
     * The animPhase at which the message appeared, checked by dismissMessage.
     */
    private static int messageShownAt;
    /**
     * The play-clock deadline; Integer.MAX_VALUE keeps the message up.
     */
    private static int messageUntil;
    /**
     * -1 when there is no objective.
     */
    static int objectiveId;
    private static int objectiveColor;
    private static boolean objectiveBlink;
    private static int objectiveUntil;
    /**
     * The text the box shows on screen 3.
     */
    static int promptId;

    private static String text(int id) {
        // An unknown id gives an empty string, so it draws nothing.
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /**
     * 1 play, 2 a message waiting for a key, 3 caught, 4 level over.
     */
    public static void setScreen(int n) {
        screen = n;
    }

    public static void showMessageById(boolean modal, int id, boolean keep) {
        messageId = id;
        messageShownAt = animPhase;
        // The message lasts 3000 ms of play clock unless kept.
        messageUntil = keep ? Integer.MAX_VALUE : playTime() + 3000;
        if (modal) {
            setScreen(2);
        }
    }

    /**
     * Dismisses the HUD message, but not one shown in this same tick.
     */
    public static void dismissMessage() {
        if (messageShownAt != animPhase) {
            messageId = -1;
        }
    }

    public static void showPrompt(int id, int key) {
        // Only the id is kept; drawHud shows it on screen 3.
        promptId = id;
    }

    public static void showObjective(int id, int color, boolean blink, int ms) {
        objectiveId = id;
        objectiveColor = color;
        objectiveBlink = blink;
        // An ms of -1 keeps the objective until it is replaced.
        objectiveUntil = ms == -1 ? Integer.MAX_VALUE : playTime() + ms;
    }

    /**
     * Sign k's text; the sign's cell (tile 37 + k) gets its top bit, so the sign goes away.
     */
    public static void showSign(int k) {
        for (int c = 0; c < cellTiles.length; c++) {
            // Every cell with that tile matches; the top bit makes the byte negative, so it never
            // matches again and the sign shows only once.
            if (cellTiles[c] == 37 + k) {
                cellTiles[c] |= 0x80;
                // Shown without halting play, for 3000 ms.
                showMessageById(false, k, false);
            }
        }
    }

    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            // The whole resource is read into memory before decoding, so multi-byte UTF-8
            // characters are never split between buffer reads.
            InputStream in = AppTHQblob.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end; a return of 0 also ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // An IOException here or while reading leaves lines empty, so the caller gets an empty
            // array.
            String all = new String(out.toByteArray(), "UTF-8");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < all.length(); i++) {
                char ch = all.charAt(i);
                if (ch == '\n') {
                    // trim also removes a trailing carriage return, so files with CRLF line ends
                    // read the same.
                    lines.addElement(sb.toString().trim());
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
            // The text after the last newline is kept too, even when it is empty.
            lines.addElement(sb.toString().trim());
        } catch (IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The whole numbers after the line's first word.
     */
    private static int[] numbers(String line) {
        Vector v = new Vector();
        // Everything up to the first space is the keyword and is skipped; a line with no space
        // gives an empty array.
        int i = line.indexOf(' ');
        while (i >= 0) {
            int j = line.indexOf(' ', i + 1);
            String word = (j < 0 ? line.substring(i + 1) : line.substring(i + 1, j)).trim();
            // Runs of spaces leave empty words, which are skipped: "time  90" gives {90}.
            if (word.length() > 0) {
                v.addElement(word);
            }
            i = j;
        }
        int[] n = new int[v.size()];
        for (int k = 0; k < n.length; k++) {
            // A word that is not an integer throws NumberFormatException.
            n[k] = Integer.parseInt((String) v.elementAt(k));
        }
        return n;
    }

    // ================================================================
    //  The level
    // ================================================================

    private static final String cellChars = ".#bBvVsShxwz";
    /**
     * Indexed like cellChars: '#', at index 1, gets flags 1 and tile 4, and 'B' gets flags 14 and
     * tile 11.
     */
    private static final byte[] charFlags = {0, 1, 10, 14, 10, 14, 1, 1, 74, 1, 1, 1};
    private static final byte[] charTiles = {0, 4, 3, 11, 96, 95, 1, 8, 3, 22, 26, 27};
    /**
     * Turret characters; turretTypes holds the type for each one at the same index.
     */
    private static final String turretChars = "ryukKictp";
    private static final byte[] turretTypes = {4, 3, 2, 5, 6, 7, 8, 13, 14};
    /**
     * Creature characters; index k gives type 9 + k.
     */
    private static final String creatureChars = "eEgG";

    static synchronized void loadLevel() {
        // /level.txt is read on every call, so each reload starts the same level afresh.
        String[] lines = readLines("/level.txt");
        Vector rows = new Vector();
        // At most 8 mission lines fit.
        missions = new int[8][];
        int missionsRead = 0;
        // Defaults for the header keys that the file leaves out.
        blobSize = 0;
        levelMode = 0;
        hintStep = 0;
        timeLeft = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Header lines come first; from the "map" line on, every non-empty line is a map row,
            // even one that starts with a keyword.
            if (rows.size() > 0 || line.equals("map")) {
                if (line.length() > 0) {
                    rows.addElement(line);
                }
            } else if (line.startsWith("size")) {
                // Keywords match by prefix, and each one needs at least one number after it.
                blobSize = numbers(line)[0];
            } else if (line.startsWith("time")) {
                timeLeft = numbers(line)[0] * 1000;
            } else if (line.startsWith("mode")) {
                levelMode = numbers(line)[0];
            } else if (line.startsWith("hints")) {
                hintStep = numbers(line)[0];
            } else if (line.startsWith("mission")) {
                missions[missionsRead++] = numbers(line);
            }
        }
        // Drops the "map" line itself; the file must contain that line, or there is no row to
        // remove.
        rows.removeElementAt(0);
        missionKinds = new int[missionsRead];
        missionSubjects = new int[missionsRead];
        for (int m = 0; m < missionsRead; m++) {
            missionKinds[m] = missions[m][0];
            missionSubjects[m] = missions[m][1];
        }

        // hintsEnabled follows whether the hints value was non-zero.
        hintsEnabled = hintStep != 0;
        hintDefeats = 0;
        colorChanges = 0;
        // Resets the play state left over from a previous level or run.
        colorIndex = 7;
        points = 0;
        defeats = 0;
        timerRunning = false;
        activeMission = -1;
        missionIndex = 0;
        nextRing = -1;
        missionWon = false;
        missionLost = false;
        messageId = -1;
        objectiveId = -1;
        heldMask = 0;
        pressedMask = 0;
        queued = 0;
        focusEntity = null;
        // Frees every effect slot and the whole entity registry before new entities are built.
        for (int i = 0; i < 8; i++) {
            effectKind[i] = 0;
        }
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }

        mapHeight = rows.size();
        // The width comes from the first row; shorter rows are padded with '.' and longer rows are
        // cut.
        mapWidth = ((String) rows.elementAt(0)).length();
        mapPixelWidth = mapWidth * 12;
        mapPixelHeight = mapHeight * 12;
        // These are fresh zeroed arrays, so a cell with an unknown character stays open ground
        // with no entity.
        cellFlags = new byte[mapWidth * mapHeight];
        cellTiles = new byte[mapWidth * mapHeight];
        cellEntity = new byte[mapWidth * mapHeight];
        // A new list anchor for each load, created before any entity of the map.
        lastEntity = new Creature((byte) -1, 0);
        int signs = 0;
        int rings = 0;
        int triggers = 0;
        for (int row = 0; row < mapHeight; row++) {
            String s = (String) rows.elementAt(row);
            for (int col = 0; col < mapWidth; col++) {
                char ch = col < s.length() ? s.charAt(col) : '.';
                // Terrain characters set both of the cell's bytes from the tables.
                int k = cellChars.indexOf(ch);
                if (k >= 0) {
                    setCellFlags(col, row, charFlags[k]);
                    setTile(col, row, charTiles[k]);
                } else if (ch == '@') {
                    // '@' places the player in group 1, and its cell stays open ground.
                    player = new Creature((byte) 0, 0);
                    player.group = 1;
                    player.beginMove(col, row, 0);
                } else if ((k = creatureChars.indexOf(ch)) >= 0) {
                    // Only 'E', at k 1, passes 1 as the second argument.
                    Creature c = new Creature((byte) (9 + k), k == 1 ? 1 : 0);
                    c.group = 2;
                    c.setPosition(col, row);
                } else if ((k = turretChars.indexOf(ch)) >= 0) {
                    int stage = 0;
                    // Each 'i' takes the next sign tile, 37, 38 and so on, in reading order (left
                    // to right, then top to bottom), and showSign(k) later looks for that tile.
                    if (ch == 'i') {
                        setTile(col, row, (byte) (37 + signs++));
                        stage = 1;
                    } else if (ch == 'c') {
                        // Rings and triggers are each numbered 0, 1, ... in reading order, and the
                        // number is passed as stage.
                        stage = rings++;
                    } else if (ch == 't') {
                        stage = triggers++;
                    }
                    new Turret(instance, turretTypes[k], stage, col, row);
                }
            }
        }

        // The back buffer is built after the cells are set, then painted cell by cell.
        backBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
        backGraphics = backBuffer.getGraphics();
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                markCellDirty(col, row);
            }
        }
        // Places the camera, clamped to the new map, before the first frame.
        updateCamera();
        // The level is now live: endLevel can act, and keys drive play.
        levelState = 1;
        gameActive = true;
        setScreen(1);
        music.startTransition(1000, 100);
        if (getSlotValue(music.getSource().getChannels()) == 0) {
            // Silenced: kept to come back when the volume is raised.
            music.stop(false);
        }
    }

    // ================================================================
    //  The loop: one tick of play, one frame
    // ================================================================

    static synchronized void tick() {
        // Play advances only on screen 1; the music still updates and the dirty flags still clear
        // on every screen.
        if (screen == 1) {
            // Adds 50 ms to the play clock.
            animPhase++;
            // Runs in two passes: every entity's activate runs before any entity's update.
            for (int i = 1; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].activate();
                }
            }
            for (int i = 1; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].update();
                }
            }
            if (player.active) {
                // update2 runs for the player after every entity has updated.
                player.update2();
            }
            // The focus: the nearest enemy within 4 tiles of the player, other than the one chased.
            focusEntity = null;
            int best = Integer.MAX_VALUE;
            for (int i = 1; i < entities.length; i++) {
                GameObject e = entities[i];
                // Only projectile-type entities qualify, and Creature.target is left out.
                if (e != null && e.isProjectileType() && e != Creature.target) {
                    long d = subFixed(e.packedPosition, player.packedPosition);
                    int distance = dot(d, d);
                    // toFixed(48) is 48 pixels; dot gives the squared distance, which is used only
                    // to pick the nearest.
                    if (withinRadius(d, toFixed(48)) && distance < best) {
                        best = distance;
                        focusEntity = e;
                    }
                }
            }
            // Effects queued during the updates start now, stamped with this tick's play time.
            for (int i = 0; i < queued; i++) {
                startEffect(queuedKind[i], queuedPos[i]);
            }
            queued = 0;
            // A running mission loses 50 ms per tick and is lost once its time reaches 0 or below.
            if (activeMission != -1 && !missionWon && !missionLost && (missionTimeLeft -= 50) <= 0) {
                missionLost = true;
            }
            if (timerRunning) {
                // With the time up, the level ends when the player stops dead.
                if (Creature.speed == 0) {
                    endLevel();
                }
            } else if ((timeLeft -= 50) <= 0) {
                timeLeft = 0;
                timerRunning = true;
            }
            updateCamera();
            for (int i = 0; i < 8; i++) {
                // A span of 1024 means 600 ms have passed, which is twelve ticks.
                if (effectKind[i] != 0 && getParticleSpan(i) >= 1024) {
                    effectKind[i] = 0;
                }
            }
            // Presses are used up once per tick.
            pressedMask = 0;
        }
        music.update();
        for (int i = 0; i < 3; i++) {
            // Cleared after music.update, so a volume change is flagged for exactly one update.
            slotDirty[i] = false;
        }
    }

    static synchronized void drawFrame(Graphics g) {
        // Counts every frame, paused ones included, for blinking and pulses.
        animTicks++;
        // Stored for the helpers that draw without a Graphics parameter.
        graphics = g;
        int w = BoundsLayout.viewWidth;
        int h = BoundsLayout.viewHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Shifts world pixels so the camera centre lands at the view centre: origin 150 in a view
        // 176 wide gives dx = -62.
        int dx = (w >> 1) - originX;
        int dy = (h >> 1) - originY;
        g.translate(dx, dy);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 1; i < entities.length; i++) {
            // Only entities flagged onScreen are drawn.
            if (entities[i] != null && entities[i].onScreen) {
                entities[i].render();
            }
        }
        for (int i = 0; i < 8; i++) {
            // Each effect kind maps to one Creature helper; a kind not listed draws nothing.
            switch (effectKind[i]) {
                case 1:
                    // Paint splashes pass 6 and the slot's colour.
                    Creature.spawnRingWithCount(i, 6, effectColor[i]);
                    break;
                case 2:
                    Creature.spawnRing(i);
                    break;
                case 3:
                    Creature.spawnTriple(i);
                    break;
                case 6:
                    Creature.spawnDust(i);
                    break;
                case 8:
                    Creature.spawnSparks(i);
                    break;
            }
        }
        // Returns to screen coordinates so that the HUD stays fixed on the display.
        g.translate(-dx, -dy);
        drawHud(g, w, h);
    }

    private static boolean blinkOff(boolean blink) {
        // With blink on, the item is hidden on 4 frames out of every 8, as bit 2 of animTicks
        // toggles.
        return blink && (animTicks & 4) != 0;
    }

    private static void drawHud(Graphics g, int w, int h) {
        Font font = Font.getDefaultFont();
        int fh = font.getHeight();
        g.setFont(font);
        g.setColor(0);
        // A black bar one font line high across the top holds the score, the mission counter and
        // the time.
        g.fillRect(0, 0, w, fh);
        if (!blinkOff(playTime() < pointsFlash)) {
            g.setColor(0xFFFFFF);
            g.drawString("" + points, 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!blinkOff(playTime() < timeFlash)) {
            g.setColor(timerRunning ? 0xFF5252 : 0xFFFFFF);
            // Seconds are rounded up, so 1 ms shows 1, 1000 shows 1 and 1001 shows 2; the time
            // turns red once it has run out.
            g.drawString("" + (timeLeft + 999) / 1000, w - 2, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (activeMission != -1 && !missionWon && !missionLost) {
            g.setColor(0xFFD740);
            // The mission's count and seconds left, shown only while the mission is undecided.
            g.drawString(unitsLeft + "  " + (missionTimeLeft + 999) / 1000, w >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // The HUD message sits two lines above the bottom, only on screens 1 and 3.
        if (messageId != -1 && playTime() < messageUntil && (screen == 1 || screen == 3)) {
            g.setColor(0xFFFFFF);
            g.drawString(text(messageId), w >> 1, h - (fh << 1), Graphics.TOP | Graphics.HCENTER);
        }
        // The objective takes the bottom line and can blink.
        if (objectiveId != -1 && playTime() < objectiveUntil && !blinkOff(objectiveBlink)) {
            g.setColor(objectiveColor);
            g.drawString(text(objectiveId), w >> 1, h - fh, Graphics.TOP | Graphics.HCENTER);
        }
        if (screen > 1) {
            // The box shows the message on screen 2, the prompt on screen 3, and the score on
            // screen 4, followed by defeats in level mode 1.
            String line = screen == 2 ? text(messageId) : screen == 3 ? text(promptId) : points + (levelMode == 1 ? "  /  " + defeats : "");
            g.setColor(0x000000);
            g.fillRect(4, (h >> 1) - fh, w - 8, fh << 1);
            g.setColor(0xFFFFFF);
            // drawRect covers width + 1 pixels, so w - 9 lines up with the fill's w - 8.
            g.drawRect(4, (h >> 1) - fh, w - 9, (fh << 1) - 1);
            g.drawString(line, w >> 1, (h >> 1) - (fh >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ================================================================
    //  The MIDlet
    // ================================================================

    protected void startApp() {
        // Only the first start loads anything; a resume after pauseApp only shows the screen again
        // and restarts it.
        if (instance == null) {
            instance = this;
            String[] lines = readLines("/text.txt");
            for (int i = 0; i < lines.length; i++) {
                // Each text line is an integer id, a space, then the text; a line with no space
                // after a leading word is skipped, and a non-numeric id throws.
                int space = lines[i].indexOf(' ');
                if (space > 0) {
                    texts.put(new Integer(Integer.parseInt(lines[i].substring(0, space))), lines[i].substring(space + 1));
                }
            }
            music = new SoundChannel(new MediaInfo(0, 1, 1, 1, true, false, 1, 5), "/music.mid");
            gameScreen = new GameScreen();
            // The level loads only after music and gameScreen exist, because loadLevel uses music.
            loadLevel();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start();
        music.tryResume();
    }

    protected void pauseApp() {
        // Stops both the game screen and the music; startApp restarts both on resume.
        gameScreen.stop();
        music.stop(false);
    }

    protected void destroyApp(boolean unconditional) {
        gameScreen.stop();
        music.stop(true);
    }
}
