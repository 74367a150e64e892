/*
 * Checks how a board record's type changes what happens to a shot or to the board's units. Each
 * test first builds and starts a fresh level with Levels, because Game and Unit keep all their
 * state in static fields. It then fires or places a shot, runs frames through Game.step and reads
 * the resulting units, score and chain data.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTypeTest {
    private static Unit shootUnder(int type) throws Exception {
        // One board at x 500 thousandths with three units: kinds 1 and 2 side by side in row 0,
        // and kind 3 at (0, -1).
        new Levels().board(500, 0, 0, type, new int[][]{{0, 0, 1}, {1, 0, 2}, {0, -1, 3}}).start();
        Game.loaded = 0;
        Game.aim = 756;
        Game.fire();
        // The shot is read as the newest live unit, so this relies on fire appending it last.
        Unit shot = Unit.liveUnits[Unit.liveCount - 1];
        Levels.frames(16);
        return shot;
    }

    @Test
    public void type24ThrowsTheShotBackDown() throws Exception {
        Unit shot = shootUnder(24);
        // On type 24 the shot ends up ejecting and moving down (positive velY), with actorIndex
        // -2, while the board still has only its 3 units.
        assertEquals(-2, shot.actorIndex);
        assertTrue((shot.flags & Unit.F_EJECTING) != 0);
        assertTrue(shot.velY > 0);
        assertEquals(3, Game.actors[0].units.size());
    }

    @Test
    public void type18PopsAShotThatLandsOnIt() throws Exception {
        Unit shot = shootUnder(18);
        // Ten more frames let the shot land on the type 18 board; it is then gone from the live
        // units, no unit is left at (0, -2) and no score is given.
        Levels.frames(10);
        assertEquals(3, Game.actors[0].units.size());
        assertNull(Levels.at(0, 0, -2));
        assertEquals(0, Game.score);
        assertEquals(3, Unit.liveCount);
    }

    /** A shot falling past the left of a lone top-row unit at (160, 60) meets its upper side 4 first. */
    private static Unit dropBeside(int type) throws Exception {
        new Levels().board(500, 500, 0, type, new int[][]{{0, 0, 1}}).start();
        Game.fire();
        Unit shot = Unit.liveUnits[Unit.liveCount - 1];
        // Positions and velocities are 16.16 fixed point, so this places the shot at x 151, y 40
        // with no sideways speed.
        shot.posX = 151 << 16;
        shot.posY = 40 << 16;
        shot.velX = 0;
        shot.velY = 100 << 16;
        Levels.frames(10);
        return shot;
    }

    @Test
    public void aType0BoardIgnoresHitsOnTheUpperSidesOfItsTopRow() throws Exception {
        Unit shot = dropBeside(0);
        assertEquals(-1, shot.anchorX);
        assertEquals(0, shot.anchorY);
        // The same drop anchors at (-1, 0) on a type 0 board but at (-1, 1) on a type 13 board.
        shot = dropBeside(13);
        assertEquals(-1, shot.anchorX);
        assertEquals(1, shot.anchorY);
    }

    @Test
    public void onlyTheFirstType21RecordKeepsLiveUnits() throws Exception {
        new Levels().board(300, 0, 0, 21, new int[][]{{0, 0, 1}, {1, 0, 2}})
                .board(700, 0, 0, 21, new int[][]{{0, 0, 3}, {1, 0, 4}, {2, 0, 51, 0, 28, 28}})
                .board(500, 500, 0, 0, new int[][]{{0, 0, 5}}).start();
        // Three live units are the 2 of the first type 21 record plus the 1 of the type 0 board;
        // the second type 21 record adds none to actor 1, yet its kind 51 entry still appears in
        // chainData[1].
        assertEquals(3, Unit.liveCount);
        assertEquals(2, Game.actors[0].units.size());
        assertEquals(0, Game.actors[1].units.size());
        assertEquals(51, Game.chainData[1][2 * 4 + 2]);
        assertEquals(5, Levels.at(2, 0, 0).kind);
    }
}
