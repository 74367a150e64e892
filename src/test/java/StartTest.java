/*
 * Verifies level loading. Units land at pixel places set by their hex anchors and are linked to
 * their neighbours both ways. Every shipped level starts with live units and runs 100 frames, and
 * a scan of record types sets featureFlags[0].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadedUnitsSitAtTheirHexPlacesAndAreLinkedBothWays() throws Exception {
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {1, 0, 1}, {0, -1, 2}, {1, -1, 3}}).start();
        // Origin (160, 10); a row down is 11 px lower and 5.5 px (floored) to the left.
        int[][] expected = {{0, 0, 160, 10}, {1, 0, 172, 10}, {0, -1, 154, 21}, {1, -1, 166, 21}};
        for (int i = 0; i < expected.length; i++) {
            Unit u = Levels.at(0, expected[i][0], expected[i][1]);
            assertEquals(expected[i][2], u.tileX);
            assertEquals(expected[i][3], u.tileY);
            // initPlacement fills Unit.screenX and screenY from the anchors, and the loaded posX
            // and posY must match them.
            Unit.initPlacement(0, u.anchorX, u.anchorY, true, true);
            assertEquals(Unit.screenX, u.posX);
            assertEquals(Unit.screenY, u.posY);
            // Each side slot must hold whatever unitAt finds at that side's offset, and that
            // neighbour must point back through slotDirs[s], for example slot 2 back through slot
            // 5.
            for (int s = 0; s < 6; s++) {
                Unit n = Game.unitAt(0, u.anchorX + Unit.sideOffsetX[s], u.anchorY + Unit.sideOffsetY[s]);
                assertSame(n, u.followers[s]);
                if (n != null) {
                    assertSame(u, n.followers[Unit.slotDirs[s]]);
                }
            }
        }
        assertSame(Levels.at(0, 0, -1), Levels.at(0, 0, 0).followers[2]);
        assertEquals(4, Unit.liveCount);
    }

    @Test
    public void everyShippedLevelLoadsAndPlaysFramesWithoutError() {
        for (int n = 0; n < Game.LEVELS; n++) {
            Levels.startShipped(n);
            assertTrue(Game.countLive(false) > 0);
            Levels.frames(100);
        }
    }

    @Test
    public void theScanFlagsLevelsWithRecordTypes1_6_9And11() throws Exception {
        int[] types = {0, 1, 6, 9, 11, 13};
        for (int i = 0; i < types.length; i++) {
            // A kind-51 record with extra entries sits on the first board. The second board's
            // fourth argument sets its record type, and only types 1, 6, 9 and 11 (i from 1 to 4)
            // must set the flag.
            new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 51, 0, 1, 2}})
                    .board(500, 0, 0, types[i], new int[0][]).start();
            assertEquals(i > 0 && i < 5, Game.featureFlags[0]);
        }
    }
}
