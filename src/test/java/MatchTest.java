/*
 * Tests that a shot completing a group of three same-kind units pops the group ring by ring,
 * scores it and drops any unit left hanging, and that a long game keeps the effect pool from
 * filling. Each test builds a board with the Levels builder, starts it and fires with
 * Levels.shoot. It then advances the shared static Game state frame by frame and checks units,
 * score and combo counters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest {
    /** Shot at aim 756 lands at (0, -2) under (0, -1) of a board at px 500 (see ShootTest). */
    private static final int AIM = 756;

    @Test
    public void aShotCompletingThreePopsThatGroupRingByRingAndScoresIt() throws Exception {
        // Records are {anchorX, anchorY, kind}, so (0, 0), (0, -1) and the kind-0 shot make three,
        // while (1, 0) is kind 1.
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {1, 0, 1}, {0, -1, 0}}).start();
        Unit top = Levels.at(0, 0, 0);
        Unit middle = Levels.at(0, 0, -1);
        Unit other = Levels.at(0, 1, 0);
        Levels.shoot(0, AIM);
        Unit shot = Levels.at(0, 0, -2);
        Unit[] group = {shot, middle, top};
        int[] popped = new int[3];
        // Rings are 62 ms apart: 10 ms frames tell them apart.
        Game.frameTime = Game.frameDelta = 10;
        // popped[i] keeps the first frame in which each unit got F_REMOVE, with the units ordered
        // from the shot outward.
        for (int f = 1; f < 100; f++) {
            Game.step();
            for (int i = 0; i < 3; i++) {
                if (popped[i] == 0 && (group[i].flags & Unit.F_REMOVE) != 0) {
                    popped[i] = f;
                }
            }
        }
        // Strictly rising frames prove the rings fell in different 10 ms frames, and a zero would
        // mean that unit never popped.
        assertTrue(popped[0] > 0 && popped[0] < popped[1] && popped[1] < popped[2]);
        assertEquals(-1, other.cooldown);
        assertEquals(1, other.kind);
        // Of the four units, three on the board plus the shot, only the kind-1 unit remains, so
        // the score is 3 and the group size 3 is the best combo.
        assertEquals(1, Game.actors[0].units.size());
        assertEquals(3, Game.score);
        assertEquals(3 * Game.scoreHit, Game.points[0]);
        assertEquals(1, Game.comboCount);
        assertEquals(3, Game.bestCombo);
    }

    @Test
    public void aGroupOfTwoStays() throws Exception {
        // Here (0, 0) is kind 1, so the shot pairs only with (0, -1): nothing pops and all four
        // units stay.
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 1}, {1, 0, 1}, {0, -1, 0}}).start();
        Levels.shoot(0, AIM);
        Levels.frames(30);
        assertEquals(4, Game.actors[0].units.size());
        assertEquals(0, Game.score);
        assertEquals(0, Game.comboCount);
    }

    @Test
    public void aUnitHangingOnlyFromPoppedUnitsFallsAndPopsAtTheFloor() throws Exception {
        // The kind-2 unit at (1, -2) is expected to fall once the group pops: F_FAILED marks the
        // fall and F_REMOVE the later pop.
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {1, 0, 1}, {0, -1, 0}, {1, -2, 2}}).start();
        Unit hanging = Levels.at(0, 1, -2);
        Levels.shoot(0, AIM);
        boolean fell = false;
        int lowest = 0;
        // The loop stops at the pop or after 200 frames, and posY >> 16 turns the 16.16
        // fixed-point position into whole pixels.
        for (int f = 0; f < 200 && (hanging.flags & Unit.F_REMOVE) == 0; f++) {
            Game.step();
            fell |= (hanging.flags & Unit.F_FAILED) != 0;
            lowest = Math.max(lowest, hanging.posY >> 16);
        }
        assertTrue(fell);
        assertTrue((hanging.flags & Unit.F_REMOVE) != 0);
        assertTrue(lowest >= Game.floorY);
        // Three group units plus the fallen one give 4.
        assertEquals(4, Game.score);
    }

    @Test
    public void aLongGameNeverRunsOutOfEffectSlots() {
        Levels.startShipped(0);
        for (int shot = 0; shot < 100; shot++) {
            if (Game.paused) {
                Game.continueGame();
            }
            // Multiplication and modulo bind left to right, so the aims span 640 to 895: shot 7
            // gives 259 % 256 = 3, which is aim 643.
            Levels.shoot(Game.loaded, 640 + shot * 37 % 256);
            Levels.frames(10);
        }
        int busy = 0;
        // A slot counts as busy while anim.frameNum >= 0, so fewer than 100 busy slots means fewer
        // than one per shot survives.
        for (int i = 0; i < Effect.pool.length; i++) {
            busy += Effect.pool[i].anim.frameNum >= 0 ? 1 : 0;
        }
        assertTrue(busy < 100);
    }
}
