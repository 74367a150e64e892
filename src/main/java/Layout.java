/**
 * Fixed layout offsets taken from the screen size: 40-pixel right and bottom margins, 80-pixel
 * inner edges, and menu centering.
 */
interface Layout {
    static final int rightMargin = Game.screenWidth - 40;
    static final int bottomMargin = Game.screenHeight - 40;
    static final int innerRight = rightMargin - 40;
    static final int innerBottom = bottomMargin - 40;
    static final int menuTop = Metrics.menuMargin - 20;
    static final int menuCenterX = Game.screenWidth - menuTop >> 1;
}
