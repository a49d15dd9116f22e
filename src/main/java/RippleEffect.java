/*
 * Draws an animated fire strip. setup builds a random heat field and a palette of 2×height colors.
 * Each render call copies two rows from a random source row into two hidden rows under the visible
 * area. It then sets every visible cell to the average of three cells in the row below and one
 * cell two rows below, minus one. Finally it draws the cells through the palette and hides the dim
 * ones.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RippleEffect {
    int threshold = 80;
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    static Random random = new Random();
    Thread thread;

    int wave = 0;
    int[] sourceBuffer;
    int[] buffer;

    int[] pixels;
    int[] palette;
    int paletteSize = 0;
    final int seedRows;

    public RippleEffect() {
        seedRows = 2;
    }

    void setup(int nX, int nY, int nWidth, int nHeight) {
        x = nX;
        y = nY;
        width = nWidth;
        height = nHeight;

        paletteSize = height*2;
        int quarter, half;
        palette = new int[paletteSize];

        // Both buffers carry two rows past height for the seed rows, and the interior seeds fall
        // in 0..paletteSize-1, which is always a valid palette index.
        sourceBuffer = new int[width * (height + 2)];
        buffer = new int[width * (height + 2)];
        for (int i = 0; i < sourceBuffer.length; i++) {
            if (Math.abs((i % width) - width / 2) >= width / 2 - 3) {
                // columns near the edges are mostly cleared
                if (Math.abs(random.nextInt() % 6) < 5) {
                    sourceBuffer[i] = 0;
                }
            } else {
                sourceBuffer[i] = Math.abs(random.nextInt() % paletteSize);
            }
        }
        // gradient from black to red to yellow to white
        quarter = paletteSize >> 2;
        fillPaletteRange(0, quarter, 0, 255, 0, 0, 0, 0);
        half = paletteSize >> 1;
        fillPaletteRange(quarter, half, 255, 255, 0, 255, 0, 0);
        fillPaletteRange(half, paletteSize, 255, 255, 255, 255, 0, 255);

        pixels = new int[width * height];
    }

    void reset() {
		
    }

    void render(Graphics g) {
        wave = Math.abs(random.nextInt()%height);
        int i, c, n, m;
        for (i = 0, n = width * height, m = width * wave; i < width; i++) {
            for (c = 0; c < 2; c++) {
                buffer[(width * height) + (width * c) + i] = sourceBuffer[m + (width * c) + i];
            }
        }
        int twoRows = width*2;
        // Because i ascends, the rows below i still hold last frame's values when they are read.
        // For example, 40, 42, 38 and 44 sum to 164, >>2 gives 41, and the decay gives 40. At
        // column 0, i-1 reads the previous row's last column.
        for (i = 0; i < n; i++) {
            c = (buffer[i + twoRows] + buffer[(i - 1) + twoRows - width] +
                    buffer[i + twoRows - width] + buffer[(i + 1) + twoRows - width]) >> 2;
			int decay = 1;
            buffer[i] = (c) >= decay ? (c) - decay : 0;
            pixels[i] = palette[buffer[i]];
			// threshold<<24>>>8 equals threshold<<16, so with 80 any red channel below 0x50
			// becomes 0, which drawRGB shows as transparent when processAlpha is on.
			if((pixels[i] & 0x00ff0000) < ((threshold << 24) >>> (8)))
			{
				pixels[i] = 0;
			}
            
        }
        // Offset 16 and width-32 skip 16 columns on each side, and the strip's bottom edge sits at
        // y.
        g.drawRGB(pixels, 16, width, x, y - height, width - 32, height, true);


    }
	
    void fillPaletteRange(int start, int end, int r1, int r2,
                          int g1, int g2, int b1, int b2) {
        int n = end - start;
        int r = r2 - r1;
        int g = g2 - g1;
        int b = b2 - b1;
        for (int i = 0; i < n; i++) {
            // Channels step from c1 toward c2 by i/n and stop short of c2: with n=20 and red going
            // 0 to 255, the last entry is 242.
            palette[start + i] = (255 << 24) | ((r1 + (r * i / n)) << 16) | ((g1 + (g * i / n)) << 8) |
                    (b1 + (b * i / n));
        }
    }
}
