/**
 * Fixed-point format shared by Unit and Effect: positions and transforms are 16.16.
 */
final class Bits {
    static final int shift = 16;
}
