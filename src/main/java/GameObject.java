/**
 * Base class for world entities. Each entity keeps a packed 64-bit position whose high and low
 * ints are pixel coordinates, and the tile and screen values are recomputed from it whenever it
 * changes. setPosition stores the position and registers the entity with addEntity; later changes
 * through setPackedPosition report the old position to moveEntity, but only while the entity is
 * active. prev/next links are set through link and are walked by findPrevActive and
 * findNextActive. Contact tests scan the tile cells around a point, follow each cell's ref chain,
 * and accept a targetable entity of another group that passes a range or box test and accepts
 * contact on both sides.
 */
public abstract class GameObject {
    private GameObject next;
    private GameObject prev;
    public long stepVector;
    public boolean active;
    public boolean onScreen;
    public boolean solid;
    public AppTHQblob game;
    public byte type;
    public int stage;
    public long packedPosition;
    public byte group;
    private byte tileX;
    private byte tileY;
    private int pixelX;
    private int pixelY;
    private int screenX;
    private int screenY;
    /**
     * A non-negative ref is used as a group value, while a negative ref names another entity
     * through entityAt; getResolvedGroup and getRefTarget follow these chains.
     */
    private byte ref;

    public final GameObject self() {
        return this;
    }

    /**
     * Recursively walks prev links, skipping inactive entities, and returns null at the head of
     * the list; each skipped entity adds one level of recursion.
     */
    public final GameObject findPrevActive() {
        if (this.prev == null) {
            return null;
        }
        return this.prev.active ? this.prev : this.prev.findPrevActive();
    }

    public final GameObject findNextActive() {
        if (this.next == null) {
            return null;
        }
        return this.next.active ? this.next : this.next.findNextActive();
    }

    public final byte getRef() {
        return this.ref;
    }

    public final void setRef(byte b) {
        this.ref = b;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final int getPixelX() {
        return this.pixelX;
    }

    public final int getPixelY() {
        return this.pixelY;
    }

    public boolean isSelectable() {
        return true;
    }

    public int getSize() {
        return 0;
    }

    public void setPosition(long j) {
        setPackedPosition(j);
        AppTHQblob.addEntity(self());
    }

    /**
     * An unchanged position returns early, so moveEntity is not called for a no-op move. Tiles are
     * the pixel values divided by 49152 and cast to byte, so a high int of 98304 gives tileX 2.
     * The old position is kept for moveEntity.
     */
    public final void setPackedPosition(long j) {
        if (this.packedPosition == j) {
            return;
        }
        long j2 = this.packedPosition;
        this.packedPosition = j;
        this.pixelX = AppTHQblob.highInt(this.packedPosition);
        this.pixelY = AppTHQblob.lowInt(this.packedPosition);
        this.tileX = (byte) (AppTHQblob.highInt(this.packedPosition) / 49152);
        this.tileY = (byte) (AppTHQblob.lowInt(this.packedPosition) / 49152);
        this.screenX = AppTHQblob.screenXOf(this.packedPosition);
        this.screenY = AppTHQblob.screenYOf(this.packedPosition);
        if (this.active) {
            AppTHQblob.moveEntity(self(), j2);
        }
    }

    /**
     * Converts a tile column and row to a packed position with tileCenterPixel, then goes through
     * the registering setPosition.
     */
    public void setPosition(int i, int i2) {
        setPosition(AppTHQblob.tileCenterPixel(i, i2));
    }

    /**
     * Follows negative refs recursively until it reaches a non-negative ref, which is returned as
     * the group.
     */
    public final byte getResolvedGroup() {
        return this.ref < 0 ? AppTHQblob.entityAt(this.ref).getResolvedGroup() : this.ref;
    }

    public final GameObject getRefTarget() {
        if (this.ref >= 0) {
            return null;
        }
        return AppTHQblob.entityAt(this.ref);
    }

    public final void setNext(GameObject gameObject) {
        this.next = gameObject;
    }

    public final void setPrev(GameObject gameObject) {
        this.prev = gameObject;
    }

    public void removeFromWorld() {
        AppTHQblob.removeEntity(self());
    }

    public final void enable() {
        this.active = true;
    }

    /**
     * Clears only this entity's own links; neighbours still point at it unless they are relinked
     * with link.
     */
    public final void detach() {
        this.active = false;
        this.prev = null;
        this.next = null;
    }

    public final void activate() {
        onActivated();
    }

    /**
     * Either argument may be null, so the same call can terminate a list at its head or its tail.
     */
    public static final void link(GameObject gameObject, GameObject gameObject2) {
        if (gameObject != null) {
            gameObject.setNext(gameObject2);
        }
        if (gameObject2 != null) {
            gameObject2.setPrev(gameObject);
        }
    }

    public final boolean hasNeighbor(long j) {
        return hasNeighborWithin(j, 1);
    }

    /**
     * Scans a square of (2i+1) by (2i+1) tile cells centred on the tile under j, so i = 1 checks 9
     * cells. In each cell it starts at entityAtCell and follows getRefTarget, returning true at
     * the first entity other than this one that passes canInteractWith.
     */
    public final boolean hasNeighborWithin(long j, int i) {
        int pixelToTile = AppTHQblob.pixelToTile(AppTHQblob.highInt(j));
        int pixelToTile2 = AppTHQblob.pixelToTile(AppTHQblob.lowInt(j));
        for (int i2 = pixelToTile2 - i; i2 <= pixelToTile2 + i; i2++) {
            for (int i3 = pixelToTile - i; i3 <= pixelToTile + i; i3++) {
                for (GameObject gameObject = AppTHQblob.entityAtCell(i3, i2); gameObject != null; gameObject = gameObject.getRefTarget()) {
                    if (gameObject != this && canInteractWith(gameObject, j)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only targetable entities in a different group count. Selectable targets use the circular
     * isInRange test with no margin, and others use the square overlaps test. A geometric hit then
     * needs acceptsContact on both sides, called on this entity first; subclass side effects in
     * those calls therefore run only after a hit.
     */
    public final boolean canInteractWith(GameObject gameObject, long j) {
        if (gameObject.isTargetable() && gameObject.group != this.group) {
            boolean overlaps = gameObject.isSelectable() ? isInRange(gameObject, j, 0) : overlaps(gameObject, j);
            if (overlaps) {
                overlaps = acceptsContact(gameObject) && gameObject.acceptsContact(this);
            }
            return overlaps;
        }
        return false;
    }

    public final boolean isInRange(GameObject gameObject, long j, int i) {
        if (!gameObject.active) {
            return false;
        }
        // subFixed gives the offset from the other entity to j, and the allowed radius is the sum
        // of both sizes plus the margin i.
        return AppTHQblob.withinRadius(AppTHQblob.subFixed(j, gameObject.packedPosition), getSize() + gameObject.getSize() + i);
    }

    public final boolean overlaps(GameObject gameObject, long j) {
        // Half the summed sizes is the half-width of the box: sizes 12 and 6 give 9, so the pixel
        // differences must both be below 9.
        int size = (getSize() + gameObject.getSize()) >> 1;
        return gameObject.active && AppTHQblob.abs(gameObject.getPixelX() - AppTHQblob.highInt(j)) < size && AppTHQblob.abs(gameObject.getPixelY() - AppTHQblob.lowInt(j)) < size;
    }

    /**
     * New entities start on screen and solid, but stay inactive until enable is called.
     */
    public GameObject(AppTHQblob game, byte type, long stepVector, int stage) {
        this.game = game;
        this.type = type;
        this.stage = stage;
        this.stepVector = stepVector;
        this.onScreen = true;
        this.solid = true;
    }

    public boolean isTargetable() {
        return false;
    }

    public boolean acceptsContact(GameObject gameObject) {
        return true;
    }

    /**
     * Marks the entity on screen when its tile lies inside the view tile bounds widened by one
     * tile on every side.
     */
    public void updateOnScreen(int i, int i2) {
        this.onScreen = i >= AppTHQblob.viewTileLeft - 1 && i <= AppTHQblob.viewTileRight + 1 && i2 >= AppTHQblob.viewTileTop - 1 && i2 <= AppTHQblob.viewTileBottom + 1;
    }

    public abstract void update();

    public abstract void render();

    public abstract void onActivated();

    /**
     * Types 11 and 12 map to 2 and 3; types 9, 10 and every other type map to 0.
     */
    public final int getGroupIndex() {
        switch (this.type) {
            case 9:
            case 10:
                return 0;
            case 11:
                return 2;
            case 12:
                return 3;
            default:
                return 0;
        }
    }

    public final boolean isProjectileType() {
        return this.type >= 9 && this.type <= 12;
    }
}
