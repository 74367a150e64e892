/*
 * Keeps a fixed pool of 700 reusable screen effects: timed labels, numbers, dialogs, gradient
 * boxes, delayed commands and sprite animations. Each active effect sits in one of 16 layers, a
 * doubly linked list kept in ascending sort-key order. Game code first calls initPool, then a
 * create method that takes a free slot, fills it through applyParams and links it into a layer.
 * Each frame, updateAll advances timers and animations, and collectLayer draws effects or sets
 * them aside. An effect whose timer or animation ends queues a command and returns to the pool by
 * setting state -1.
 */
final class Effect {

    /**
     * Head of each layer's list; index 0 to 15 is the layer number passed to insertInLayer.
     */
    static Effect[] heads = new Effect[16];
    /**
     * Set by collectLayer to the effect equal to Game.selectedEffect; that effect is stored here
     * instead of being drawn.
     */
    static Effect selected = null;
    /**
     * Filled by collectLayer with undrawn effects (sprite 28, animation 104); it holds at most 20,
     * and collectedCount is never reset in this class.
     */
    static Effect[] collected = new Effect[20];
    static int collectedCount = 0;
    /**
     * While true, collectLayer skips effects whose animation uses sprite 87.
     */
    static boolean suppressed = false;
    /**
     * The last sprite-55 effect on animation 20 or above met by collectLayer; it is not drawn.
     */
    static Effect lastMarked = null;
    /**
     * While true, only effects with flag 16 (markPersistent) keep animating in updateLayer.
     */
    static boolean paused = false;

    /**
     * Per spawn slot delay; a negative value marks the slot free, and initPool starts all five at
     * -10000.
     */
    private static int[] cooldowns = new int[5];
    /**
     * Per spawn slot arguments for createAnimatedFull, with index 9 choosing the countdown unit.
     */
    private static int[][] spawnParams = new int[5][10];
    static Effect[] pool = new Effect[700];
    /**
     * Shared scratch array for passing arguments to applyParams; its contents are only meaningful
     * during one create call.
     */
    private static int[] argBuffer = new int[8];
    /**
     * In state 101 this is the animation number to start once the current one reaches its last
     * frame.
     */
    private int nextAnim;
    /**
     * In state 101 this becomes the subState used after the chained animation starts.
     */
    private int nextSubState;
    private static int busyCount = 0;
    Effect next;
    private Effect prev;

    /**
     * -1 means the effect is not linked into any layer; unlink relies on this.
     */
    private int layer = -1;

    /**
     * -1 marks a free pool slot; other values select the update and draw behaviour.
     */
    private int state;
    private int subState;

    int x;
    int y;
    int z;

    private int srcX;
    private int srcY;
    private int srcW;
    private int drawX;
    private int drawY;

    int flags;
    int textId;
    private boolean sustain;
    private int timer;
    private short cooldown;
    private int value;
    private int extra;
    private Font font = null;
    Animation anim;
    int sfx;
    int pendingSfx;
    private int altSfx;
    private int sfxId;
    private int amount;
    /**
     * Index into Game.fonts used as the text font for label and number states.
     */
    private byte fontIndex;

    static void updateAll() {
        for (int i = 0; i < 16; i++) {
            updateLayer(i);
        }
    }

    static void updateLayer(int layerIndex) {
        // next is read before the effect is handled, because resetEffect unlinks it and clears its
        // next pointer.
        Effect self = heads[layerIndex];
        while (self != null) {
            Effect next = self.next;
            // Animation advances only with no cooldown and flag 8 clear; while paused, flag 16 is
            // also required.
            if (self.anim != null && self.cooldown == 0 && (self.flags & 8) == 0
                    && (!paused || (self.flags & 16) != 0)) {
                self.anim.advance(Game.frameDelta);
            } else if (self.cooldown != 0) {
                // Counts the cooldown down and clamps it at zero, so cooldown 30 with frameDelta
                // 50 becomes 0.
                self.cooldown = (short) (self.cooldown - Game.frameDelta > 0 ? self.cooldown - Game.frameDelta : 0);
            }
            switch (self.state) {
                default:
                    break;
                // A freed effect still linked in a layer is removed here.
                case -1:
                    self.unlink();
                    break;
                case 4:
                    self.timer -= Game.frameDelta;
                    if (self.sustain) {
                        // Sustained labels drift upward by a sixteenth of the frame time, so a 64
                        // ms frame moves them 4 pixels.
                        self.drawY -= Game.frameDelta >> 4;
                    }
                    if (self.timer <= 0) {
                        Game.queueCommand(self.sfxId);
                        Effect.resetEffect(self);
                    }
                    break;
                case 6:
                    self.timer -= Game.frameDelta;
                    if (self.timer <= 0) {
                        Game.queueCommand(self.sfxId);
                        Effect.resetIfActive(self);
                    } else {
                        // Until the timer runs out, the dialog's animation index (amount) is
                        // updated each frame.
                        Game.updateAnimations(self.amount);
                    }
                    break;
                case 7:
                    self.timer -= Game.frameDelta;
                    if (self.timer <= 0) {
                        Game.queueCommand(self.sfx);
                        Effect.resetEffect(self);
                    }
                    break;
                case 8:
                    // This state counts up from 0 and ends after 1500 ms.
                    self.timer += Game.frameDelta;
                    if (self.timer > 1500) {
                        Game.queueCommand(self.sfxId);
                        Effect.resetEffect(self);
                    }
                    break;
                case 9:
                    self.timer -= Game.frameDelta;
                    if (self.timer <= 0) {
                        Game.queueCommand(self.sfxId);
                        Effect.resetEffect(self);
                    }
                    break;
                case 100:
                    if (self.anim != null) {
                        switch (self.subState) {
                            // subState 10 is a one-shot: the effect frees itself when the
                            // animation reports finished.
                            case 10:
                                self.handleAnimEnd();
                                if (self.anim.isFinished()) {
                                    Game.queueCommand(self.sfxId);
                                    Effect.resetEffect(self);
                                }
                                break;
                            case 20:
                                self.handleAnimEnd();
                                // subState 20 keeps the effect alive and queues sfxId on every
                                // update spent on the last frame.
                                if (self.anim.frameCount() - 1 == self.anim.frameIndex) {
                                    Game.queueCommand(self.sfxId);
                                }
                                break;
                            case 30:
                                self.handleAnimEnd();
                                if (self.anim.isFinished()) {
                                    Game.queueCommand(self.sfxId);
                                    // subState 30 queues its command when finished, then clears
                                    // sfxId.
                                    self.sfxId = 0;
                                }
                                break;
                        }
                    }
                    break;
                case 101:
                    if (self.anim != null) {
                        self.handleAnimEnd();
                        // Chaining: when the current animation reaches its last frame, switch to
                        // state 100 and start the follow-up. For example, playAnim stores 19 and
                        // 20, so animation 19 starts stepping with -1 under subState 20.
                        if (self.anim.frameCount() - 1 == self.anim.frameIndex) {
                            Game.queueCommand(self.sfxId);
                            self.sfxId = 0;
                            self.state = 100;
                            self.subState = self.nextSubState;
                            if (self.subState == 20) {
                                self.anim.step(self.nextAnim, -1);
                            } else {
                                self.anim.step(self.nextAnim, 1);
                            }
                        }
                    }
                    break;
            }
            self = next;
        }
    }

    static void collectLayer(int layerIndex) {
        Effect current = heads[layerIndex];
        while (current != null) {
            // Saved next so the continue branches below can move on without drawing.
            Effect next = current.next;
            if (current.anim != null && current.anim.font != null) {
                if (!suppressed || !current.anim.font.equals(Game.fonts[87])) {
                    if (current.anim.font.equals(Game.fonts[55]) && current.anim.frameNum >= 20) {
                        lastMarked = current;
                        current = next;
                        continue;
                    }
                } else {
                    current = next;
                    continue;
                }
            }

            // The effect equal to Game.selectedEffect is held back in selected instead of drawn.
            if (Game.selectedEffect != null && Game.selectedEffect.equals(current)) {
                selected = current;
            } else {
                if (current.anim != null && current.anim.font != null
                        && current.anim.font.equals(Game.fonts[28])
                        && current.anim.frameNum == 104) {
                    collected[collectedCount++] = current;
                } else {
                    current.draw();
                }
            }
            current = next;
        }
    }

    static void shiftLayerY(int layerIndex, int delta) {
        // List order is kept as it was; effects are not re-sorted after the shift.
        for (Effect current = heads[layerIndex]; current != null; current = current.next) {
            current.y += delta;
        }
    }

    static void clearAllLayers() {
        for (int i = 0; i < 16; i++) {
            clearLayer(i);
        }
    }

    static void clearLayer(int layerIndex) {
        // Each resetEffect unlinks the current head, so heads[layerIndex] moves to the next effect
        // until the list is empty.
        while (heads[layerIndex] != null) {
            resetEffect(heads[layerIndex]);
        }
    }

    static void insertInLayer(Effect effect, int layerIndex) {
        // Walks until the first effect whose key is not smaller, then links in before it. Equal
        // keys therefore place the newest effect first, and drawing in list order paints higher
        // keys later.
        effect.layer = layerIndex;
        Effect prev = null;
        Effect current = heads[layerIndex];
        while (current != null) {
            if (effect.getSortKey() > current.getSortKey()) {
                prev = current;
                current = current.next;
            } else {
                break;
            }
        }
        effect.prev = prev;
        effect.next = current;
        if (prev == null) {
            heads[layerIndex] = effect;
        } else {
            prev.next = effect;
        }
        if (current != null) {
            current.prev = effect;
        }
    }

    final void unlink() {
        // Only linked effects touch neighbours or the layer head; the fields below are cleared
        // either way.
        if (layer >= 0) {
            if (prev != null) {
                prev.next = next;
            } else {
                heads[layer] = next;
            }
            if (next != null) {
                next.prev = prev;
            }
        }
        layer = -1;
        next = null;
        prev = null;
    }

    private void applyParams(int type, int[] p) {
        // p is read by position, and its layout depends on type. An unknown type leaves the effect
        // in state -1.
        state = type;
        switch (state) {
            case 4:
                x = p[0];
                y = p[1];
                // Labels use z 1100, so in their layer they sort after effects with a lower z.
                z = 1100;
                textId = p[2];
                value = p[3];
                amount = p[4];
                fontIndex = (byte) p[5];
                sustain = false;
                drawX = x;
                drawY = y;
                String txt = Game.getString(textId);
                Game.fonts[fontIndex].setText(txt, null);
                // The label anchor is clamped horizontally by half the font height plus
                // Game.boardTop plus 4. With height 16, boardTop 10 and width 240, drawX stays
                // within 22 to 218.
                int margin = (Font.height >> 1) + Game.boardTop + 4;
                if (drawX < margin) {
                    drawX = margin;
                } else if (drawX > Game.screenWidth - margin) {
                    drawX = Game.screenWidth - margin;
                }
                // A label lives 2000 ms.
                timer = 2000;
                break;
            case 5:
                x = p[0];
                y = p[1];
                z = p[2];
                srcX = p[3];
                srcY = p[4];
                value = p[5];
                extra = p[6];
                srcW = p[7];
                break;
            case 6:
                x = p[0];
                y = p[1];
                timer = p[2];
                amount = p[3];
                z = 0;
                break;
            case 7:
                timer = p[0];
                sfx = p[1];
                z = 0;
                break;
            case 8:
                x = p[0];
                y = p[1];
                z = 1100;
                textId = p[2];
                amount = p[3];
                fontIndex = (byte) p[4];
                sustain = false;
                drawX = x;
                drawY = y;
                // The label text is the string followed by the decimal amount.
                String label = Game.getString(textId) + amount;
                Game.fonts[fontIndex].setText(label, null);
                int halfFont = (Font.height >> 1) + Game.boardTop + 4;
                if (drawX < halfFont) {
                    drawX = halfFont;
                } else if (drawX > Game.screenWidth - halfFont) {
                    drawX = Game.screenWidth - halfFont;
                }
                // This state counts up from zero in updateLayer, so timer starts at 0 here.
                timer = 0;
                break;
            case 9:
                x = p[0];
                y = p[1];
                z = 1100;
                textId = p[2];
                value = p[3];
                fontIndex = (byte) p[4];
                sustain = false;
                drawX = x;
                drawY = y;
                // A number display lives 1000 ms.
                timer = 1000;
                break;
            case 100:
                x = p[0];
                y = p[1];
                z = p[2];
                // Animated effects start with all flags cleared and no frame-triggered sounds
                // armed.
                flags = 0;
                pendingSfx = -1;
                altSfx = -1;
                break;
            default:
                state = -1;
                break;
        }
    }

    private void handleAnimEnd() {
        // When the animation reaches frame pendingSfx, queue sfx once and disarm it. Reaching
        // altSfx queues command 0 once.
        if (pendingSfx == anim.frameIndex) {
            Game.queueCommand(sfx);
            sfx = 0;
            pendingSfx = -1;
        }
        if (altSfx == anim.frameIndex) {
            Game.queueCommand(0);
            altSfx = -1;
        }
    }

    public final void draw() {
        switch (state) {
            default:
                break;
            case 4: {
                // value selects the font frame before the label text is drawn centred at the
                // clamped anchor.
                Game.fonts[fontIndex].setFrame(value);
                String str = Game.getString(textId);
                Game.fonts[fontIndex].drawString(Game.graphics, str, drawX, drawY, 3, 0, str.length());
                break;
            }
            case 5:
                // Gradient rect arguments come straight from the createTimed fields.
                Game.drawGradientRect(x, y, srcX, srcY, value, extra, srcW);
                break;
            case 6:
                Game.drawDialog(amount, false, x, y);
                break;
            case 8:
                Game.fonts[fontIndex].setFrame(4);
                String label = Game.getString(textId) + amount;
                Game.fonts[fontIndex].drawString(Game.graphics, label, drawX, drawY, 3);
                break;
            case 9: {
                Game.fonts[fontIndex].setFrame(value);
                // The number is always drawn with sprite 4, frame 1. textId holds the number
                // itself here, not a string id.
                Game.fonts[4].setFrame(1);
                String number = "" + textId;
                Game.fonts[4].drawString(Game.graphics, number, drawX, drawY, 3, 0, number.length());
                break;
            }
            case 100:
            case 101:
                // Flag 4 (setVisible false) hides the effect but keeps it updating.
                if ((flags & 4) == 0) {
                    if (font != null) {
                        // An extra font, set by createAnimatedWithFont, is drawn first using the
                        // animation's current number and frame, so it appears underneath.
                        font.drawFrame(Game.graphics, anim.frameNum, anim.frameIndex, x, y, 0, 0, 0);
                    }
                    // By Java precedence this reads (score not 12 or 13 and drawing off
                    // screenGraphics) or the animation's sprite differs from Game.currentScreen.
                    if (Game.score != 12 && Game.score != 13
                            && !Game.graphics.equals(Game.screenGraphics)
                            || !anim.font.equals(Game.currentScreen)) {
                        // Sprite 47 is clipped to the band from x 72 to the right edge and down to
                        // the bottom of object bounds (3, 8). The previous clip is saved into
                        // Game's clip fields and restored after rendering.
                        boolean floating = anim.font.equals(Game.fonts[47]);
                        if (floating) {
                            Game.savedClipX = Game.clipX(Game.graphics);
                            Game.savedClipY = Game.clipY(Game.graphics);
                            Game.savedClipWidth = Game.clipWidth(Game.graphics);
                            Game.savedClipHeight = Game.clipHeight(Game.graphics);
                            Game.getObjectBounds(3, 8, 0, 0, Game.bounds);
                            Game.setClipRect(Game.graphics, 72, 0, Game.screenWidth - 72, Game.bounds[3]);
                        }
                        anim.font.setFrame(value);
                        anim.x = x;
                        anim.y = y;
                        anim.render();
                        if (floating) {
                            Game.setClipRect(Game.graphics, Game.savedClipX, Game.savedClipY, Game.savedClipWidth, Game.savedClipHeight);
                        }
                        break;
                    }
                }
                break;
        }
    }

    private int getSortKey() {
        // z fills the bits from 20 up; y and x are rounded to whole units by adding half a unit
        // before shifting right by Bits.shift. Rounded y goes in bits 10 to 19 and rounded x
        // below, so z dominates while rounded y and x stay under 1024.
        return (z << 20)
                + ((y + (1 << Bits.shift - 1) >> Bits.shift) << 10)
                + (x + (1 << Bits.shift - 1) >> Bits.shift);
    }

    public static void initPool() {
        // Every slot gets its own Animation up front, so effects are reused, never allocated,
        // during play.
        for (int i = 0; i < 700; i++) {
            pool[i] = new Effect();
            pool[i].anim = new Animation();
            pool[i].sfx = 0;
            pool[i].layer = -1;
            pool[i].next = null;
            pool[i].prev = null;
            pool[i].state = -1;
        }
        for (int j = 0; j < 5; j++) {
            cooldowns[j] = -10000;
        }
    }

    public static void releaseEffect(Effect effect) {
        resetEffect(effect);
    }

    public static void resetPool() {
        for (int i = 0; i < 700; i++) {
            resetEffect(pool[i]);
        }
    }

    public static void resetEffect(Effect effect) {
        // Freeing twice is harmless, because an already free slot returns immediately.
        if (effect == null || effect.state == -1) {
            return;
        }
        // Flags are left as they are here; only applyParams type 100 clears them.
        effect.font = null;
        effect.state = -1;
        effect.unlink();
        if (effect.anim != null) {
            effect.anim.reset();
        }
        effect.cooldown = 0;
    }

    public static void resetIfActive(Effect effect) {
        if (effect != null) {
            resetEffect(effect);
        }
    }

    private static Effect findFreeSlot() {
        // Linear scan for the first state -1 slot; busyCount ends as the number of busy slots
        // passed before it. Returns null when all 700 are busy.
        busyCount = 0;
        Effect effect = null;
        int i = 0;
        while (i < 700 && effect == null) {
            Effect slot = pool[i];
            if (slot.state == -1) {
                effect = slot;
                effect.font = null;
                effect.cooldown = 0;
            } else {
                busyCount++;
            }
            i++;
        }
        return effect;
    }

    public static Effect createTimed(int x, int y, int srcX, int srcY, int value,
            int extra, int unused, int z) {
        Effect effect = findFreeSlot();
        if (effect == null) {
            return null;
        }
        argBuffer[0] = x;
        argBuffer[1] = y;
        // In the type 5 layout srcW is fixed at 32.
        argBuffer[2] = z;
        argBuffer[3] = srcX;
        argBuffer[4] = srcY;
        argBuffer[5] = value;
        argBuffer[6] = extra;
        argBuffer[7] = 32;
        effect.applyParams(5, argBuffer);
        // Link fields are cleared before insertion because a reused slot may hold stale pointers.
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        insertInLayer(effect, 6);
        return effect;
    }

    public static Effect createFixed(int sfx, int delay, int unused) {
        Effect effect = findFreeSlot();
        if (effect == null) {
            return null;
        }
        argBuffer[0] = delay;
        argBuffer[1] = sfx;
        // sfx is the command queued when the delay runs out.
        effect.applyParams(7, argBuffer);
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        insertInLayer(effect, 12);
        return effect;
    }

    public static Effect createSimple(int dialog, int lifetime) {
        // Dialog timer in layer 1 that queues command 0 when it expires.
        return createTimer(dialog, lifetime, 0, 0, 1, 0);
    }

    public static Effect createTimer(int dialog, int lifetime, int frameNum, int count, int layer, int sfxId) {
        Effect effect = findFreeSlot();
        if (effect == null) {
            return null;
        }
        argBuffer[0] = 0;
        argBuffer[1] = 0;
        // The dialog index is drawn by Game.drawDialog.
        argBuffer[2] = lifetime;
        argBuffer[3] = dialog;
        effect.applyParams(6, argBuffer);
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        insertInLayer(effect, layer);
        // sfxId is set after insertion and is queued when the timer reaches zero.
        effect.sfxId = sfxId;
        return effect;
    }

    public static Effect createStatic(int textId, int arg2, int fontIdx) {
        // Centres a sustained label on entry (3, 52): x is field 2 plus half of field 5, and y is
        // field 3 plus half of field 6. It uses text textId, font 3, frame 3 and amount 70.
        return createLabel(textId, 3, 3,
                Game.tableValue(3, 52, 2) + (Game.tableValue(3, 52, 5) >> 1),
                Game.tableValue(3, 52, 3) + (Game.tableValue(3, 52, 6) >> 1),
                1, true, 70);
    }

    public static Effect createLabel(int textId, int fontIndex, int value, int x, int y,
            int unused, boolean sustain, int amount) {
        Effect effect = findFreeSlot();
        if (effect == null) {
            return null;
        }
        // The arguments are reordered into the type 4 layout.
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = textId;
        argBuffer[3] = value;
        argBuffer[4] = amount;
        argBuffer[5] = fontIndex;
        effect.applyParams(4, argBuffer);
        // sustain is set after applyParams, which would otherwise reset it to false.
        effect.sustain = sustain;
        effect.sfxId = 0;
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        insertInLayer(effect, 1);
        return effect;
    }

    public static Effect createCountdown(int number, int fontIndex, int value, int x, int y,
            int layer, boolean sustain) {
        Effect effect = findFreeSlot();
        // Like the other create methods, this one returns null when the pool is full.
        if (effect == null) {
            return null;
        }
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = number;
        argBuffer[3] = value;
        argBuffer[4] = fontIndex;
        effect.applyParams(9, argBuffer);
        effect.sustain = false;
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        effect.sfxId = 0;
        insertInLayer(effect, layer);
        return effect;
    }

    public static void queueSpawn(int fontIndex, int value, int x, int y, int frameNum,
            int unused, int delay, int timeMode) {
        // Uses the first free slot of five; when all are waiting, the request is dropped.
        for (int i = 0; i < 5; i++) {
            if (cooldowns[i] < 0) {
                cooldowns[i] = delay;
                spawnParams[i][0] = fontIndex;
                spawnParams[i][1] = value;
                spawnParams[i][2] = x;
                spawnParams[i][3] = y;
                spawnParams[i][4] = frameNum;
                // Delayed spawns always use z 100, one-shot subState 10 and layer 7.
                spawnParams[i][5] = 100;
                spawnParams[i][6] = 10;
                spawnParams[i][7] = 7;
                spawnParams[i][8] = 0;
                spawnParams[i][9] = timeMode;
                break;
            }
        }
    }

    public static void tickSpawns() {
        for (int i = 0; i < 5; i++) {
            if (cooldowns[i] >= 0) {
                // Mode 1 counts down by elapsed time, and other modes by one per call. With delay
                // 3 in frame mode, the spawn fires on the fourth call, when the value reaches -1.
                if (spawnParams[i][9] == 1) {
                    cooldowns[i] -= Game.frameDelta;
                } else {
                    cooldowns[i]--;
                }
                if (cooldowns[i] < 0) {
                    // The slot is negative again after firing, so it becomes free for queueSpawn.
                    createAnimatedFull(
                            Game.fonts[spawnParams[i][0]],
                            spawnParams[i][1],
                            spawnParams[i][2],
                            spawnParams[i][3],
                            spawnParams[i][4],
                            spawnParams[i][5],
                            spawnParams[i][6],
                            spawnParams[i][7],
                            spawnParams[i][8]);
                }
            }
        }
    }

    public static Effect createAnimated(Font font, int value, int x, int y,
            int frameNum, int z, int subState, int layer) {
        return createAnimatedFull(font, value, x, y, frameNum, z, subState, layer, 0);
    }

    public static Effect createAnimatedFull(Font font, int value, int x, int y,
            int frameNum, int z, int subState, int layer, int sfxId) {
        Effect effect = findFreeSlot();
        if (effect == null) {
            return null;
        }
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = z;
        // Only x, y and z go through applyParams. value later picks the sprite frame in draw.
        effect.applyParams(100, argBuffer);
        effect.value = value;
        effect.subState = subState;
        effect.anim.setSprite(font);
        effect.anim.x = argBuffer[0];
        effect.anim.y = argBuffer[1];
        // subState 20 starts the animation stepping with -1, and every other subState uses 1.
        if (subState == 20) {
            effect.anim.step(frameNum, -1);
        } else {
            effect.anim.step(frameNum, 1);
        }
        effect.layer = -1;
        effect.next = null;
        effect.prev = null;
        // A negative layer leaves the effect unlinked, so updateLayer and collectLayer never see
        // it.
        if (layer >= 0) {
            insertInLayer(effect, layer);
        }
        effect.sfxId = sfxId;
        return effect;
    }

    public static Effect createAnimatedWithFont(Font font, Font font2, int x, int y,
            int frameNum, int z, int subState) {
        Effect effect = createAnimatedFull(font, 0, x, y, frameNum, z, subState, 1, 0);
        if (effect == null) {
            return null;
        }
        // The second font is drawn under the animation by draw.
        effect.font = font2;
        return effect;
    }

    public static void setSfxId(Effect effect, int sfxId) {
        effect.sfxId = sfxId;
    }

    public static void playAnim(Effect effect, int frameNum) {
        // Plays frameNum once under subState 30, then chains to animation 19 under subState 20.
        startAnim(effect, frameNum, 30, 19, 20, 0);
    }

    public static void startAnim(Effect effect, int frameNum, int state, int nextAnim,
            int nextSubState, int sfxId) {
        if (effect == null) {
            return;
        }
        effect.sfx = 0;
        effect.sfxId = sfxId;
        // Sets state 100 and starts frameNum, then steps again with loop mode 0.
        setAnimState(effect, frameNum, state);
        setAnimFrames(effect, frameNum, 0);
        effect.subState = state;
        effect.nextAnim = nextAnim;
        effect.nextSubState = nextSubState;
        // A nextAnim of -1 means no follow-up, so the effect stays in state 100.
        if (effect.nextAnim != -1) {
            effect.state = 101;
        }
        // Clears flag 8, so an effect frozen by markDone resumes animating.
        effect.flags &= ~8;
    }

    public static void setAnimState(Effect effect, int frameNum, int state) {
        effect.state = 100;
        effect.subState = state;
        // Stepping to -1 first makes a request for the current animation restart it instead of
        // continuing.
        if (frameNum == effect.anim.frameNum) {
            effect.anim.step(-1, 1);
        }
        if (state == 20) {
            effect.anim.step(frameNum, -1);
        } else {
            effect.anim.step(frameNum, 1);
        }
    }

    public static void setState(Effect effect, int state) {
        effect.state = 100;
        effect.subState = state;
    }

    public static void setPosition(Effect effect, int x, int y) {
        effect.x = x;
        effect.y = y;
    }

    public static int getAnimIndex(Effect effect) {
        return effect.anim.frameNum;
    }

    public static int getX(Effect effect) {
        return effect.x;
    }

    public static int getY(Effect effect) {
        return effect.y;
    }

    public static void chainAnim(Effect effect, int nextAnim, int nextSubState) {
        if (effect == null) {
            return;
        }
        effect.nextAnim = nextAnim;
        effect.nextSubState = nextSubState;
        // Switches to chaining: once the current animation reaches its last frame, nextAnim
        // starts under nextSubState.
        effect.state = 101;
    }

    public static void setVisible(Effect effect, boolean visible) {
        if (effect == null) {
            return;
        }
        if (visible) {
            effect.flags &= ~4;
        } else {
            effect.flags |= 4;
        }
    }

    public static boolean isVisible(Effect effect) {
        if ((effect.flags & 4) == 0) {
            return true;
        }
        return false;
    }

    public static void setValue(Effect effect, int value) {
        if (effect == null) {
            return;
        }
        effect.value = value;
    }

    public static void markDone(Effect effect) {
        if (effect == null) {
            return;
        }
        // Flag 8 stops updateLayer from advancing the animation.
        effect.flags |= 8;
    }

    public static void setAnimFrames(Effect effect, int frameNum, int loopMode) {
        if (effect == null) {
            return;
        }
        if (effect.subState == 20) {
            effect.anim.step(frameNum, -1);
        } else {
            effect.anim.step(frameNum, 1);
        }
        effect.anim.setLoopMode(loopMode);
    }

    public static void markPersistent(Effect effect) {
        if (effect == null) {
            return;
        }
        // Flag 16 lets the animation advance while paused is true.
        effect.flags |= 16;
    }

    public static void setCooldown(Effect effect, int cooldown) {
        // A nonzero cooldown stops animation advance until updateLayer counts it down to zero.
        effect.cooldown = (short) cooldown;
    }

    public static boolean isAnimFinished(Effect effect) {
        // Tests for the last frame index, which is not the same check as Animation.isFinished.
        if (effect.anim != null && effect.anim.frameCount() - 1 == effect.anim.frameIndex) {
            return true;
        }
        return false;
    }

    public static void restartAnim(Effect effect) {
        if (effect.anim != null) {
            int frame = effect.anim.frameNum;
            // Stepping away to Animation.NONE and back to the saved number restarts the same
            // animation from its beginning.
            effect.anim.step(Animation.NONE, 1);
            effect.anim.step(frame, 1);
        }
    }

    public static void setSelected(Effect effect, boolean selected) {
        if (effect == null) {
            return;
        }
        if (selected) {
            // Selection also switches the play mode between 2 and 0.
            effect.flags &= ~32;
            effect.anim.setPlayMode(2);
        } else {
            effect.flags |= 32;
            effect.anim.setPlayMode(0);
        }
    }
}
