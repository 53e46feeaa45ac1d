/*
 * Checks that loading the level puts an object of the expected type at every object tile of the
 * level.txt map, that each kind occurs at least once, and that the active object list holds
 * exactly as many objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void theLevelsObjectsAreRegisteredAtTheirTiles() throws Exception {
        String kinds = "@ryukKictpeEgG";
        int[] types = {0, 4, 3, 2, 5, 6, 7, 8, 13, 14, 9, 10, 11, 12};
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/level.txt")));
        // Rows are counted from the line after "map", so the first map line is row 0.
        while (!in.readLine().equals("map")) {
        }
        int objects = 0;
        int[] seen = new int[kinds.length()];
        String line;
        for (int row = 0; (line = in.readLine()) != null; row++) {
            for (int col = 0; col < line.length(); col++) {
                // A character's index in kinds selects its expected type, e.g. 'r' at index 1
                // expects type 4; other characters are skipped.
                int k = kinds.indexOf(line.charAt(col));
                if (k >= 0) {
                    GameObject o = AppTHQblob.entityAtCell(col, row);
                    assertNotNull(line.charAt(col) + " at " + col + "," + row, o);
                    assertEquals(types[k], o.type);
                    seen[k]++;
                    objects++;
                }
            }
        }
        for (int k = 0; k < seen.length; k++) {
            assertEquals("kinds in the level: " + kinds.charAt(k), true, seen[k] > 0);
        }
        int listed = 0;
        // Following findNextActive from lastEntity counts the registered objects.
        for (GameObject o = AppTHQblob.lastEntity.findNextActive(); o != null; o = o.findNextActive()) {
            listed++;
        }
        assertEquals(objects, listed);
    }
}
