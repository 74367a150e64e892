/*
 * Covers level flow and board signals. Clearing a wave loads the next, and clearing the last
 * pauses until continueGame moves to the next level modulo LEVELS. A unit past the floor spends
 * the selected item, and once none is left the game ends with the level unchanged. The file also
 * checks signals 44 and 45, the skipping of a kind-51 record and the rejection of truncated data.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WaveTest {
    private static final int AIM = 756;

    @Test
    public void clearingAWaveLoadsTheNextAndTheLastEndsTheLevel() throws Exception {
        // Wave 0 holds two kind-0 units that the shot completes, and wave 1 holds two kind-1
        // units, found under index 1 once loaded.
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {0, -1, 0}})
                .board(500, 0, 1, 0, new int[][]{{0, 0, 1}, {0, -1, 1}}).start();
        int level = Game.level;
        Levels.shoot(0, AIM);
        Levels.frames(20);
        assertEquals(1, Game.currentWave);
        assertEquals(1, Levels.at(1, 0, 0).kind);
        assertFalse(Game.paused);
        Levels.shoot(1, AIM);
        Levels.frames(20);
        assertTrue(Game.paused);
        Game.continueGame();
        // The level index wraps to 0 after the last shipped level.
        assertEquals((level + 1) % Game.LEVELS, Game.level);
        assertFalse(Game.paused);
    }

    @Test
    public void aUnitPastTheFloorUsesTheItemAndWithNoneLeftEndsTheGame() throws Exception {
        // A column hanging from y 110: its seventh unit is at y 176, past the floor (168).
        int[][] column = new int[7][];
        for (int i = 0; i < 7; i++) {
            // The kinds alternate 0 and 1, so no three match. Each step of 11 px per row from y
            // 110 puts row -6 at 176.
            column[i] = new int[]{0, -i, i & 1};
        }
        new Levels().board(500, 1000, 0, 0, column).start();
        // One use of item 0 removes the unit past the floor, leaves six and starts the warning
        // timer without pausing.
        Game.selectedItem = 0;
        Levels.frames(5);
        assertEquals(1, Game.itemUses[0]);
        assertNull(Levels.at(0, 0, -6));
        assertEquals(6, Game.actors[0].units.size());
        assertTrue(Game.warnTimer > 0);
        assertFalse(Game.paused);
        // Moving the board down 11 px in 16.16 fixed point puts (0, -5) at 176, past the floor
        // again. This time the game pauses, and continueGame keeps the same level.
        Game.actors[0].originY += 11 << 16;
        Levels.frames(3);
        assertTrue(Game.paused);
        assertEquals(1, Game.lastItemUses);
        int level = Game.level;
        Game.continueGame();
        assertEquals(level, Game.level);
    }

    @Test
    public void marksAllBoardUnitsAndUnmarksThem() throws Exception {
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {1, 0, 1}}).start();
        // Signal 44 sets F_MARKED on each board unit on the next step, and signal 45 clears it.
        Game.signal[44] = true;
        Game.step();
        assertTrue((Levels.at(0, 0, 0).flags & Unit.F_MARKED) != 0);
        assertTrue((Levels.at(0, 1, 0).flags & Unit.F_MARKED) != 0);
        Game.signal[45] = true;
        Game.step();
        assertEquals(0, Levels.at(0, 0, 0).flags & Unit.F_MARKED);
        assertEquals(0, Levels.at(0, 1, 0).flags & Unit.F_MARKED);
    }

    @Test
    public void aKind51InAnotherWaveIsSkippedWithItsCargo() throws Exception {
        new Levels().board(500, 0, 1, 0, new int[][]{{0, 0, 51, 0, 1, 2}})
                .board(500, 0, 0, 0, new int[][]{{0, 0, 3}, {1, 0, 4}}).start();
        // Only the two plain units become live, so the kind-51 record and its extra entries add
        // none.
        assertEquals(2, Unit.liveCount);
        assertEquals(4, Levels.at(1, 1, 0).kind);
    }

    @Test(expected = RuntimeException.class)
    public void levelDataThatEndsInsideARecordIsReported() throws Exception {
        // bytes() serialises the builder, and cutting the last 3 bytes ends the data inside a unit
        // record, which Game.begin must reject with a RuntimeException.
        byte[] data = new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 3}, {1, 0, 4}}).bytes();
        byte[] cut = new byte[data.length - 3];
        System.arraycopy(data, 0, cut, 0, cut.length);
        Game.begin(cut);
    }
}
