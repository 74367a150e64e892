/*
 * Checks the Effect pool: per-layer lists kept in z order, animations that free themselves and
 * queue a cue into Game.commands, chained follow-ups, cooldowns, pausing, delayed spawns, timed
 * labels and behaviour when the pool is full. freshPool resets the pool, the command queue and the
 * pause flag before each test. frames drives only Effect.updateAll, so no game logic runs
 * alongside the effects.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EffectTest {
    @Before
    public void freshPool() throws Exception {
        // Starting an empty level sets 40 ms frames and initialises Game before the effects are
        // reset.
        new Levels().start();
        Game.resetEffects();
        Game.commandCount = 0;
        Effect.paused = false;
    }

    /**
     * Walks the singly linked list of one layer from its head.
     */
    private static boolean inLayer(Effect e, int layer) {
        for (Effect x = Effect.heads[layer]; x != null; x = x.next) {
            if (x == e) {
                return true;
            }
        }
        return false;
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Effect.updateAll();
        }
    }

    @Test
    public void aOneShotFreesItselfAndQueuesItsCueWhenItsAnimationEnds() {
        // Sprite 38: 4 frames of 50 ms.
        Effect e = Effect.createAnimatedFull(Game.fonts[38], 0, 100, 100, 5, 200, 10, 4, 30);
        // Four updates of 40 ms (160 ms) stay short of the 200 ms animation, so the effect is
        // still layer 4's head and nothing is queued. The fifth update reaches 200 ms: the effect
        // leaves the layer, its frameNum becomes -1 and its cue 30 is queued.
        frames(4);
        assertSame(e, Effect.heads[4]);
        assertEquals(0, Game.commandCount);
        frames(1);
        assertNull(Effect.heads[4]);
        assertEquals(-1, e.anim.frameNum);
        assertEquals(1, Game.commandCount);
        assertEquals(30, Game.commands[0]);
    }

    @Test
    public void aChainStartsItsFollowUpOnTheLastFrame() {
        // Sprite 28: 4 frames of 60 ms; 60 ms frames reach the last one on the third update.
        Game.frameDelta = 60;
        Effect e = Effect.createAnimated(Game.fonts[28], 0, 100, 100, 81, 800, 30, 15);
        // On the last frame, frameNum 81 gives way to 61, which then runs under subState 20.
        Effect.chainAnim(e, 61, 20);
        frames(2);
        assertEquals(81, e.anim.frameNum);
        frames(1);
        assertEquals(61, e.anim.frameNum);
        // The follow-up loops under subState 20.
        frames(20);
        assertEquals(61, e.anim.frameNum);
        // The follow-up keeps looping, so 20 more updates neither finish it nor change its
        // frameNum.
        assertFalse(e.anim.isFinished());
    }

    @Test
    public void aCooldownHoldsTheAnimation() {
        Effect e = Effect.createAnimated(Game.fonts[38], 0, 100, 100, 5, 200, 30, 4);
        // With 40 ms updates the effect still shows frame 0 after 120 ms and has reached frame 1
        // after 200 ms.
        Effect.setCooldown(e, 100);
        frames(3);
        assertEquals(0, e.anim.frameIndex);
        frames(2);
        assertEquals(1, e.anim.frameIndex);
    }

    @Test
    public void whilePausedOnlyPersistentEffectsAnimate() {
        Effect plain = Effect.createAnimated(Game.fonts[38], 0, 100, 100, 5, 200, 30, 4);
        Effect kept = Effect.createAnimated(Game.fonts[38], 0, 120, 100, 5, 200, 30, 4);
        Effect.markPersistent(kept);
        // While paused, two 40 ms updates leave the plain effect on frame 0 but move the
        // persistent one to frame 1.
        Effect.paused = true;
        frames(2);
        assertEquals(0, plain.anim.frameIndex);
        assertEquals(1, kept.anim.frameIndex);
        // markDone freezes it for good.
        Effect.markDone(kept);
        frames(3);
        assertEquals(1, kept.anim.frameIndex);
    }

    @Test
    public void aLayerIsKeptInAscendingZ() {
        // The effects are created with z 300, 100 and 200, and layer 5 still lists them in
        // ascending order.
        Effect.createAnimated(Game.fonts[38], 0, 100, 100, 1, 300, 30, 5);
        Effect.createAnimated(Game.fonts[38], 0, 100, 100, 2, 100, 30, 5);
        Effect.createAnimated(Game.fonts[38], 0, 100, 100, 3, 200, 30, 5);
        Effect e = Effect.heads[5];
        assertEquals(100, e.z);
        assertEquals(200, e.next.z);
        assertEquals(300, e.next.next.z);
        assertNull(e.next.next.next);
    }

    @Test
    public void aDelayedSpawnFiresAfterItsDelay() {
        // Nothing reaches layer 7 on the first three ticks; the fourth tick adds a font 30 effect
        // at x 50.
        Effect.queueSpawn(30, 1, 50, Game.bountyY, 0, 100, 3, 0);
        for (int i = 0; i < 3; i++) {
            Effect.tickSpawns();
        }
        assertNull(Effect.heads[7]);
        Effect.tickSpawns();
        assertSame(Game.fonts[30], Effect.heads[7].anim.font);
        assertEquals(50, Effect.heads[7].x);
    }

    @Test
    public void aLabelShowsItsStringFor2SecondsAndANumberFor1() {
        Effect label = Effect.createLabel(122, 3, 0, 160, 100, 1, false, 100);
        Effect number = Effect.createCountdown(250, 3, 0, 160, 120, 1, false);
        // Each update now advances 500 ms: the countdown is still shown at 500 ms but gone at
        // 1000, the label is still shown at 1000 and layer 1 is empty by 2000.
        Game.frameDelta = 500;
        frames(1);
        assertTrue(inLayer(number, 1));
        frames(1);
        assertFalse(inLayer(number, 1));
        assertTrue(inLayer(label, 1));
        frames(2);
        assertNull(Effect.heads[1]);
    }

    @Test
    public void aLabelInAFreedOneShotSlotQueuesNoStaleCue() {
        Effect shot = Effect.createAnimatedFull(Game.fonts[38], 0, 100, 100, 5, 200, 10, 4, 30);
        frames(5);
        Game.commandCount = 0;
        Effect label = Effect.createLabel(122, 3, 0, 160, 100, 1, false, 100);
        // The label reuses the freed one-shot's slot, yet when it ends it queues cue 0, not the
        // old 30.
        assertSame(shot, label);
        Game.frameDelta = 500;
        frames(4);
        assertEquals(1, Game.commandCount);
        assertEquals(0, Game.commands[0]);
    }

    @Test
    public void withAllSlotsBusyNewEffectsAndDelayedSpawnsAreDropped() {
        // After these 700 fixed effects, new animated effects, labels and timers return null, and
        // a queued spawn adds nothing to layer 7 when ticked.
        for (int i = 0; i < 700; i++) {
            assertNotNull(Effect.createFixed(0, 100000, 0));
        }
        assertNull(Effect.createAnimated(Game.fonts[38], 0, 100, 100, 5, 200, 10, 4));
        assertNull(Effect.createLabel(122, 3, 0, 160, 100, 1, false, 100));
        assertNull(Effect.createTimer(60, 1000, 0, 0, 15, 0));
        Effect.queueSpawn(30, 1, 50, Game.bountyY, 0, 100, 0, 0);
        Effect.tickSpawns();
        assertNull(Effect.heads[7]);
    }
}
