/**
 * Player options. Option 0 is sound: on unless the program is started with -Dsound=off (a machine
 * with no sound device).
 */
final class Settings {
    static boolean[] options = {!"off".equals(System.getProperty("sound"))};

    static boolean isEnabled(int option) {
        return options[option];
    }
}
