/*
 * Exercises special unit kinds that a plain kind-0 shot reaches at (0, -2): kind 7 as a bomb, 9 as
 * a line clear, 15 as a colour clear, 25 as paint, 10 as a wildcard, and 42 along with F_HELD
 * units. shootUnder builds a single board, fires and runs 40 frames so every pop settles. Each
 * test then checks which units survive, their kinds, the held count and the score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialTest {
    /** A kind-0 shot at aim 756 lands at (0, -2), under (0, -1) of a board at px 500. */
    private static void shootUnder(int[][] units) throws Exception {
        // A fourth record entry, where present, gives the unit's flags, as with F_HELD below.
        new Levels().board(500, 0, 0, 0, units).start();
        Levels.shoot(0, 756);
        Levels.frames(40);
    }

    @Test
    public void theBombPopsItselfAndItsNeighbours() throws Exception {
        // The kind-7 unit sits at (0, -1). (0, 0), (1, -1), the shot and the bomb itself go,
        // leaving (1, 0), (2, 0) and (2, -1), and the bomb counts once in collectedTotal.
        shootUnder(new int[][]{{0, 0, 1}, {1, 0, 2}, {2, 0, 3}, {0, -1, 7}, {1, -1, 3}, {2, -1, 1}});
        // The bomb's neighbours (0, 0), (1, -1) and the shot go; the others stay.
        assertEquals(3, Game.actors[0].units.size());
        assertNotNull(Levels.at(0, 1, 0));
        assertNotNull(Levels.at(0, 2, 0));
        assertNotNull(Levels.at(0, 2, -1));
        assertEquals(1, Game.collectedTotal);
        assertTrue(Game.score >= 300);
    }

    @Test
    public void aLineClearPopsItsRow() throws Exception {
        // Row -1 runs from (-1, -1) through the kind-9 unit to (2, -1). Those four units and the
        // shot go, and the three units of row 0 stay.
        shootUnder(new int[][]{{0, 0, 1}, {1, 0, 2}, {2, 0, 3}, {-1, -1, 2}, {0, -1, 9}, {1, -1, 3}, {2, -1, 1}});
        assertEquals(3, Game.actors[0].units.size());
        for (int ax = -1; ax <= 2; ax++) {
            assertNull(Levels.at(0, ax, -1));
        }
        // 300 for the line clear's own pop, 300 + 50 a unit of its longest run.
        assertTrue(Game.score >= 300 + 300 + 3 * 50);
    }

    @Test
    public void aColourClearPopsEveryUnitOfItsKind() throws Exception {
        // The kind-15 unit at (0, -1) is hit by the shot, and afterwards no kind-1 unit is left.
        // The three kind-1 units at (1, 0), (3, 0) and (3, -1) go, while kinds 2 and 3 stay.
        shootUnder(new int[][]{{0, 0, 2}, {1, 0, 1}, {2, 0, 3}, {3, 0, 1}, {0, -1, 15}, {3, -1, 1}});
        for (int k = 0; k < Game.actors[0].units.size(); k++) {
            assertNotEquals(1, ((Unit) Game.actors[0].units.elementAt(k)).kind);
        }
        assertNull(Levels.at(0, 0, -1));
        assertNotNull(Levels.at(0, 0, 0));
        assertNotNull(Levels.at(0, 2, 0));
    }

    @Test
    public void aPaintTurnsTheUnitsAheadOfTheShotIntoItsColour() throws Exception {
        // After the kind-25 unit at (0, -1) is hit, (-1, 0) and (0, 0) turn kind 4, (1, 0) keeps
        // kind 3, and the kind-25 unit is gone.
        shootUnder(new int[][]{{-1, 0, 2}, {0, 0, 0}, {1, 0, 3}, {0, -1, 25}});
        assertEquals(4, Levels.at(0, -1, 0).kind);
        assertEquals(4, Levels.at(0, 0, 0).kind);
        assertEquals(3, Levels.at(0, 1, 0).kind);
        assertNull(Levels.at(0, 0, -1));
    }

    @Test
    public void theWildcardTakesTheShotsKindAndCompletesTheGroup() throws Exception {
        // Kind 10 at (0, -1) joins (0, 0) and the kind-0 shot as three. Only the kind-2 unit
        // remains, and the combo of 3 is recorded.
        shootUnder(new int[][]{{0, 0, 0}, {1, 0, 2}, {0, -1, 10}});
        assertEquals(1, Game.actors[0].units.size());
        assertEquals(2, Levels.at(0, 1, 0).kind);
        assertEquals(3, Game.bestCombo);
    }

    @Test
    public void aShotBesideTheOnlyHeldUnitReleasesIt() throws Exception {
        // The lone held unit loses F_HELD and heldCount drops to 0, but nothing pops, so all four
        // units remain.
        shootUnder(new int[][]{{0, 0, 2}, {1, 0, 3}, {0, -1, 1, Unit.F_HELD}});
        Unit held = Levels.at(0, 0, -1);
        assertEquals(0, held.flags & Unit.F_HELD);
        assertEquals(0, Game.actors[0].heldCount);
        assertEquals(4, Game.actors[0].units.size());
    }

    @Test
    public void kind42LetsGoTheHeldUnitsOfItsBoard() throws Exception {
        // The board has two held units on row 0, and reaching kind 42 clears F_HELD on (1, 0) and
        // the board's held count.
        shootUnder(new int[][]{{0, 0, 2, Unit.F_HELD}, {1, 0, 3, Unit.F_HELD}, {2, 0, 1}, {0, -1, 42}});
        assertEquals(0, Levels.at(0, 1, 0).flags & Unit.F_HELD);
        assertEquals(0, Game.actors[0].heldCount);
    }
}
