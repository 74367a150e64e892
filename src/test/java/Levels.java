import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Test helper: writes levels in the byte format Unit.loadLevel reads and starts them as the game
 * does, with sound off and 40 ms frames.
 */
final class Levels {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private int records;

    static {
        Game.init();
        Settings.options[0] = false;
    }

    /** A board record at (px, py) thousandths; units are {ax, ay, kind[, flags[, cargoA, cargoB]]}. */
    Levels board(int px, int py, int wave, int type, int[][] units) throws IOException {
        return board(px, py, wave, type, 0, 0, 0, units);
    }

    Levels board(int px, int py, int wave, int type, int arg1, int arg2, int arg3, int[][] units) throws IOException {
        records++;
        out.writeShort(px);
        out.writeShort(py);
        out.writeByte(wave);
        out.writeByte(type);
        out.writeByte(arg1);
        out.writeByte(arg2);
        out.writeByte(arg3);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(units.length);
        for (int i = 0; i < units.length; i++) {
            int[] u = units[i];
            out.writeByte(u[0]);
            out.writeByte(u[1]);
            out.writeByte(u[2]);
            out.writeInt(u.length > 3 ? u[3] : 0);
            if (u[2] == 51) {
                out.writeByte(u[4]);
                out.writeByte(u[5]);
            }
        }
        return this;
    }

    byte[] bytes() {
        byte[] body = bytes.toByteArray();
        byte[] data = new byte[body.length + 1];
        data[0] = (byte) records;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    /** Starts the level as Game.startLevel does, in a new game. */
    void start() {
        Game.frameTime = Game.frameDelta = 40;
        Game.score = 0;
        Game.levelType = 0;
        Game.begin(bytes());
    }

    /** Starts shipped level n as the game does. */
    static void startShipped(int n) {
        Game.frameTime = Game.frameDelta = 40;
        Game.startLevel(n);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.step();
        }
    }

    static Unit at(int board, int ax, int ay) {
        return Game.unitAt(board, ax, ay);
    }

    /** Fires kind at the aim and runs frames until no shot flies (at most 200). */
    static void shoot(int kind, int aim) {
        Game.loaded = kind;
        Game.aim = aim;
        Unit.occupiedKinds = 0;
        Game.fire();
        for (int i = 0; i < 200 && (i == 0 || Unit.anyFlying); i++) {
            Game.step();
        }
    }
}
