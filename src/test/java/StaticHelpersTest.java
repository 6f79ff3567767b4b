/*
 * Exercises each public static image helper of DynamicScaleImage on tiny hand-built images whose
 * pixels can be checked exactly. image() builds an RGB picture from a pixel list, and pixels()
 * reads one back without its alpha byte, so expected values are plain 0xRRGGBB literals. Several
 * tests also check that an input is left untouched or that the very same object comes back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;

import org.junit.jupiter.api.Test;

// The public static image helpers of DynamicScaleImage, one test a purpose.
class StaticHelpersTest {
	static BufferedImage image(int width, int height, int... pixels) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Scan width equals image width, so pixels are taken row by row, top row first.
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
	
	static int[] pixels(BufferedImage image) {
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		int i = -1;
		
		while(++i < pixels.length) {
			// getRGB sets the alpha byte on these opaque pixels; masking it off lets results equal
			// the 0xRRGGBB literals.
			pixels[i] &= 0xffffff;
		}
		
		return pixels;
	}
	
	@Test
	void toBufferedImageDrawsAnyImageIntoAnRgbOne() {
		int[] pixels = {0x102030, 0x405060, 0x708090, 0xa0b0c0, 0xd0e0f0, 0x000000};
		// A MemoryImageSource yields a Toolkit image rather than a BufferedImage, so the helper
		// has to draw it.
		BufferedImage drawn = DynamicScaleImage.toBufferedImage(Toolkit.getDefaultToolkit().createImage(
				new MemoryImageSource(3, 2, image(3, 2, pixels).getRGB(0, 0, 3, 2, null, 0, 3), 0, 3)));
		
		assertEquals(BufferedImage.TYPE_INT_RGB, drawn.getType());
		assertArrayEquals(pixels, pixels(drawn));
		// A BufferedImage passed in comes back as itself, not redrawn.
		assertSame(drawn, DynamicScaleImage.toBufferedImage(drawn));
	}
	
	@Test
	void imageArraysReadWriteAndCopyPixels() {
		BufferedImage image = image(2, 2, 0x102030, 0x405060, 0x708090, 0xa0b0c0);
		int[][][] array = DynamicScaleImage.getImageArray(image.getRaster());
		int[][][] copy = DynamicScaleImage.copyImageArray(array);
		
		// Indexed [row][column][channel]: row 1, column 0 is the third pixel, 0x708090.
		assertArrayEquals(new int[] {0x70, 0x80, 0x90}, array[1][0]);
		array[1][0][0] = 0xff;
		// The copy is deep, so changing the source array leaves it at 0x70.
		assertEquals(0x70, copy[1][0][0]);
		assertArrayEquals(new int[] {0x102030, 0x405060, 0x708090, 0xa0b0c0}, pixels(DynamicScaleImage.putImageArray(copy)));
		DynamicScaleImage.putImageArray(image.getRaster(), array);
		assertArrayEquals(new int[] {0x102030, 0x405060, 0xff8090, 0xa0b0c0}, pixels(image));
	}
	
	@Test
	void copyImageAndSubImagesTakeAndPutBackParts() {
		BufferedImage image = image(3, 2, 1, 2, 3, 4, 5, 6);
		BufferedImage copy = DynamicScaleImage.copyImage(image);
		BufferedImage part = DynamicScaleImage.createSubImage(image, 0, 1, 2, 1);
		
		assertArrayEquals(new int[] {4, 5}, pixels(part));
		// The part lands at x 1, y 0 of copy, whose top row becomes 1, 4, 5; copy itself is
		// returned.
		assertSame(copy, DynamicScaleImage.restoreSubImage(copy, part, 1, 0));
		assertArrayEquals(new int[] {1, 4, 5, 4, 5, 6}, pixels(copy));
		// The original is untouched, so copyImage shares no pixels with it.
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, pixels(image));
	}
	
	@Test
	void greyAndContrastStretch() {
		// The grey is the channel mean: (0x10 + 0x20 + 0x30) / 3 = 0x20.
		assertArrayEquals(new int[] {0x202020}, pixels(DynamicScaleImage.imageToGray(image(1, 1, 0x102030))));
		// each channel stretched on its own, or their mean
		assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff},
				pixels(DynamicScaleImage.getHistogramMaximizedColorImage(image(3, 1, 0x100000, 0x001000, 0x0000ff))));
		assertArrayEquals(new int[] {0x000000, 0x000000, 0xffffff},
				pixels(DynamicScaleImage.getHistogramMaximizedGrayImage(image(3, 1, 0x100000, 0x001000, 0x0000ff))));
		assertArrayEquals(new int[] {4, 5, 6}, DynamicScaleImage.maxRGB(new int[] {1, 5, 3}, new int[] {4, 2, 6}));
		assertArrayEquals(new int[] {1, 2, 3}, DynamicScaleImage.minRGB(new int[] {1, 5, 3}, new int[] {4, 2, 6}));
	}
	
	@Test
	void seamMapIsShownAsGreyUpToWhite() {
		// seam numbers 0, 100 and 510 (0x0001fe spans two channels)
		BufferedImage shown = DynamicScaleImage.getNormalizedArrayImage(image(3, 1, 0, 100, 510));
		
		// Scaled against the largest value: 100 * 255 / 510 = 50, which is 0x32.
		assertArrayEquals(new int[] {0x000000, 0x323232, 0xffffff}, pixels(shown));
		// the largest mean of a pixel's channels
		assertEquals(0x40, DynamicScaleImage.getMaximumValueFromArrayImage(image(2, 1, 0x102030, 0x304050).getRaster()));
	}
	
	@Test
	void rescaleShrinksByAveragingAndEnlargesByRepeating() {
		BufferedImage image = image(2, 2, 0x000000, 0x204060, 0x406080, 0x6080a0);
		BufferedImage enlarged = DynamicScaleImage.rescaleImage(image, 4, 4);
		int i = -1;
		
		// Each channel is the mean of four, e.g. red (0 + 0x20 + 0x40 + 0x60) / 4 = 0x30.
		assertArrayEquals(new int[] {0x304860}, pixels(DynamicScaleImage.rescaleImage(image, 1, 1)));
		while(++i < 16) {
			// Enlarged pixel (x, y) must equal source pixel (x / 2, y / 2), so each source pixel
			// fills a 2x2 block.
			assertEquals(image.getRGB(i % 4 / 2, i / 8), enlarged.getRGB(i % 4, i / 4));
		}
	}
}
