/*
 * Runs a 60-tick timer from start, and once it runs out each tick sets kind to 0.
 */
package game.sprite;

public class Countdown extends SpriteBase {
    public void start(int state, int x, int y) {
        this.state = (byte) state;
        this.x = x;
        this.y = y;
        timer = 60;
    }

    public void tick() {
        timer--;
        if (timer <= 0) {
            kind = 0;
        }
    }

}
