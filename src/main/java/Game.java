/*
 * The game canvas and the world that Unit and Effect work in: the boards (Actor), the level
 * reader, matching and falling, scoring, waves, items, the shooter, the catcher and the creature
 * launches, input, sound cues and drawing. Everything is static: there is one game. The MIDlet
 * (Main) creates one Game and runs its frame loop in a thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

final class Game extends GameCanvas implements Runnable {

    // ---- Screen and field layout (px) ----
    static final int screenWidth = 320;
    static final int screenHeight = 240;
    static final int fieldHeight = 240;
    static final int boardTop = 10;
    static final int boardScale = 100;
    static final int ceilingY = boardTop;
    static final int topY = boardTop;
    /** A board unit below this line uses an item or ends the game; failed units pop on it. */
    static final int floorY = 168;
    static int leftWall = 72;
    static int rightWall = 72;
    static final int zoneA = 60 << 16;
    static final int zoneB = 100 << 16;
    static final int zoneC = 140 << 16;
    static final int dangerLine = floorY - 9 << 16;
    static final int levelSize = 16;
    static final int LEVELS = 5;
    /** Rule variant of each shipped level (levelType). */
    private static final int[] LEVEL_TYPES = {0, 9, 0, 0, 9};
    private static final int MUZZLE_X = 160;
    private static final int MUZZLE_Y = 192;
    private static final int CATCH_Y = 184;
    /** Side offsets in the order attach tries them: the side hit, then one and two either way, then opposite. */
    private static final int[] NEAREST_SIDES = {0, 5, 1, 4, 2, 3};

    // ---- Angles: 1024 steps a turn, 0 = +x, clockwise on screen; sin and cos in 16.16 ----
    static final int angleSteps = 1024;
    static final int angleSum = angleSteps / 4;
    static final int angleBase = angleSteps / 2;
    /** Speed of a shot in px/s. */
    static final int speedScale = 300;
    private static final int[] SIN = new int[1024];

    // ---- Resources ----
    static Font[] fonts = new Font[88];
    private static Hashtable strings = new Hashtable();
    private static short[][][] tables = new short[78][][];
    static byte[] levelData;
    static int readPos;

    // ---- Drawing ----
    static Graphics graphics;
    static Graphics screenGraphics;
    static Font currentScreen = null;
    static Effect selectedEffect = null;
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;
    static int[] bounds = new int[4];
    static int[] rect = new int[4];
    static boolean showMarks = false;

    // ---- Frame ----
    static int frameTime = 40;
    static int frameDelta = 40;
    private static boolean running;
    private static int keys;
    private static final int KEY_FIRE = 1;
    private static final int KEY_ITEM = 2;
    private static final int KEY_MARK = 4;
    private static final int KEY_UNMARK = 8;
    private static final int KEY_CATCH_LEFT = 16;
    private static final int KEY_CATCH_RIGHT = 32;
    private static final int KEY_MUTE = 64;

    // ---- Modes and events ----
    static int mode = 0;
    static int curMode;
    static int prevMode;
    static int subMode;
    static int phase;
    static int playMode;
    static int levelType;
    static boolean paused;
    static boolean bonusMode = false;
    static boolean actionPending;
    static boolean pendingFlag;
    static boolean[] signal = new boolean[128];
    private static int triggerMask;
    private static boolean marked;
    private static boolean muted;

    // ---- Level and waves ----
    static int level;
    static int chapter;
    static int stage;
    static int stageVariant;
    static boolean stageUnlocked = false;
    static int difficulty = 0;
    static int currentWave;
    static int waveCount;
    static int bossWave = -1;
    static boolean[] featureFlags = new boolean[1];
    static Actor[] actors = new Actor[levelSize];
    static int[][] chainData = new int[levelSize][];
    static Actor splitActor;
    static int splitIndex = -1;
    static int goalUnits;
    static int totalSlots;
    static int loadedUnits;
    private static Vector cargo = new Vector();
    private static Vector binds = new Vector();
    private static Vector splitUnits = new Vector();
    private static int[] spin = new int[levelSize];
    private static int[] launchLeft = new int[levelSize];
    private static int[] launchEvery = new int[levelSize];
    private static int[] launchKind = new int[levelSize];
    private static int[] launchTimer = new int[levelSize];
    private static int ending;
    private static Effect dialog;
    private static int dialogTime;
    private static int levelStartScore;

    // ---- Score ----
    static int score;
    static int levelScore;
    static final int scoreHit = 10;
    static final int scorePop = 20;
    static final int scoreBonus = 50;
    static final int scoreCatch = 500;
    static final int scoreDrop = 100;
    static final int scoreTouch = 200;
    static int[] points = new int[3];
    private static int meter;
    static int comboCount;
    static int bestCombo;
    static boolean bounceBonus;
    static int wallBounces;
    static int collectedTotal;
    static int missedCount;
    static int crystalCount;
    static int nearCount;
    static boolean exitReached;
    static boolean hintShown;
    static boolean hintsOff = false;
    static int goalsDestroyed;
    static int clearedCount;
    static boolean trackKinds = false;
    static int[] trackedKinds = new int[0];
    static int trackedCount;
    private static String scoreText = "0";
    private static String missText = "";
    private static String hudText;
    private static int hudTimer;
    static int warnTimer;

    // ---- Items ----
    static int selectedItem = 0;
    static int[] itemUses = new int[3];
    static int[] itemLimits = {1, 1, 1};
    static boolean itemsLocked = false;
    static int lastItemUses;
    static boolean[] itemsCollected = {true, true, true};

    // ---- Shooter ----
    static int aim = 768;
    static int loaded;
    static int next;

    // ---- Catcher and creatures ----
    static Effect playerActor;
    static int[] catchXs = {100, 160, 220};
    static int catchIndex = 1;
    static boolean alwaysCatch = false;
    static Unit activeGhost;
    static int burstCount;
    static int burstTick;
    static final int burstDelay = 3;
    static final int burstChanceFirst = 30;
    static final int burstChanceRepeat = 15;
    static int burstEscapes;
    static int plainEscapes;
    static int bonusKills;
    static int rescuedCount;
    static final int bountyY = 40;

    // ---- Obstacles: the level format holds none ----
    static int pendX;
    static int pendY;

    // ---- Sound cues queued by effects, played once a frame ----
    static int[] commands = new int[32];
    static int commandCount;

    private static Random random = new Random();

    static {
        for (int i = 0; i < 1024; i++) {
            SIN[i] = (int) (Math.sin(i * Math.PI / 512) * 65536);
        }
        // Table 3 is the screen layout: field 2 = x, 3 = y, 5 = w, 6 = h. Entry 7 is the ceiling,
        // 8 the band of sprite 47, 51 the exit point of fleeing creatures (above the screen, so
        // that a creature from any row climbs to it), 52 the label box.
        tables[3] = new short[53][];
        tables[3][7] = new short[]{0, 0, 72, 4, 0, 176, 6};
        tables[3][8] = new short[]{0, 0, 72, 0, 0, 176, floorY};
        tables[3][51] = new short[]{0, 0, 310, -20, 0, 0, 0};
        tables[3][52] = new short[]{0, 0, 110, 180, 0, 100, 20};
        // Table 77 rows are the items; field 6 is the string shown when the item is used.
        tables[77] = new short[][]{{0, 0, 0, 0, 0, 0, 123}, {0, 0, 0, 0, 0, 0, 124}, {0, 0, 0, 0, 0, 0, 125}};
    }

    Game() {
        super(false);
        setFullScreenMode(true);
    }

    /** The game is laid out for 320 x 240; GameCanvas sizes its buffer from these. */
    public int getWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }

    // ---- Start ----

    /** Loads what every level needs: fonts, strings, the side tables and the effect pool. */
    static void init() {
        short[] unitBox = {-6, -6, 12, 12};
        // The catcher: rect 0 is its mouth, rects 1 and 2 the bumpers at its sides.
        short[] catcher = {-12, -6, 24, 12, -22, -10, 8, 10, 14, -10, 8, 10};
        fonts[3] = new Font(10, 6, 10, 0, 1, 100, null, 12, 5);
        fonts[4] = new Font(10, 6, 10, 0, 1, 100, null, 12, 5);
        fonts[28] = new Font(302, 11, 11, 131, 4, 60, unitBox, 0, 1);
        fonts[30] = new Font(3, 16, 16, 1, 8, 100, null, 0, 3);
        fonts[38] = new Font(38, 16, 16, 38, 4, 50, null, 0, 1);
        fonts[42] = new Font(1, 6, 6, 1, 3, 60, null, 0, 1);
        fonts[43] = new Font(10, 6, 10, 0, 1, 100, null, 12, 5);
        fonts[47] = new Font(1, 16, 16, 1, 1, 100, null, 0, 1);
        fonts[55] = new Font(32, 36, 8, 32, 4, 80, catcher, 0, 1);
        fonts[73] = new Font(2, 16, 16, 2, 6, 60, null, 0, 1);
        fonts[87] = new Font(1, 16, 16, 1, 1, 100, null, 0, 1);
        String text = new String(readResource("/strings.txt"));
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int eq = text.indexOf('=', start);
            if (eq > start && eq < end) {
                strings.put(new Integer(Integer.parseInt(text.substring(start, eq))), text.substring(eq + 1, end).trim());
            }
        }
        Unit.sideOffsetX = new byte[]{1, 1, 0, -1, -1, 0};
        Unit.sideOffsetY = new byte[]{0, -1, -1, 0, 1, 1};
        Unit.slotDirs = new byte[]{3, 4, 5, 0, 1, 2};
        Effect.initPool();
    }

    /** Starts level n (0-based) from its first wave; the score is kept. */
    static void startLevel(int n) {
        level = n;
        levelType = LEVEL_TYPES[n];
        stage = n + 1;
        stageVariant = n;
        begin(readResource("/level" + (n + 1) + ".bin"));
    }

    /** Starts the level held in data (the byte format Unit.loadLevel reads). */
    static void begin(byte[] data) {
        levelData = data;
        levelStartScore = score;
        Unit.resetAll();
        Unit.initPool();
        Unit.updateBounds();
        playMode = 1;
        phase = 0;
        subMode = 0;
        paused = false;
        actionPending = false;
        curMode = 0;
        prevMode = 0;
        currentWave = 0;
        marked = false;
        ending = 0;
        dialog = null;
        activeGhost = null;
        featureFlags[0] = false;
        readPos = 0;
        Unit.scanLevel(levelData);
        readPos = 0;
        Unit.loadLevel(levelData);
        loaded = pickKind(null);
        next = pickKind(null);
        // Levels with launches get the catcher.
        if (featureFlags[0]) {
            playerActor = Effect.createAnimated(fonts[55], 0, catchXs[catchIndex], CATCH_Y, 19, 100, 20, 14);
            Effect.setSelected(playerActor, false);
        }
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    public void run() {
        screenGraphics = getGraphics();
        graphics = screenGraphics;
        init();
        startLevel(0);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            frameTime = dt < 1 ? 1 : dt > 100 ? 100 : dt;
            frameDelta = frameTime;
            handleInput(getKeyStates());
            step();
            draw();
            flushGraphics();
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    static void stop() {
        running = false;
    }

    protected void keyPressed(int keyCode) {
        int k = 0;
        switch (keyCode) {
            case KEY_NUM1: k = KEY_CATCH_LEFT; break;
            case KEY_NUM3: k = KEY_CATCH_RIGHT; break;
            case KEY_NUM7: k = KEY_ITEM; break;
            case KEY_NUM9: k = KEY_MARK; break;
            case KEY_NUM0: k = KEY_UNMARK; break;
            case KEY_POUND: k = KEY_MUTE; break;
            default:
                if (getGameAction(keyCode) == FIRE) {
                    k = KEY_FIRE;
                }
                break;
        }
        keys |= k;
    }

    // ---- One frame ----

    static void handleInput(int held) {
        if ((held & LEFT_PRESSED) != 0) {
            aim = Math.max(568, aim - frameTime / 4);
        }
        if ((held & RIGHT_PRESSED) != 0) {
            aim = Math.min(968, aim + frameTime / 4);
        }
        int k = keys;
        keys = 0;
        if ((k & KEY_FIRE) != 0) {
            if (ending != 0) {
                continueGame();
            } else {
                fire();
            }
        }
        if ((k & KEY_ITEM) != 0) {
            selectedItem = selectedItem == 2 ? -1 : selectedItem + 1;
        }
        if ((k & KEY_MARK) != 0) {
            signal[44] = true;
        }
        if ((k & KEY_UNMARK) != 0) {
            signal[45] = true;
            marked = false;
        }
        if ((k & KEY_CATCH_LEFT) != 0) {
            moveCatcher(-1);
        }
        if ((k & KEY_CATCH_RIGHT) != 0) {
            moveCatcher(1);
        }
        if ((k & KEY_MUTE) != 0) {
            muted = !muted;
        }
    }

    /** Everything of a frame but input and drawing. */
    static void step() {
        Unit.updateAll();
        if (isPressed(51) && !paused) {
            paused = true;
            ending = 51;
            dialog = Effect.createTimer(61, 3600000, 0, 0, 15, 0);
        } else if (isPressed(50) && !paused) {
            if (currentWave == bossWave && bossWave < waveCount) {
                nextWave();
            } else {
                paused = true;
                ending = 50;
                dialog = Effect.createTimer(60, 3600000, 0, 0, 15, 0);
            }
        }
        launch();
        Effect.updateAll();
        Effect.tickSpawns();
        for (int i = 0; i < commandCount; i++) {
            if (commands[i] > 0) {
                playSfx(commands[i]);
            }
        }
        commandCount = 0;
        if (hudTimer > 0) {
            hudTimer -= frameTime;
        }
    }

    /** FIRE on the level-end dialog: the next level, or the same level again after game over. */
    static void continueGame() {
        Effect.resetEffect(dialog);
        if (ending == 50) {
            startLevel((level + 1) % LEVELS);
        } else {
            score = levelStartScore;
            refreshScore();
            startLevel(level);
        }
    }

    /** Fires the loaded kind from the muzzle along the aim, while no shot flies. */
    static void fire() {
        if (paused || playMode != 1 || Unit.anyFlying || actionPending) {
            return;
        }
        Unit u = Unit.obtain();
        if (u == null) {
            return;
        }
        if (loaded < 7 && (Unit.occupiedKinds & 1 << loaded) == 0 && Unit.occupiedKinds != 0) {
            loaded = pickKind(null);
        }
        u.kind = loaded;
        u.posX = MUZZLE_X << 16;
        u.posY = MUZZLE_Y << 16;
        u.velX = sin(aim + 256) * speedScale;
        u.velY = sin(aim) * speedScale;
        u.updatePos();
        u.updateFacing();
        Unit.bounceCount = 0;
        bounceBonus = false;
        loaded = next;
        next = pickKind(null);
    }

    /** Launches the creatures and chased units of the level's type-1 records, one at a time. */
    static void launch() {
        for (int t = 0; t < levelSize; t++) {
            if (launchLeft[t] > 0 && !paused && (launchTimer[t] -= frameTime) <= 0) {
                launchTimer[t] = launchEvery[t];
                Unit u = Unit.obtain();
                if (u != null) {
                    launchLeft[t]--;
                    u.kind = launchKind[t] < 0 ? 46 + randInt(5) : launchKind[t];
                    if ((Unit.launchIndex & 1) == 0) {
                        u.launchCenter();
                    } else {
                        u.launchSide(Unit.launchIndex >> 1);
                    }
                    Unit.launchIndex++;
                    u.updatePos();
                }
            }
        }
    }

    static void moveCatcher(int dir) {
        if (playerActor == null) {
            return;
        }
        catchIndex = Math.max(0, Math.min(catchXs.length - 1, catchIndex + dir));
        Effect.setPosition(playerActor, catchXs[catchIndex], CATCH_Y);
        Effect.setSelected(playerActor, dir < 0);
    }

    // ---- Drawing ----

    static void draw() {
        Graphics g = graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202840);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(leftWall, 0, screenWidth - leftWall - rightWall, screenHeight);
        g.setColor(warnTimer > 0 && (warnTimer & 256) != 0 ? 0xFF2020 : 0x802020);
        g.drawLine(leftWall, floorY, screenWidth - rightWall, floorY);
        Unit.drawAll();
        Unit.deferDraw = false;
        for (int i = 0; i < Unit.deferredCount; i++) {
            Unit.deferredDraw[i].drawSelf();
        }
        Unit.deferDraw = true;
        Unit.deferredCount = 0;
        for (int i = 0; i < 16; i++) {
            Effect.collectLayer(i);
        }
        for (int i = 0; i < Effect.collectedCount; i++) {
            Effect.collected[i].draw();
        }
        Effect.collectedCount = 0;
        if (Effect.lastMarked != null) {
            Effect.lastMarked.draw();
            Effect.lastMarked = null;
        }
        // The shooter: the aim line, the loaded kind at the muzzle and the next one beside it.
        g.setColor(0x606060);
        for (int d = 16; d < 60; d += 6) {
            g.fillRect(MUZZLE_X + (sin(aim + 256) * d >> 16), MUZZLE_Y + (sin(aim) * d >> 16), 1, 1);
        }
        fonts[28].draw(g, loaded, MUZZLE_X, MUZZLE_Y, 0, 0, 0);
        fonts[28].draw(g, next, MUZZLE_X - 24, MUZZLE_Y + 14, 0, 0, 0);
        // The HUD, left and right of the field.
        Font f = fonts[3];
        f.setFrame(0);
        f.drawString(g, "SCORE", 4, 4, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, scoreText, 4, 18, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, "PTS " + (points[0] + points[1] + points[2]), 4, 34, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, "LEVEL " + (level + 1), 4, 50, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, "WAVE " + Math.min(currentWave + 1, waveCount) + "/" + waveCount, 4, 64, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, "COMBO " + bestCombo, 4, 78, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, missText, 4, 92, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x40A040);
        g.fillRect(4, 110, meter * 60 / 100, 4);
        for (int i = 0; i < 3; i++) {
            f.setFrame(i == selectedItem ? 1 : 0);
            f.drawString(g, (itemsCollected[i] ? "" : "+") + getString(tableValue(77, itemRow(i), 6)) + " "
                    + (itemLimits[i] - itemUses[i]), 252, 4 + 14 * i, Graphics.TOP | Graphics.LEFT);
        }
        f.setFrame(3);
        if (marked) {
            f.drawString(g, "MARKED", 252, 50, Graphics.TOP | Graphics.LEFT);
        }
        if (muted) {
            f.drawString(g, "MUTED", 252, 64, Graphics.TOP | Graphics.LEFT);
        }
        if (playerActor != null) {
            f.drawString(g, "CATCH " + points[2], 252, 78, Graphics.TOP | Graphics.LEFT);
        }
        if (levelType == 9) {
            f.drawString(g, "GOALS " + goalsDestroyed, 252, 92, Graphics.TOP | Graphics.LEFT);
        }
        f.setFrame(2);
        if (warnTimer > 0) {
            f.drawString(g, "DANGER", 252, 120, Graphics.TOP | Graphics.LEFT);
        }
        if (hudTimer > 0) {
            f.drawString(g, hudText, 252, 134, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void beginDraw() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawDialog(int idx, boolean flag, int x, int y) {
        Graphics g = graphics;
        g.setColor((dialogTime & 512) != 0 ? 0xFFFF60 : 0xC0C0C0);
        g.drawRect(90, 90, 140, 44);
        g.setColor(0x000040);
        g.fillRect(91, 91, 139, 43);
        Font f = fonts[3];
        f.setFrame(0);
        f.drawString(g, getString(idx), 160, 104, Graphics.HCENTER | Graphics.VCENTER);
        if (ending != 0) {
            f.setFrame(1);
            f.drawString(g, getString(62), 160, 122, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Advances the blink of the dialog on screen. */
    static void updateAnimations(int idx) {
        dialogTime += frameDelta;
    }

    /** Fills w x h at (x, y) in the given number of bands from colour c1 down to c2. */
    static void drawGradientRect(int x, int y, int w, int h, int c1, int c2, int bandCount) {
        for (int i = 0; i < bandCount; i++) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                int a = c1 >> s & 255;
                int b = c2 >> s & 255;
                c |= a + (b - a) * i / bandCount << s;
            }
            graphics.setColor(c);
            int top = y + h * i / bandCount;
            graphics.fillRect(x, top, w, y + h * (i + 1) / bandCount - top);
        }
    }

    static int clipX(Graphics g) {
        return g.getClipX();
    }

    static int clipY(Graphics g) {
        return g.getClipY();
    }

    static int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** out = {x + dx, y + dy, w, h} of table entry (t, e). */
    static void getObjectBounds(int t, int e, int dx, int dy, int[] out) {
        out[0] = tableValue(t, e, 2) + dx;
        out[1] = tableValue(t, e, 3) + dy;
        out[2] = tableValue(t, e, 5);
        out[3] = tableValue(t, e, 6);
    }

    static short tableValue(int t, int e, int f) {
        short[][] table = tables[t];
        return table == null || e >= table.length || table[e] == null ? 0 : table[e][f];
    }

    static String getString(int id) {
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    // ---- Level reader: big-endian values from a byte array at readPos ----

    static byte readByte(byte[] data) {
        return data[readPos++];
    }

    static short readShort(byte[] data) {
        return (short) (readByte(data) << 8 | readByte(data) & 255);
    }

    static int readInt(byte[] data) {
        return readShort(data) << 16 | readShort(data) & 0xFFFF;
    }

    // ---- Boards ----

    static void resetLevel() {
        waveCount = 0;
        bossWave = -1;
        for (int t = 0; t < levelSize; t++) {
            actors[t] = null;
            chainData[t] = null;
            spin[t] = 0;
            launchLeft[t] = 0;
        }
        cargo.removeAllElements();
        binds.removeAllElements();
        splitUnits.removeAllElements();
        splitActor = null;
        splitIndex = -1;
    }

    static void nextWave() {
        readPos = 0;
        Unit.loadLevel(levelData);
    }

    static void setActorPos(int t, int x, int y) {
        if (actors[t] == null) {
            actors[t] = new Actor();
        }
        actors[t].originX = x;
        actors[t].originY = y;
    }

    /**
     * Type 1 is a launcher: arg1 launches, one every arg2 seconds, of kind arg3 (below 0: a
     * creature). Type 19 turns arg1 degrees a second; type 25 follows path arg1.
     */
    static void initActor(int t, int type, int arg1, int arg2, int arg3, short arg4, int arg5) {
        Actor a = actors[t];
        a.type = type;
        a.units = new Vector();
        a.heldCount = 0;
        a.angle = 0;
        a.baseLevel = 0;
        a.grounded = false;
        a.pathIndex = arg1;
        spin[t] = type == 19 ? arg1 : 0;
        if (type == 1) {
            launchLeft[t] = arg1;
            launchEvery[t] = arg2 * 1000;
            launchTimer[t] = launchEvery[t];
            launchKind[t] = arg3;
        }
    }

    static void finalizeActor(int t) {
        Actor a = actors[t];
        a.initial = a.units.size();
        for (int i = 0; i < a.units.size(); i++) {
            Unit u = (Unit) a.units.elementAt(i);
            if (i == 0 || u.anchorY > a.baseLevel) {
                a.baseLevel = u.anchorY;
            }
        }
        turn(a, 0);
    }

    /** Turns board a by d (1/256 degrees) and updates its cos and sin. */
    private static void turn(Actor a, int d) {
        a.angle = ((a.angle + d) % 92160 + 92160) % 92160;
        int steps = (a.angle << 2) / 360;
        a.cos = sin(steps + 256);
        a.sin = sin(steps);
    }

    static void placeOnActor(Unit u, int i, int ax, int ay) {
        Actor a = actors[i];
        u.actorIndex = i;
        u.anchorX = ax;
        u.anchorY = ay;
        for (int s = 0; s < 6; s++) {
            Unit n = unitAt(i, ax + Unit.sideOffsetX[s], ay + Unit.sideOffsetY[s]);
            if (n != null) {
                u.followers[s] = n;
                n.followers[Unit.slotDirs[s]] = u;
            }
        }
        a.units.addElement(u);
        u.resetToAnchor();
        if ((u.flags & Unit.F_HELD) != 0) {
            a.heldCount++;
        }
    }

    /** Places u beside target on the given side, or on the nearest free side when it is taken. */
    static void attach(Unit u, Unit target, int side) {
        int s = side;
        for (int k = 0; k < 6; k++) {
            int c = (side + NEAREST_SIDES[k]) % 6;
            if (target.followers[c] == null) {
                s = c;
                break;
            }
        }
        placeOnActor(u, target.actorIndex, target.anchorX + Unit.sideOffsetX[s], target.anchorY + Unit.sideOffsetY[s]);
    }

    static Unit unitAt(int i, int x, int y) {
        Vector units = actors[i].units;
        for (int k = 0; k < units.size(); k++) {
            Unit u = (Unit) units.elementAt(k);
            if (u.anchorX == x && u.anchorY == y) {
                return u;
            }
        }
        return null;
    }

    /** Takes u off its board and its neighbours; actorIndex is kept. */
    static void clearUnit(Unit u) {
        if (u.actorIndex >= 0 && actors[u.actorIndex] != null && actors[u.actorIndex].units.removeElement(u)
                && (u.flags & Unit.F_HELD) != 0) {
            actors[u.actorIndex].heldCount--;
        }
        u.detachAll();
    }

    /** Drops u from every list of the game before the pool reuses it. */
    static void unlinkUnit(Unit u) {
        for (int t = 0; t < levelSize; t++) {
            if (actors[t] != null && actors[t].units.removeElement(u) && (u.flags & Unit.F_HELD) != 0) {
                actors[t].heldCount--;
            }
        }
        cargo.removeElement(u);
        splitUnits.removeElement(u);
        if (activeGhost == u) {
            activeGhost = null;
        }
    }

    /** A popped kind-51 unit hands its cargo to the shooter: cargo A now, cargo B next. */
    static void dropUnit(Unit u) {
        if (cargo.removeElement(u)) {
            loaded = u.getCargoA();
            next = u.getCargoB();
        }
    }

    /** Every unit of board i no longer hanging from its top row leaves the board and falls. */
    static void releaseActor(int i, boolean all) {
        if (i < 0 || actors[i] == null || actors[i].type == 25) {
            return;
        }
        Vector units = actors[i].units;
        for (int k = units.size() - 1; k >= 0; k--) {
            Unit u = (Unit) units.elementAt(k);
            if ((u.flags & Unit.F_REMOVE) == 0 && u.cooldown < 0 && !isSupported(u)) {
                clearUnit(u);
                Unit.setFailed(u);
            }
        }
    }

    /** True when a path of linked units of u's board leads from u to the board's top row. */
    static boolean isSupported(Unit u) {
        int base = actors[u.actorIndex].baseLevel;
        Vector seen = new Vector();
        seen.addElement(u);
        for (int k = 0; k < seen.size(); k++) {
            Unit n = (Unit) seen.elementAt(k);
            if (n.anchorY >= base) {
                return true;
            }
            for (int s = 0; s < 6; s++) {
                Unit f = n.followers[s];
                if (f != null && f.actorIndex == u.actorIndex && (f.flags & Unit.F_REMOVE) == 0 && !seen.contains(f)) {
                    seen.addElement(f);
                }
            }
        }
        return false;
    }

    /**
     * Marks u and the units of the given kind linked to it, ring by ring, for collection; each
     * gets its ring number in delayTicks. Returns how many this call marked.
     */
    static int countNear(Unit u, int depth, int kind) {
        Vector ring = new Vector();
        ring.addElement(u);
        int count = 0;
        while (ring.size() > 0) {
            Vector outer = new Vector();
            for (int k = 0; k < ring.size(); k++) {
                Unit n = (Unit) ring.elementAt(k);
                if (n.kind == kind && n.actorIndex >= 0 && n.cooldown < 0
                        && (n.flags & (Unit.F_HELD | Unit.F_REMOVE | Unit.F_COLLECTING)) == 0) {
                    n.flags |= Unit.F_COLLECTING;
                    n.delayTicks = depth;
                    count++;
                    for (int s = 0; s < 6; s++) {
                        if (n.followers[s] != null) {
                            outer.addElement(n.followers[s]);
                        }
                    }
                }
            }
            ring = outer;
            depth++;
        }
        nearCount += count;
        return count;
    }

    static int countBlocked(Unit u) {
        return countNear(u, 1, u.kind);
    }

    /** Number of boards that still hold a unit. */
    static int countLive(boolean flag) {
        int live = 0;
        for (int t = 0; t < levelSize; t++) {
            Actor a = actors[t];
            for (int k = 0; a != null && k < a.units.size(); k++) {
                if ((((Unit) a.units.elementAt(k)).flags & Unit.F_REMOVE) == 0) {
                    live++;
                    break;
                }
            }
        }
        return live;
    }

    /** A kind on the field at random, else one of the level's kinds, else 0. */
    static int pickKind(Unit u) {
        int mask = Unit.occupiedKinds != 0 ? Unit.occupiedKinds : Unit.kindMask;
        int count = 0;
        for (int k = 0; k < 7; k++) {
            count += mask >> k & 1;
        }
        for (int k = 0, r = randInt(count); k < 7; k++) {
            if ((mask >> k & 1) != 0 && r-- == 0) {
                return k;
            }
        }
        return 0;
    }

    /** Kind 42: every held unit of u's board is let go. */
    static void releaseUnit(Unit u) {
        for (int t = 0; t < Unit.liveCount; t++) {
            Unit h = Unit.liveUnits[t];
            if ((h.flags & Unit.F_HELD) != 0 && h.actorIndex == u.actorIndex && u.actorIndex >= 0) {
                h.queueAction(0);
                h.flags &= ~(Unit.F_HELD | Unit.F_PAUSED);
                actors[u.actorIndex].heldCount--;
            }
        }
    }

    /** A type-25 unit off its path leaves the board and falls. */
    static void spawnOnPath(int path, Unit u) {
        u.flags |= Unit.F_EFFECT;
        clearUnit(u);
        Unit.setFailed(u);
    }

    /** Moves board i up or down by dy + lift in 16.16; dx and spinValue are not used. */
    static void addAlert(int i, int dx, int dy, int spinValue, int lift) {
        actors[i].originY += dy + lift;
    }

    static void setActorState(int i, int bonus) {
        actors[i].shotCount++;
    }

    static void registerCargo(Unit u) {
        cargo.addElement(u);
    }

    static void addChain(int t, int slot, int ax, int ay, int kind) {
        int[] chain = chainData[t];
        chain[slot << 2] = ax;
        chain[(slot << 2) + 1] = ay;
        chain[(slot << 2) + 2] = kind;
    }

    static void addBind(int t, int ax, int ay, int kind) {
        binds.addElement(new int[]{t, ax, ay, kind});
    }

    static void addSplitUnit(int ax, int ay, Unit u, boolean flag) {
        splitUnits.addElement(u);
    }

    // Hooks with nothing to do: the level format has no obstacles, paths or pushes.
    static void placeActor(int i, int avgX, int avgY, int velX, int velY) {
    }

    static void moveActor(int i, int dx, int dy) {
    }

    static void afterAttack(Unit u) {
    }

    static void hold(Unit u) {
    }

    static void checkFloor(Unit u) {
    }

    static void placeObject(Unit u) {
    }

    static void dispatchUnit(Unit u) {
    }

    static void applyUnit(Unit u, int slot) {
    }

    static void applyUnitAlt(Unit u, int slot) {
    }

    static void hitUnit(int x, int y, int kind) {
    }

    static boolean isBlocked(int x, int y) {
        return false;
    }

    static boolean isNear(Unit u) {
        return false;
    }

    static boolean isLimit(Unit u) {
        return u.tileY > floorY;
    }

    static void removeUnit(Unit u) {
        u.flags |= Unit.F_REMOVE;
        u.velX = 0;
        u.velY = 0;
    }

    /** Play mode 2 restarts the level when a unit sinks past the floor. */
    static void resetPoint() {
        startLevel(level);
    }

    // ---- Modes and events ----

    /** Records m as the current mode and raises event m for one frame. */
    static void setMode(int m) {
        prevMode = curMode;
        curMode = m;
        signal[m] = true;
    }

    static boolean isPressed(int id) {
        return signal[id];
    }

    static boolean isCombatMode() {
        return false;
    }

    static void preUpdate() {
        for (int i = 0; i < signal.length; i++) {
            signal[i] = false;
        }
        actionPending = false;
    }

    static void postUpdate() {
        if (pendingFlag) {
            pendingFlag = false;
            if (bounceBonus) {
                bounceBonus = false;
                addPoints(scoreBonus, 0);
            }
        }
        if (warnTimer > 0) {
            warnTimer -= frameTime;
        }
        // Spin the turning boards.
        for (int t = 0; t < levelSize; t++) {
            if (spin[t] != 0 && actors[t] != null) {
                turn(actors[t], spin[t] * 256 * frameTime / 1000);
            }
        }
        // The boss wave ends when its board is cleared.
        if (currentWave == bossWave && countLive(false) == 0) {
            bossWave = -1;
        }
        // A shot that meets the ghost is the bonus kill.
        Unit ghost = activeGhost;
        for (int t = 0; ghost != null && ghost.kind == 86 && (ghost.flags & Unit.F_REMOVE) == 0 && t < Unit.liveCount; t++) {
            Unit s = Unit.liveUnits[t];
            if (s.actorIndex == -1 && (s.flags & (Unit.F_CHASE | Unit.F_SCRIPTED | Unit.F_REMOVE)) == 0
                    && Unit.pointDistance(s.tileX, s.tileY, ghost.tileX, ghost.tileY) < 16) {
                activeGhost = null;
                Unit.killGhost(ghost);
            }
        }
    }

    static void triggerEvent(int id) {
        triggerMask |= 1 << id;
    }

    static void updateTriggers() {
        triggerMask = 0;
    }

    static void onMark() {
        marked = true;
    }

    // ---- Score ----

    static void refreshScore() {
        scoreText = String.valueOf(score);
    }

    static void addScore(int n) {
        score += n;
        levelScore += n;
        refreshScore();
    }

    /** Points by source: 0 the board, 1 bonus kills, 2 the catcher. */
    static void addPoints(int value, int category) {
        points[category] += value;
    }

    static void addMeter(int n) {
        meter = Math.min(100, meter + n);
    }

    static void updateMissed() {
        missText = "MISS " + missedCount;
    }

    static void resetStats() {
        levelScore = 0;
        comboCount = 0;
        bestCombo = 0;
        missedCount = 0;
        wallBounces = 0;
        collectedTotal = 0;
        crystalCount = 0;
        bounceBonus = false;
        exitReached = false;
        warnTimer = 0;
        hintShown = false;
        meter = 0;
        burstCount = 0;
        burstTick = 0;
        rescuedCount = 0;
        goalsDestroyed = 0;
        clearedCount = 0;
        for (int i = 0; i < 3; i++) {
            itemUses[i] = 0;
            itemsCollected[i] = true;
            points[i] = 0;
        }
        updateMissed();
    }

    static void resetEffects() {
        Effect.resetPool();
        Effect.collectedCount = 0;
        Effect.selected = null;
        Effect.lastMarked = null;
        Unit.deferredCount = 0;
        playerActor = null;
    }

    static void onGoalDestroyed() {
        goalsDestroyed++;
    }

    static void clearCount() {
        clearedCount++;
    }

    static void trackUnit(Unit u) {
        trackedCount++;
    }

    // ---- Items ----

    static int itemRow(int item) {
        return item;
    }

    /** Shows string id for two seconds. */
    static void setHud(int id) {
        hudText = getString(id);
        hudTimer = 2000;
    }

    /**
     * An effect at (x, y) (16.16) that pops the board units around it: 13 px for id 33, the unit
     * itself for id 22.
     */
    static void spawnEffect(int x, int y, int id) {
        Effect.createAnimated(fonts[38], 0, x >> 16, y >> 16, id, 200, 10, 4);
        int range = (id == 33 ? 13 : 6) << 16;
        for (int t = 0; t < Unit.liveCount; t++) {
            Unit u = Unit.liveUnits[t];
            if (u.actorIndex >= 0 && (u.flags & Unit.F_HELD) == 0 && Math.abs(u.posX - x) <= range
                    && Math.abs(u.posY - y) <= range) {
                if (u.kind == 52) {
                    Unit.finishAction(u);
                } else {
                    Unit.scheduleDrop(u, 0, true);
                }
            }
        }
    }

    // ---- Creatures and the catcher ----

    static boolean canCatch() {
        return true;
    }

    static boolean canUse(int what) {
        return true;
    }

    /** True when no board unit lies in the rect. */
    static boolean isClear(int x, int y, int w, int h) {
        for (int t = 0; t < Unit.liveCount; t++) {
            Unit u = Unit.liveUnits[t];
            if (u.actorIndex >= 0 && (u.flags & Unit.F_REMOVE) == 0 && u.inRect(x, y, w, h)) {
                return false;
            }
        }
        return true;
    }

    /** Height of an arc of width w and height h at x: 0 at 0 and at 3w/4, h half way. */
    static int arcHeight(int w, int h, int x) {
        int s = 3 * w / 4;
        return 4 * h * x * (s - x) / (s * s);
    }

    /** Creatures on the field turn to leave through the exit once their marker has played. */
    static void startEscape() {
        for (int t = 0; t < Unit.liveCount; t++) {
            Unit u = Unit.liveUnits[t];
            if ((u.kind >= 46 && u.kind <= 50 || u.kind == 86) && u.actorIndex != -1 && (u.flags & Unit.F_REMOVE) == 0) {
                u.statusFlags |= 2;
                clearUnit(u);
                releaseActor(u.actorIndex, false);
                Effect.releaseEffect(u.overlay);
                u.overlay = Effect.createAnimated(fonts[28], 0, u.tileX, u.tileY, u.kind, 300, 30, 15);
            }
        }
    }

    /** Shows dialog id for the given seconds while the catcher plays its catch. */
    static void startScene(int id, int seconds, boolean a, boolean b) {
        Effect.createTimer(id, seconds * 1000, 0, 0, 15, 0);
        Effect.playAnim(playerActor, 20);
    }

    // ---- Sound ----

    static void queueCommand(int id) {
        if (commandCount < commands.length) {
            commands[commandCount++] = id;
        }
    }

    /** The sounds are missing art: cue id (22 to 52) plays a short placeholder tone. */
    static void playSfx(int id) {
        if (Settings.isEnabled(0) && !muted && id >= 22 && id <= 52) {
            try {
                Manager.playTone(60 + id - 22, 60, 60);
            } catch (Exception e) {
                Settings.options[0] = false;
            }
        }
    }

    /** No music ships, so there is none to stop. */
    static void stopMusic() {
    }

    static boolean isMuted() {
        return muted;
    }

    // ---- Numbers ----

    static int sin(int a) {
        return SIN[a & 1023];
    }

    /** atan2 in 1024 steps, 0 = +x, clockwise on screen. */
    static int angleOf(int dy, int dx) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int lo = 0;
        int hi = 256;
        while (lo < hi) {
            int mid = lo + hi >> 1;
            if ((long) SIN[mid] * ax < (long) SIN[256 - mid] * ay) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int a = dx < 0 ? 512 - lo : lo;
        return (dy < 0 ? 1024 - a : a) & 1023;
    }

    static int gridIndex(int x, int y) {
        return angleOf(y, x);
    }

    /** Cosine of grid angle a, scaled by 256. */
    static int gridVal(int a) {
        return sin(a + 256) >> 8;
    }

    static int cornerIndex(int heading, int toTarget) {
        return heading - toTarget;
    }

    /**
     * A hit square on the centre of a kind-43 unit would send the shot straight back: the
     * contact direction is turned by a 32nd of a turn away from the heading.
     */
    static int adjustIndex(int toTarget, int heading) {
        int d = ((heading - toTarget) % angleSteps + angleSteps + angleBase) % angleSteps - angleBase;
        return Math.abs(d) < angleSteps / 64 ? (d < 0 ? angleSteps / 32 : -angleSteps / 32) : 0;
    }

    static int adjustOther(int heading) {
        return 0;
    }

    static int randInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    static int randBetween(int a, int b) {
        return a + randInt(b - a);
    }
}
