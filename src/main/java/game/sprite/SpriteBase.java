/*
 * Plain sprite record: byte state, kind, input and facing codes, integer position, bounds, health
 * and timer, and active and visible flags.
 */
package game.sprite;

public class SpriteBase {

    /**
     * Action codes step by ten, and IDLE sits apart at 100.
     */
    public static final byte LEFT = 10;
    public static final byte RIGHT = 20;
    public static final byte UP = 30;
    public static final byte DOWN = 40;
    public static final byte FIRE = 50;
    public static final byte JUMP = 60;
    public static final byte IDLE = 100;

    byte state, kind, input, facing;
    int left, right, x, offsetY, y, health, spare;
    int top, bottom, timer, boxTop, boxBottom;
    boolean active, visible;
}
