/*
 * Declares the screen-drawing operations, one per screen or overlay. Each takes the image arrays
 * to draw from, plus parameters such as a selection, mode, phase or starting y. Only drawScene
 * receives the sprite sheets, a draw list with its count, a view array and a three-level tile
 * array, and setState takes a plain int array.
 */
package game.sprite;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
    public void setState(int[] state);

    public void drawTitle(Image[] images, int phase);

    public void loadTiles(Image[] images, int yStart);

    public void drawMenu(Image[] images, int mode, int selection);

    public void drawLoading(Image[] images);

    public void drawScene(Image[][] sheets, Image[] icons, int[][] drawList, int drawCount, int[] view, int[][][] tiles);

    public void drawSkillPanel(Image[] portraits, Image[] ui, int mode, int selection);

    public void drawChapterSelect(Image[] images);

    public void drawMenuWithSelect(Image[] images, int selection);

    public void drawPausedText(Image[] images);

    public void drawFailedScreen(Image[] images);

    public void drawEnding(Image[] images);

    public void drawFooter(Image[] images);

    public void drawTextBlock(Image[] images, Image[] ui, String[] lines, int yStart);
}
