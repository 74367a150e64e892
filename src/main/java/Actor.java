import java.util.Vector;

/**
 * One board: its origin and rotation (16.16), its type and the units placed on its hex lattice.
 */
final class Actor {
    int type;
    int originX;
    int originY;
    /** Rotation in 1/256 degrees (0 = none); cos and sin follow it in 16.16. */
    int angle;
    int cos = 65536;
    int sin;
    int baseLevel;
    boolean grounded;
    int initial;
    int remaining;
    int progress;
    int shotCount;
    int heldCount;
    int pathIndex;
    int restY;
    Vector units = new Vector();
}
