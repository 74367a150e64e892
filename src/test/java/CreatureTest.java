/*
 * Checks a flying unit's encounters with the catcher, a bumper, the ghost and a board exit. flying
 * builds a level whose first record is the launcher and whose second is the board, puts the
 * catcher at 0 and places a unit of the given kind at a pixel position with a vertical speed,
 * carrying a bounce overlay. Each test then steps Game in a loop capped at a frame count and stops
 * once the unit is flagged for removal or stuck.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureTest {
    /** A level with a launcher record (so the catcher is there, at x 160, y 184) and one board. */
    private static Unit flying(int[][] board, int kind, int x, int y, int velY) throws Exception {
        // The launcher record has type 1 and no units, so the board under test is the second
        // record.
        new Levels().board(0, 0, 0, 1, 0, 0, 0, new int[0][]).board(500, 0, 0, 0, board).start();
        Game.moveCatcher(0);
        Unit u = Unit.obtain();
        u.kind = kind;
        // launchCenter runs first, and the position and velocity set next then replace whatever it
        // chose.
        u.launchCenter();
        u.posX = x << 16;
        u.posY = y << 16;
        u.velX = 0;
        u.velY = velY << 16;
        u.updatePos();
        // As after its first wall bounce: the bounce overlay of its kind.
        u.overlay = Effect.createAnimated(Game.fonts[28], 0, x, y, kind, 300, 20, 15);
        return u;
    }

    @Test
    public void aCreatureFallingIntoTheMouthIsCaught() throws Exception {
        // Kind 46 drops straight down at x 160, the catcher's x, from y 150 toward the catcher at
        // y 184; 30 frames are enough for the catch.
        Unit u = flying(new int[][]{{0, 0, 1}}, 46, 160, 150, 100);
        for (int f = 0; f < 30 && (u.flags & Unit.F_REMOVE) == 0; f++) {
            Game.step();
        }
        assertTrue((u.flags & Unit.F_REMOVE) != 0);
        assertEquals(Game.scoreCatch, Game.points[2]);
        // A catch scores scoreCatch into points[2] and sets the player's animation to frame 20.
        assertEquals(20, Game.playerActor.anim.frameNum);
    }

    @Test
    public void aCreatureMeetingABumperArcsIntoTheMouth() throws Exception {
        // Starting 19 px left of the catcher, the unit hits the board's bumper instead of falling
        // straight in. arced records whether F_SCRIPTED was set on any frame, since the flag may
        // be cleared before the loop ends.
        Unit u = flying(new int[][]{{0, 0, 1}}, 47, 141, 150, 100);
        boolean arced = false;
        for (int f = 0; f < 200 && (u.flags & Unit.F_REMOVE) == 0; f++) {
            Game.step();
            arced |= (u.flags & Unit.F_SCRIPTED) != 0;
        }
        assertTrue(arced);
        assertEquals(Game.scoreCatch, Game.points[2]);
    }

    @Test
    public void aBurstUnitTurnsIntoTheGhostAndShootingItGivesTheBonusAndTheBounty() throws Exception {
        Unit u = flying(new int[][]{{0, 0, 1}}, 2, 160, 100, -60);
        // The old overlay is released before it is replaced, so its slot goes back to the pool.
        Effect.releaseEffect(u.overlay);
        // As launchBurstMarker leaves it: the burst marker, played once.
        u.overlay = Effect.createAnimated(Game.fonts[28], 0, 160, 100, 62 + 2, 800, 30, 15);
        // Within 10 frames of 40 ms the burst unit turns into kind 86 and becomes
        // Game.activeGhost.
        Levels.frames(10);
        assertEquals(86, u.kind);
        assertSame(u, Game.activeGhost);
        Game.fire();
        Unit shot = Unit.liveUnits[Unit.liveCount - 1];
        // The shot is put 4 px right of and below the ghost with no speed, so the next step counts
        // as a hit.
        shot.posX = u.posX + (4 << 16);
        shot.posY = u.posY + (4 << 16);
        shot.velX = 0;
        shot.velY = 0;
        shot.updatePos();
        Game.step();
        assertEquals(1000, Game.points[1]);
        assertEquals(1, Game.bonusKills);
        assertTrue((u.flags & Unit.F_REMOVE) != 0);
        // The bounty is found as an effect in layer 7 drawn with font 30, which can take up to 10
        // more frames to appear.
        boolean bounty = false;
        for (int f = 0; f < 10 && !bounty; f++) {
            Game.step();
            for (Effect e = Effect.heads[7]; e != null; e = e.next) {
                bounty |= e.anim.font == Game.fonts[30];
            }
        }
        assertTrue(bounty);
    }

    @Test
    public void whenTheKind41PopsACreatureStuckToTheBoardLeavesThroughTheExit() throws Exception {
        // The board's rows lie at y 10 and 21; the creature sticks at (1, -1), beside the 41.
        Unit u = flying(new int[][]{{0, 0, 1}, {1, 0, 2}, {-1, 0, 3}, {0, -1, 41}}, 46, 167, 120, -200);
        // Sets the level type for the exit behaviour under test.
        Game.levelType = 9;
        // A flying unit keeps a negative actorIndex, so the loop ends once it sticks to the board.
        for (int f = 0; f < 40 && u.actorIndex < 0; f++) {
            Game.step();
        }
        assertEquals(21, u.tileY);
        // Fires kind 0 at aim 756 and waits until no shot flies; the kind 41 at (0, -1) of board 1
        // is then gone.
        Levels.shoot(0, 756);
        assertNull(Levels.at(1, 0, -1));
        for (int f = 0; f < 100 && (u.flags & Unit.F_REMOVE) == 0; f++) {
            Game.step();
        }
        assertTrue((u.flags & Unit.F_REMOVE) != 0);
        assertTrue((u.flags & Unit.F_FLEE) != 0);
    }
}
