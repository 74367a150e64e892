/*
 * Checks where a fired shot comes to rest: on the cell at the side it hits, linked both ways to
 * that neighbour, with its horizontal velocity mirrored at a wall, and on a neighbouring side when
 * the chosen cell lies past the wall. Boards come from the Levels builder, and shots are either
 * fired through Game or placed by hand in 16.16 fixed point.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShootTest {
    @Test
    public void aShotSticksOnTheSideItHitsWithItsNeighboursLinked() throws Exception {
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}, {1, 0, 1}, {0, -1, 2}}).start();
        Levels.shoot(3, 756);
        // Fired a little left of straight up from (160, 192), the shot meets (0, -1) at (154, 21)
        // on its lower side (2) and lands in the cell there.
        Unit shot = Levels.at(0, 0, -2);
        assertNotNull(shot);
        assertEquals(3, shot.kind);
        // Follower slots are indexed by side: the shot holds (0, -1) in slot 5, and (0, -1) holds
        // the shot in slot 2, the side that was hit.
        assertSame(Levels.at(0, 0, -1), shot.followers[5]);
        assertSame(shot, Levels.at(0, 0, -1).followers[2]);
        // Three board units plus the shot.
        assertEquals(4, Game.actors[0].units.size());
    }

    @Test
    public void aShotBouncesOffTheWallMirroredAndLeavesAMark() throws Exception {
        new Levels().board(500, 0, 0, 0, new int[][]{{0, 0, 0}}).start();
        Game.loaded = 1;
        Game.aim = 600;
        // fire() reads Game.loaded as the kind and Game.aim, and the new shot is the last entry of
        // Unit.liveUnits.
        Game.fire();
        Unit shot = Unit.liveUnits[Unit.liveCount - 1];
        int velX = shot.velX;
        int velY = shot.velY;
        // Steps until velX changes, for at most 30 frames.
        for (int i = 0; i < 30 && shot.velX == velX; i++) {
            Game.step();
        }
        // A bounce flips only the x velocity, keeps the shot at least 6 px inside the left wall,
        // bumps both bounce counters and puts font 42 on effect head 1.
        assertEquals(-velX, shot.velX);
        assertEquals(velY, shot.velY);
        assertTrue(shot.tileX >= Game.leftWall + 6);
        assertEquals(1, Game.wallBounces);
        assertTrue(Unit.bounceCount > 0);
        assertEquals(Game.fonts[42], Effect.heads[1].anim.font);
    }

    @Test
    public void aCellPastTheWallMakesTheShotTakeTheNeighbouringSide() throws Exception {
        // The unit sits on the left limit, so the cell under it on side 2 lies past the wall.
        new Levels().board(35, 0, 0, 0, new int[][]{{0, 0, 0}}).start();
        // At px 35 the unit sits exactly on leftWall + 6, the same inner limit the bouncing shot
        // keeps.
        assertEquals(Game.leftWall + 6, Levels.at(0, 0, 0).tileX);
        Game.loaded = 2;
        Game.fire();
        Unit shot = Unit.liveUnits[Unit.liveCount - 1];
        // The shot is placed 1 px right of that unit at y 40, moving straight up, so it meets the
        // unit from below.
        shot.posX = Game.leftWall + 7 << 16;
        shot.posY = 40 << 16;
        shot.velX = 0;
        shot.velY = -300 << 16;
        Levels.frames(5);
        // It attaches to board 0 at (1, -1), and the unit holds it in slot 1, not slot 2.
        assertEquals(0, shot.actorIndex);
        assertEquals(1, shot.anchorX);
        assertEquals(-1, shot.anchorY);
        assertSame(shot, Levels.at(0, 0, 0).followers[1]);
    }
}
