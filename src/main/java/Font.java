import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet or a text font. No images ship, so each Font is a placeholder with real geometry:
 * every frame is a w x h box centred on its anchor and is drawn in a colour taken from the frame
 * number; animation a shows frame a for steps frames of ms each; the rects (x, y, w, h from the
 * anchor) are the same for every animation. Text is drawn with the phone's system font.
 */
final class Font {
    /** Height in pixels of the text laid out by the last setText. */
    static int height;

    private static final int[] PALETTE = {0xE03030, 0x30C030, 0x3070F0, 0xE0E030, 0xC040E0, 0x30D0D0, 0xF09020};
    private static final int[] TEXT_COLOURS = {0xFFFFFF, 0xFFFF60, 0xFF6060, 0x60FFFF, 0x60FF60};

    private final int frames;
    private final int w;
    private final int h;
    private final int anims;
    private final int steps;
    private final int ms;
    private final short[] rects;
    private final int lineHeight;
    private final int variants;
    private int variant;

    Font(int frames, int w, int h, int anims, int steps, int ms, short[] rects, int lineHeight, int variants) {
        this.frames = frames;
        this.w = w;
        this.h = h;
        this.anims = anims;
        this.steps = steps;
        this.ms = ms;
        this.rects = rects;
        this.lineHeight = lineHeight;
        this.variants = variants;
    }

    int animLength(int anim) {
        return anim >= 0 && anim < anims ? steps : 0;
    }

    int duration(int anim, int index) {
        return ms;
    }

    int width(int frame) {
        return w;
    }

    int height(int frame) {
        return h;
    }

    /** out = {x, y, w, h} of rect r, mirrored about the anchor when mirror is not 0. */
    void getRect(int anim, int r, int[] out, int mirror) {
        for (int i = 0; i < 4; i++) {
            out[i] = rects[(r << 2) + i];
        }
        if (mirror != 0) {
            out[0] = -(out[0] + out[2]);
        }
    }

    void setText(String s, int[] rows) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        height = lineHeight * lines;
    }

    /** Selects the colour variant used by later draws; values past the last variant take it. */
    void setFrame(int v) {
        variant = v < 0 ? 0 : v < variants ? v : variants - 1;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, int start, int len) {
        g.setColor(TEXT_COLOURS[variant % TEXT_COLOURS.length]);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawSubstring(s, start, len, x, y, anchor);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, 0, s.length());
    }

    /** Draws frame index of animation anim as an outline that grows with the index. */
    void drawFrame(Graphics g, int anim, int index, int x, int y, int transform, int a, int b) {
        if (anim < 0 || anim >= anims || index < 0 || index >= steps) {
            return;
        }
        g.setColor(colour(anim % frames));
        int grow = index;
        g.drawRect(x - (w >> 1) - grow, y - (h >> 1) - grow, w + (grow << 1), h + (grow << 1));
        // The front edge is marked, so a mirrored frame can be told from a plain one.
        int front = transform == 2 ? x - (w >> 1) - grow : x + (w >> 1) + grow;
        g.drawLine(front, y - 2, front, y + 2);
    }

    /** Draws frame k as a filled box. */
    void draw(Graphics g, int k, int x, int y, int a, int b, int c) {
        g.setColor(colour(k % frames));
        g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
    }

    /** Draws the decimal digits of n centred on (x, y) in variant v. */
    void drawNumber(Graphics g, int v, int n, int x, int y, int a, int b, int c) {
        setFrame(v);
        drawString(g, String.valueOf(n), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static int colour(int frame) {
        return frame < PALETTE.length ? PALETTE[frame] : 0x808080 | frame * 0x2F5B37 & 0x7F7F7F;
    }
}
