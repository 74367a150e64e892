/**
 * Screen metrics that are not taken from the screen size: the top margin of a menu.
 */
final class Metrics {
    static final int menuMargin = 60;
}
