public class BoundsLayout {
    /**
     * The game canvas in pixels, set when the game screen starts.
     */
    public static int viewWidth;
    public static int viewHeight;
}
