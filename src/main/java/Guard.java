public class Guard {
    /**
     * Reference values of the integrity check: Creature compares its tamperKey14..17 with entries
     * 14 to 17.
     */
    public static int[] constantValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 43462, 35403, 64315, 21638};
}
