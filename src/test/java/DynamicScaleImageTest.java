import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

// Drives the applet as its host would: parameters and code base through a stub, init(), setSize, paint.
@SuppressWarnings("removal")
class DynamicScaleImageTest {
	// the grey of stripes 0 to 3; what the applet leaves unpainted stays CANVAS ('-')
	static final int[] GREYS = {225, 160, 95, 30};
	/**
	 * Red is within 20 of no grey stripe on any channel, so a pixel the applet leaves alone never
	 * passes for a stripe.
	 */
	static final Color CANVAS = Color.red;
	
	@TempDir
	Path folder;
	
	// a 16x8 picture of four grey stripes, 4 pixels each, and its map of four straight seams:
	// 1 and 2 at columns 0 and 1, 3 at column 5, 4 at column 9; mode=height turns both on their side
	DynamicScaleImage startStripes(String mode, String parameters) throws Exception {
		boolean height = mode.equals("height");
		// Seam numbers go into the map as plain RGB values, so seam n is blue n; 0 marks a column
		// on no seam.
		int[] seams = {1, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0};
		BufferedImage picture = new BufferedImage(height ? 8 : 16, height ? 16 : 8, BufferedImage.TYPE_INT_RGB);
		BufferedImage map = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
		int a = -1, b;
		
		while(++a < 16) {
			b = -1;
			while(++b < 8) {
				picture.setRGB(height ? b : a, height ? a : b, new Color(GREYS[a / 4], GREYS[a / 4], GREYS[a / 4]).getRGB());
				map.setRGB(height ? b : a, height ? a : b, seams[a]);
			}
		}
		
		// JPEG is lossy, hence the tolerance in near; the map is PNG so the seam numbers come back
		// exact.
		ImageIO.write(picture, "jpg", folder.resolve("stripes.jpg").toFile());
		ImageIO.write(map, "png", folder.resolve("stripes.png").toFile());
		
		return start(folder, "imagename=stripes mode=" + mode + " resize_limit=4 resize_scale=1 " + parameters);
	}
	
	// parameters as "name=value name=value"
	static DynamicScaleImage start(Path codeBase, String parameters) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		URL url = codeBase.toUri().toURL();
		
		for(String parameter : parameters.split(" ")) {
			// The limit 2 keeps any '=' inside the value; a token without '=', as a double space
			// makes, throws ArrayIndexOutOfBoundsException.
			values.put(parameter.split("=", 2)[0], parameter.split("=", 2)[1]);
		}
		
		// One proxy is both stub and context, so getAppletContext returns it; a call returning a
		// primitive, such as isActive, would throw NullPointerException on the null default.
		Object host = Proxy.newProxyInstance(DynamicScaleImageTest.class.getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, arguments) -> {
			switch(method.getName()) {
				case "getParameter": return values.get(arguments[0]);
				case "getCodeBase": return url;
				case "getAppletContext": return proxy;
				case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) arguments[0]);
				default: return null;
			}
		});
		
		DynamicScaleImage applet = new DynamicScaleImage();
		applet.setStub((AppletStub) host);
		// setStub must come first, since the applet's getParameter and getCodeBase go through the
		// stub.
		applet.init();
		return applet;
	}
	
	static BufferedImage paint(DynamicScaleImage applet, int width, int height) {
		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = canvas.getGraphics();
		// Filling with CANVAS first makes every pixel the applet skips read as '-'.
		g.setColor(CANVAS);
		g.fillRect(0, 0, width, height);
		applet.setSize(width, height);
		applet.paint(g);
		return canvas;
	}
	
	// what the applet shows, a line for each row (for each column in height mode):
	// a stripe's number, '-' for the canvas, '?' for any other colour
	static String look(DynamicScaleImage applet, String mode, int along, int across) {
		boolean height = mode.equals("height");
		BufferedImage canvas = height ? paint(applet, across, along) : paint(applet, along, across);
		StringBuilder text = new StringBuilder();
		int a, b = -1;
		
		while(++b < across) {
			a = -1;
			while(++a < along) {
				Color pixel = new Color(height ? canvas.getRGB(b, a) : canvas.getRGB(a, b));
				char shown = '?';
				
				// The greys are 65 apart, so at most one is within 20 and the last match is the
				// only one.
				for(int stripe = 0; stripe < GREYS.length; stripe++) {
					if(near(pixel, new Color(GREYS[stripe], GREYS[stripe], GREYS[stripe]))) {
						shown = (char) ('0' + stripe);
					}
				}
				
				text.append(near(pixel, CANVAS) ? '-' : shown);
			}
			text.append('\n');
		}
		
		return text.toString();
	}
	
	static boolean near(Color one, Color other) {
		return Math.abs(one.getRed() - other.getRed()) < 20 && Math.abs(one.getGreen() - other.getGreen()) < 20
				&& Math.abs(one.getBlue() - other.getBlue()) < 20;
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"width", "height"})
	void narrowerRemovesSeamsOneToKAndCropsPastTheLimit(String mode) throws Exception {
		DynamicScaleImage applet = startStripes(mode, "resize_align=center");
		
		// 3 less: seams 1 to 3 go, at a lower and a taller applet than the picture
		assertEquals("0011122223333\n".repeat(6), look(applet, mode, 13, 6));
		assertEquals("0011122223333\n".repeat(8) + "-------------\n".repeat(2), look(applet, mode, 13, 10));
		// 6 less, past resize_limit 4: all 4 seams go and the 12 left are cropped about the centre
		assertEquals("0111222333\n".repeat(8), look(applet, mode, 10, 8));
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"width", "height"})
	void widerInsertsSeamsAndRepeatsThemPastTheLimit(String mode) throws Exception {
		DynamicScaleImage applet = startStripes(mode, "resize_align=center");
		
		// 2 more: seams 1 and 2 doubled
		assertEquals("000000111122223333\n".repeat(8), look(applet, mode, 18, 8));
		// 6 more, past resize_limit 4: every seam once more, then seams 1 and 2 again
		assertEquals("0000000011111222223333\n".repeat(8), look(applet, mode, 22, 8));
		// resize_limit 0 repeats nothing: 4 more inserts each seam once, and painting ends
		DynamicScaleImage unlimited = startStripes(mode, "resize_align=center resize_limit=0");
		// Runs in another thread, so a paint that never ends fails after 10 seconds instead of
		// hanging the run.
		assertEquals("00000011111222223333\n".repeat(8),
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> look(unlimited, mode, 20, 8)));
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"width", "height"})
	void equalSizeShowsThePictureAsItIs(String mode) throws Exception {
		assertEquals("0000111122223333\n".repeat(8), look(startStripes(mode, "resize_align=center"), mode, 16, 8));
	}
	
	@Test
	void alignKeepsAnEdgeOrCentresAndBackfillIsTheBackground() throws Exception {
		DynamicScaleImage left = startStripes("width", "resize_align=keepleftedge backfill=#336699");
		DynamicScaleImage right = startStripes("width", "resize_align=keeprightedge backfill=green");
		DynamicScaleImage none = startStripes("width", "backfill=green");
		
		// all 4 seams removed leave 12 columns for a 10 wide applet, 8 rows for a 10 high one
		assertEquals("0011122233\n".repeat(8) + "----------\n".repeat(2), look(left, "width", 10, 10));
		// Keeping the right edge also puts the 8 picture rows at the bottom, the spare 2 on top.
		assertEquals("----------\n".repeat(2) + "1112223333\n".repeat(8), look(right, "width", 10, 10));
		assertEquals("0111222333\n".repeat(8) + "----------\n".repeat(2), look(none, "width", 10, 10));
		assertEquals(new Color(0x336699), left.getBackground());
		// A backfill of green gives 0x008000, not Color.green (0x00ff00).
		assertEquals(new Color(0x008000), right.getBackground());
	}
	
	// the sample pairs as the README starts them: made smaller by resize_limit, every line loses that many seams
	@ParameterizedTest
	@CsvSource({"shapes-width, width, 80, 160, 160", "shapes-height, height, 60, 240, 100"})
	void samplesNarrowByTheirWholeSeamMap(String name, String mode, int limit, int width, int height) throws Exception {
		// Path.of resolves against the working directory, so the test must run from the folder
		// holding sample.
		DynamicScaleImage applet = start(Path.of("sample"), "imagename=" + name + " mode=" + mode
				+ " resize_limit=" + limit + " resize_scale=1 resize_align=center backfill=white");
		BufferedImage shown = paint(applet, width, height);
		
		for(int pixel : shown.getRGB(0, 0, width, height, null, 0, width)) {
			// Masking drops alpha, so pure black counts as unpainted too; no sample pixel may be
			// black or CANVAS red.
			assertEquals(false, (pixel & 0xffffff) == 0 || pixel == CANVAS.getRGB(), "a pixel left unpainted");
		}
	}
}
