/**
 * Plays one animation of a Font: the animation number, the frame within it and the time spent on
 * that frame. A play count of 1 plays once and holds the last frame, -1 loops for ever.
 */
final class Animation {
    /** An animation number no Font has, used to restart the current one. */
    static final int NONE = -1;

    Font font;
    int x;
    int y;
    int frameNum = -1;
    int frameIndex;
    private int elapsed;
    private int repeats;
    private boolean finished = true;
    private int playMode;

    void setSprite(Font f) {
        font = f;
    }

    int frameCount() {
        return font == null || frameNum < 0 ? 0 : font.animLength(frameNum);
    }

    void step(int anim, int plays) {
        if (anim == frameNum) {
            return;
        }
        frameNum = anim;
        frameIndex = 0;
        elapsed = 0;
        repeats = plays < 0 ? -1 : plays - 1;
        finished = anim < 0;
    }

    /** Sets how many more times the animation plays after this play; 0 holds it at the end. */
    void setLoopMode(int loops) {
        repeats = loops;
    }

    void advance(int ms) {
        if (finished || frameNum < 0) {
            return;
        }
        elapsed += ms;
        while (!finished && elapsed >= font.duration(frameNum, frameIndex)) {
            elapsed -= font.duration(frameNum, frameIndex);
            if (++frameIndex >= frameCount()) {
                if (repeats != 0) {
                    frameIndex = 0;
                    if (repeats > 0) {
                        repeats--;
                    }
                } else {
                    frameIndex = frameCount() - 1;
                    finished = true;
                }
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    /** 0 draws as is, 2 mirrors (Sprite.TRANS_MIRROR). */
    void setPlayMode(int p) {
        playMode = p;
    }

    void render() {
        if (font != null && frameNum >= 0) {
            font.drawFrame(Game.graphics, frameNum, frameIndex, x, y, playMode, 0, 0);
        }
    }

    void reset() {
        font = null;
        frameNum = -1;
        frameIndex = 0;
        elapsed = 0;
        finished = true;
        playMode = 0;
    }
}
