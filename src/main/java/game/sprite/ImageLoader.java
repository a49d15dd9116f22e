package game.sprite;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
    public void setPalette(int[] palette);

    public void loadFrames(Image[] frames, int std);

    public void loadTiles(Image[] tiles, int std);

    public void loadRange(Image[] frames, int from, int to);

    public void loadIcons(Image[] icons);

    public void drawScene(Image[][] frames, Image[] icons, int[][] frameWidths, int size, int[] intersizes, int[][][] action);

    public void drawSkillPanel(Image[] icons, Image[] mask, int from, int size);

    public void loadBackdrop(Image[] icons);

    public void drawMenuWithSelect(Image[] icons, int size);

    public void drawPausedText(Image[] icons);

    public void drawFailedScreen(Image[] icons);

    public void loadDigits(Image[] icons);

    public void loadSounds(Image[] icons);

    public void drawTextBlock(Image[] message, Image[] menu, String[] text, int icons);
}
