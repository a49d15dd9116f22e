/*
 * Screen and scroll bounds for a fixed 176x200 view. initLayout sets the sizes, their halves and a
 * 48-pixel vertical range, and loadFrame reads horizontal limits from level data.
 */
package game.sprite;

public class ScreenLayout {
    public int leftX, topY, screenWidth, screenHeight, halfWidth, halfHeight, scrollX, tileWidth, tileHeight;
    public int[] offsets;
    public int minX, maxX, panX, panY, minY, maxY, baseMinX, baseMaxX, groundY;

    public void initLayout() {
        scrollX = 0;
        groundY = 112;
        leftX = 0;
        topY = 0;
        screenWidth = 176;
        screenHeight = 200;
        // Halves by shifting right: 176 gives 88, and 200 gives 100.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        minY = 0;
        maxY = minY + 48;
    }

    public void setGroundY(int y) {
        groundY = y;
    }

    public void onChange(int x, int y) {

    }

    /**
     * Reads row frame + 1, so frame zero uses the second row; entry [0][0] is the minimum and
     * [0][1] the maximum.
     */
    public void loadFrame(int category, int set, int frame) {
        baseMinX = Tables.levelData[category][set][frame + 1][0][0];
        baseMaxX = Tables.levelData[category][set][frame + 1][0][1];
    }
}
