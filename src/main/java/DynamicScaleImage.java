/*
 * Shows a JPEG resized to the applet's width or height by merging or widening seams. The seams
 * come from a PNG of the same name, whose packed RGB value per pixel acts as an energy: zero means
 * the pixel is never touched, and a value from 1 up to the current target marks it for merging or
 * widening. init reads the parameters and loads both images. update, also called from paint,
 * rebuilds imageOutput through retarget whenever the applet size differs from oldX/oldY, then
 * draws it at the offset chosen by resize_align. The static helpers convert, copy, crop,
 * normalize, stretch and rescale images pixel by pixel through WritableRaster, several of them
 * changing their argument in place.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.text.html.StyleSheet;

public class DynamicScaleImage extends JApplet {
	/**
	 * Values of mode: MODE_X fits the width through retargetX and MODE_Y fits the height through
	 * retargetY; init picks MODE_Y only when the mode parameter is exactly "height".
	 */
	public static final int MODE_X = 0;
	public static final int MODE_Y = 1;
	
	private String name = null;
	
	/**
	 * Source JPEG as loaded; the retarget passes only read it, except retargetReduceX with a zero
	 * target, which hands this same object over as imageOutput.
	 */
	private BufferedImage imageSource = null;
	/**
	 * Image drawn by update; while it is null, update prints error instead.
	 */
	private BufferedImage imageOutput = null;
	/**
	 * Energy map read at the same coordinates as the source, so it must be at least as large as
	 * imageSource along the direction being walked.
	 */
	private BufferedImage imagePlot = null;
	private Graphics backGraphics = null;
	/**
	 * Message of the exception caught in init; String.valueOf prints "null" if none was recorded.
	 */
	private String error = null;
	
	private Color backfill = Color.white;
		
	private int mode = MODE_X;
	private int original = 0;
	/**
	 * Caps how many energy levels one reduction removes, and is the step used to split a large
	 * increase into repeats; with 0, reductions change nothing and increases use no repeats.
	 */
	private int resize_limit = 0;
	/**
	 * Multiplies the rows removed by retargetReduceY only, e.g. target 10 with scale 2 gives an
	 * output 20 rows shorter.
	 */
	private int resize_scale = 1;
	/**
	 * -1 pins the image to the top-left, 1 to the right and bottom edges, and 0 shifts it by half
	 * of any overflow; see update.
	 */
	private int resize_align = 0;
	
	/**
	 * Applet size the current imageOutput was built for; init resets it to 0, so the first paint
	 * of a sized applet always runs retarget.
	 */
	private int oldX = 0;
	private int oldY = 0;
	
	/**
	 * parseInt failures, a bad URL and images that failed to load all end in the catch, which
	 * leaves imageSource null so that update never retargets and prints error instead.
	 */
	public void init() {		
		try {
			name = this.getParameter("imagename");
			resize_limit = Integer.parseInt(this.getParameter("resize_limit"));
			resize_scale = Integer.parseInt(this.getParameter("resize_scale"));
			
			// resize_align stays 0 when the parameter is absent, and any value other than the two
			// keywords also gives 0.
			if(getParameter("resize_align") != null) {
				if(getParameter("resize_align").equals("keepleftedge")) {
					resize_align = -1;	
				} else if(getParameter("resize_align").equals("keeprightedge")) {
					resize_align = 1;
				} else {
					resize_align = 0;
				}
			}
			
			// getImage returns at once; toBufferedImage waits for the pixels through ImageIcon
			// before copying them.
			imageSource = toBufferedImage(getImage(new URL(getCodeBase(), name +
					".jpg")));
			
			StyleSheet sheet = new StyleSheet();
			// Parses the backfill parameter as an HTML/CSS colour name or hex value.
			backfill = sheet.stringToColor(this.getParameter("backfill"));
			setBackground(backfill);
			
			if(this.getParameter("mode").equals("height")) {
				mode = MODE_Y;
				original = getHeight();
			} else {
				mode = MODE_X;
				original = getWidth();
			}
					
			// If this PNG fails to load, the catch also clears the imageSource already loaded
			// above.
			imagePlot = toBufferedImage(getImage(new URL(getCodeBase(), name +
					".png")));
			
			oldX = 0;
			oldY = 0;
						
		} catch(IOException | IllegalArgumentException e) { // a missing image has the size -1
			imageSource = null;
			error = e.getMessage();
		}
	}

	/**
	 * Retargeting runs here during painting and only after a size change; paint delegates to this
	 * method.
	 */
	public void update(Graphics g) {
		int x = 0;
		int y = 0;
		
		if(imageOutput != null) {
			if(resize_align == -1) {
				x = 0;
				y = 0;
			} else if(resize_align == 1) {
				x = getWidth() - imageOutput.getWidth();
				y = getHeight() - imageOutput.getHeight();
			} else {						
				// Math.min keeps the offset at 0 when the image fits and splits only an overflow:
				// applet width 300 and image 400 give x = -100 / 2 = -50, while applet 500 and
				// image 400 give x = 0.
				x = Math.min(0, getWidth() - imageOutput.getWidth()) / 2;
				y = Math.min(0, getHeight() - imageOutput.getHeight()) / 2;
			}
			
			// Drawn before retargeting, so the image built for the previous size shows first; it
			// is drawn again below after any rebuild.
			g.drawImage(imageOutput, x, y, this);
		}
		
		// Only rebuilt when the size differs from the recorded one, so repeated paints at one size
		// reuse imageOutput.
		if(imageSource != null) {
			if((oldX != getWidth()) | (oldY != getHeight())) {
				retarget();
				
				oldX = getWidth();
				oldY = getHeight();
			}
		}
		
		if(imageOutput == null) { // init failed: say why
			g.drawString(String.valueOf(error), 0, 20);
			return;
		}
			
		if(resize_align == -1) {
			x = 0;
			y = 0;
		} else if(resize_align == 1) {
			x = getWidth() - imageOutput.getWidth();
			y = getHeight() - imageOutput.getHeight();
		} else {						
			x = Math.min(0, getWidth() - imageOutput.getWidth()) / 2;
			y = Math.min(0, getHeight() - imageOutput.getHeight()) / 2;
		}

		g.drawImage(imageOutput, x, y, this);
	}
	
	public void paint(Graphics g) {
		update(g);
	}
	
	private void retarget() {
		if(mode == MODE_X) {
			retargetX();
		} else {	
			retargetY();
		}
	}
	
	/**
	 * A reduction is capped at resize_limit, while an increase covers the whole difference: source
	 * 400, applet 350 and limit 30 give retargetReduceX(30) and a 370-wide image.
	 */
	private void retargetX() {
		if(getWidth() == imageSource.getWidth()) {
			// same size, no resize
			imageOutput = copyImage(imageSource);
		} else if(getWidth() < imageSource.getWidth()) {
			// lower
			retargetReduceX(Math.min(resize_limit, (imageSource.getWidth() - getWidth())));	
		} else {
			// higher
			retargetIncreaseX((getWidth() - imageSource.getWidth()));
		}
	}
	
	/**
	 * Same choice along the height; the capped reduction is further multiplied by resize_scale
	 * inside retargetReduceY.
	 */
	private void retargetY() {
		if(getHeight() == imageSource.getHeight()) {
			// same size, no resize
			imageOutput = copyImage(imageSource);
		} else if(getHeight() < imageSource.getHeight()) {
			// lower
			retargetReduceY(Math.min(resize_limit, (imageSource.getHeight() - getHeight())));	
		} else {
			// higher
			retargetIncreaseY((getHeight() - imageSource.getHeight()));
		}
	}
	
	/**
	 * Shrinks each column independently. A pixel whose map energy is in 1..target is folded into
	 * the running blend and raises dimension, so every later pixel moves up one more row. Each
	 * pixel is written at r - dimension. Kept pixels landing past the output height are skipped,
	 * and if a column folds more pixels than target*resize_scale, its bottom rows stay black.
	 */
	private void retargetReduceY(int target) {
		int r = 0, c = 0;
		int[] buffer = new int[3];
		int[] sum = {0,0,0};
		int records = 0;
		
		imageOutput = new BufferedImage(imageSource.getWidth(), 
				imageSource.getHeight() - (target * resize_scale), 
				BufferedImage.TYPE_INT_RGB);
		
		WritableRaster src = imageSource.getRaster();
		WritableRaster map = imagePlot.getRaster();
		WritableRaster dst = imageOutput.getRaster();

		for(c = 0; c < imageSource.getWidth(); c++) {
			// sum starts as the column's top pixel, standing in for the last written pixel before
			// any write.
			src.getPixel(c, 0, sum);
			
				records = 0;
				int dimension = 0;
				r = -1;
				
				while(++r < imageSource.getHeight()) {
						map.getPixel(c, r, buffer);							
						int energy = (buffer[0] << 16) + (buffer[1] << 8) + 
							buffer[2];					
						
						// pixels on a seam within the target energy are merged into the next kept pixel
						if(energy  <= target && energy != 0) {
							src.getPixel(c, r, buffer);
							sum[0] += buffer[0];
							sum[1] += buffer[1];
							sum[2] += buffer[2];
							dimension++;
							records++;
						}
						
						src.getPixel(c, r, buffer);
						
						// The blend averages the last written pixel, the folded pixels and the
						// current pixel, which counts twice when it is itself folded: with A kept
						// and then B folded, sum is A+B, the divisor is 1+2, and (A+2B)/3 is
						// written one row up, replacing A.
						if(records > 0) {
							buffer[0] = (sum[0] + buffer[0]) / (records + 2);
							buffer[1] = (sum[1] + buffer[1]) / (records + 2);
							buffer[2] = (sum[2] + buffer[2]) / (records + 2);
						}
						
						// records and sum reset only when a pixel is actually written, so a
						// skipped write carries the blend forward.
						if(r - dimension >= 0) {
							if(r - dimension < imageOutput.getHeight()) {
								records = 0;
								dst.setPixel(c, r - dimension, buffer);
							
								sum[0] = buffer[0];
								sum[1] = buffer[1];
								sum[2] = buffer[2];
							}
						}	
				}				
		}
	}
	
	/**
	 * Grows each column by realTarget rows. Every pixel with nonzero energy gets repeats extra
	 * slots, and those with energy up to the leftover target get one more. The gaps opened behind
	 * them are filled with colours ramping from the previous pixel to the current one. j counts
	 * rows inserted so far, so source row i lands at i + j, and highindex is the last output row
	 * written.
	 */
	private void retargetIncreaseY(int target) {
		int c = 0, t = 1;		
		int i, j;
		
		int[] pixel = new int[3];
		int[] previous = new int[3];
		int[] row = new int[3];
		float[] average = new float[3]; 
		
		int highindex = 0;
		
		int realTarget = target;
		int repeats = 0;
		
		// Splits a large increase into whole resize_limit steps: target 70 with limit 30 leaves
		// target 10 and repeats 2, so a column holding 30 map pixels with energies 1..30 gains
		// 2*30 + 10 = 70 rows, matching realTarget.
		while(resize_limit > 0 && target > resize_limit) {
			target -= resize_limit;
			repeats++;
		}
				
		imageOutput = new BufferedImage(imageSource.getWidth(), 
				imageSource.getHeight() + realTarget, BufferedImage.TYPE_INT_RGB);
		
		WritableRaster src = imageSource.getRaster();
		WritableRaster map = imagePlot.getRaster();
		WritableRaster dst = imageOutput.getRaster();		
		
		for(c = 0; c < imageSource.getWidth(); c++) {		
			i = 0; // original index
			j = 0; // insert index
			highindex = 0;
			
			src.getPixel(c, i, previous);
			
			while(i < imageSource.getHeight()) {			
				// current matiks energy
				int energy = 0;
				map.getPixel(c, i, pixel);
				energy = (pixel[0] << 16) + (pixel[1] << 8) + 
					pixel[2];
							
				src.getPixel(c, i, pixel);
											
				if(repeats > 0) {
					if(energy != 0) {					
						if(i + j < imageOutput.getHeight()) {
							dst.setPixel(c, (i + j), pixel);		
							highindex = i + j;
						}
						
						j += repeats;
					}
				}
					
				// Energy 0 never counts here, so only map pixels with energy 1..target widen by
				// this extra row.
				if(energy <= target) { // separator
					if(energy != 0) {
						if(i + j < imageOutput.getHeight()) 
							dst.setPixel(c, (i + j), pixel);
						
						j++;
						
						// Fills rows highindex..i+j-1 with previous + t*(pixel -
						// previous)/(i+j-highindex), starting at t = 1 and overwriting the row at
						// highindex. With A at row 4, B at source row 5, repeats 1 and B within
						// target, rows 5, 6 and 7 end as the truncated midpoint of A and B, then
						// B, then B. The divisor is at least 2 whenever this runs.
						if(highindex < (i + j - 1)) {
							// copy range
							average[0] = pixel[0] - previous[0];
							average[1] = pixel[1] - previous[1];
							average[2] = pixel[2] - previous[2];
							
							average[0] /= i + j - highindex;
							average[1] /= i + j - highindex;
							average[2] /= i + j - highindex;										
							
							t = 1;
							
							while(highindex < i + j) {
								row[0] = (int) (average[0] * t) + previous[0];
								row[1] = (int) (average[1] * t) + previous[1];
								row[2] = (int) (average[2] * t) + previous[2];
								
								if(highindex < imageOutput.getHeight())
									dst.setPixel(c, highindex, row);											
								
								t++;
								highindex++;
							}
						}
							
						if(i + j < imageOutput.getHeight()) {
							dst.setPixel(c, (i + j), pixel);
							highindex = i + j;
						}
						
						// With previous now equal to pixel and highindex at i + j, the general
						// ramp below normally finds no gap.
						previous[0] = pixel[0];
						previous[1] = pixel[1];
						previous[2] = pixel[2];
					}
				}
					
				// Covers gaps opened by repeats alone, ramping the same way from previous.
				if(highindex < (i + j - 1)) {
					// copy range
					average[0] = pixel[0] - previous[0];
					average[1] = pixel[1] - previous[1];
					average[2] = pixel[2] - previous[2];
					
					average[0] /= i + j - highindex;
					average[1] /= i + j - highindex;
					average[2] /= i + j - highindex;										
					
					t = 1;
					
					while(highindex < i + j) {
						row[0] = (int) (average[0] * t) + previous[0];
						row[1] = (int) (average[1] * t) + previous[1];
						row[2] = (int) (average[2] * t) + previous[2];
						
						if(highindex < imageOutput.getHeight())
							dst.setPixel(c, highindex, row);											
						
						t++;
						highindex++;
					}
				}
					
				if(i + j < imageOutput.getHeight()) {
					dst.setPixel(c, (i + j), pixel);
					highindex = i + j;
				}
				
				previous[0] = pixel[0];
				previous[1] = pixel[1];
				previous[2] = pixel[2];			
				
				i++;
			}
			
			// i steps back to the last source row. Because previous equals pixel here, average is
			// 0, and this fill pads any trailing gap through i + j inclusive with the last pixel's
			// colour.
			i--;
						
			if(highindex < (i + j - 1)) {
				// copy range
				average[0] = pixel[0] - previous[0];
				average[1] = pixel[1] - previous[1];
				average[2] = pixel[2] - previous[2];
				
				average[0] /= i + j - highindex;
				average[1] /= i + j - highindex;
				average[2] /= i + j - highindex;										
				
				t = 1;
				
				while(highindex <= i + j) {
					row[0] = (int) (average[0] * t) + previous[0];
					row[1] = (int) (average[1] * t) + previous[1];
					row[2] = (int) (average[2] * t) + previous[2];
					
					if(highindex < imageOutput.getHeight())
						dst.setPixel(c, highindex, row);											
					
					t++;
					highindex++;
				}
			}
		}		
	}
		
	/**
	 * Horizontal counterpart of retargetReduceY, run row by row and without resize_scale, so the
	 * output is exactly target columns narrower.
	 */
	private void retargetReduceX(int target) {
		// imageOutput and imageSource are then the same object, not a copy.
		if(target == 0) {
			imageOutput = imageSource;
			return;
		}
		
		int r = 0;
		int c = 0;
		int[] buffer = new int[3];
		int[] sum = {0,0,0};
		
		int dimension = 0;	
		
		imageOutput = new BufferedImage(imageSource.getWidth() - target, 
				imageSource.getHeight(), BufferedImage.TYPE_INT_RGB);
		
		WritableRaster src = imageSource.getRaster();
		WritableRaster map = imagePlot.getRaster();
		WritableRaster dst = imageOutput.getRaster();
		
		int records = 0;
		
		for(r = 0; r < imageSource.getHeight(); r++) {			
			src.getPixel(0, r, sum);	
			
				records = 0;
				dimension = 0;
				c = -1;
				
				while(++c < imageSource.getWidth()) {
						map.getPixel(c, r, buffer);							
						int energy = (buffer[0] << 16) + (buffer[1] << 8) + 
							buffer[2];
						
						// pixels on a seam within the target energy are merged into the next kept pixel
						if(energy  <= target && energy != 0) {
							src.getPixel(c, r, buffer);
							sum[0] += buffer[0];
							sum[1] += buffer[1];
							sum[2] += buffer[2];
							dimension++;
							records++;
						}
						
						src.getPixel(c, r, buffer);
						
						if(records > 0) {
							// E.g. A=(90,0,0) kept at c=3, then B=(30,60,0) folded at c=4: sum is
							// (120,60,0), the divisor is 3, and (50,40,0) is written at c - 1 = 3.
							buffer[0] = (sum[0] + buffer[0]) / (records + 2);
							buffer[1] = (sum[1] + buffer[1]) / (records + 2);
							buffer[2] = (sum[2] + buffer[2]) / (records + 2);
						}
						
						// If a row folds fewer pixels than target, kept pixels past the output
						// width are skipped; if it folds more, its rightmost columns stay black.
						if(c - dimension >= 0) {
							if(c - dimension < imageOutput.getWidth()) {
								records = 0;
								dst.setPixel(c - dimension, r, buffer);
							
								sum[0] = buffer[0];
								sum[1] = buffer[1];
								sum[2] = buffer[2];
							}
						}
				}
			}		
	}
		
	/**
	 * Horizontal counterpart of retargetIncreaseY with the same i, j and highindex bookkeeping,
	 * run once per row; the output is realTarget columns wider.
	 */
	private void retargetIncreaseX(int target) {
		int r = 0;
		
		int[] pixel = new int[3];
		int[] previous = new int[3];
		int[] row = new int[3];
		float[] average = new float[3];
		
		int highindex = 0;
		
		int realTarget = target;
		int repeats = 0;
		
		// With resize_limit 0 this loop is skipped, repeats stays 0, and each pixel with energy
		// 1..target widens by one column.
		while(resize_limit > 0 && target > resize_limit) {
			target -= resize_limit;
			repeats++;
		}
		
		imageOutput = new BufferedImage(imageSource.getWidth() + realTarget, 
				imageSource.getHeight(), BufferedImage.TYPE_INT_RGB);
		
		WritableRaster src = imageSource.getRaster();
		WritableRaster map = imagePlot.getRaster();
		WritableRaster dst = imageOutput.getRaster();
				
		for(r = 0; r < imageSource.getHeight(); r++) {
			int i = 0; // original index
			int j = 0;// insert index
			
			highindex = 0;
			
			src.getPixel(0, r, previous);
			
			while(i < imageSource.getWidth()) {			
				// current matiks energy
				int energy = 0;
				map.getPixel(i, r, pixel);
				energy = (pixel[0] << 16) + (pixel[1] << 8) + 
					pixel[2];
							
				src.getPixel(i, r, pixel);
											
				if(repeats > 0) {
					if(energy != 0) {					
						if(i + j < imageOutput.getWidth()) {
							dst.setPixel(i + j, r, pixel);		
							highindex = i + j;
						}
						
						j += repeats;
					}
				}
					
				if(energy <= target) { // separator
					if(energy != 0) {
						if(i + j < imageOutput.getWidth()) 
							dst.setPixel(i + j, r, pixel);
						
						j++;
						
						// E.g. previous red 100, pixel red 40 and a gap of 3 columns give average
						// -20, so t = 1, 2, 3 write red 80, 60 and 40 before the pixel itself.
						if(highindex < (i + j - 1)) {
							// copy range
							average[0] = pixel[0] - previous[0];
							average[1] = pixel[1] - previous[1];
							average[2] = pixel[2] - previous[2];
							
							average[0] /= i + j - highindex;
							average[1] /= i + j - highindex;
							average[2] /= i + j - highindex;										
							
							int t = 1;
							
							while(highindex < i + j) {
								row[0] = (int) (average[0] * t) + previous[0];
								row[1] = (int) (average[1] * t) + previous[1];
								row[2] = (int) (average[2] * t) + previous[2];
								
								if(highindex < imageOutput.getWidth())
									dst.setPixel(highindex, r, row);											
								
								t++;
								highindex++;
							}
						}
							
						if(i + j < imageOutput.getWidth()) {
							dst.setPixel(i + j, r, pixel);
							highindex = i + j;
						}
						
						previous[0] = pixel[0];
						previous[1] = pixel[1];
						previous[2] = pixel[2];
					}
				}
					
				if(highindex < (i + j - 1)) {
					// copy range
					average[0] = pixel[0] - previous[0];
					average[1] = pixel[1] - previous[1];
					average[2] = pixel[2] - previous[2];
					
					average[0] /= i + j - highindex;
					average[1] /= i + j - highindex;
					average[2] /= i + j - highindex;										
					
					int t = 1;
					
					while(highindex < i + j) {
						row[0] = (int) (average[0] * t) + previous[0];
						row[1] = (int) (average[1] * t) + previous[1];
						row[2] = (int) (average[2] * t) + previous[2];
						
						if(highindex < imageOutput.getWidth())
							dst.setPixel(highindex, r, row);											
						
						t++;
						highindex++;
					}
				}
					
				if(i + j < imageOutput.getWidth()) {
					dst.setPixel(i + j, r, pixel);
					highindex = i + j;
				}
				
				previous[0] = pixel[0];
				previous[1] = pixel[1];
				previous[2] = pixel[2];			
				
				i++;
			}
			
			i--;
						
			if(highindex < (i + j - 1)) {
				// copy range
				average[0] = pixel[0] - previous[0];
				average[1] = pixel[1] - previous[1];
				average[2] = pixel[2] - previous[2];
				
				average[0] /= i + j - highindex;
				average[1] /= i + j - highindex;
				average[2] /= i + j - highindex;										
				
				int t = 1;
				
				while(highindex <= i + j) {
					row[0] = (int) (average[0] * t) + previous[0];
					row[1] = (int) (average[1] * t) + previous[1];
					row[2] = (int) (average[2] * t) + previous[2];
					
					if(highindex < imageOutput.getWidth())
						dst.setPixel(highindex, r, row);											
					
					t++;
					highindex++;
				}
			}
		}
	}
				
	/**
	 * A BufferedImage input is returned as the same object. Any other image is first loaded
	 * through ImageIcon, which waits for its pixels, and is then drawn onto a new opaque image
	 * sized from getWidth(null) and getHeight(null).
	 */
	public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        
        image = new ImageIcon(image).getImage();
 
        BufferedImage temp = null;
        GraphicsEnvironment ge = 
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        
        // createCompatibleImage matches the default screen's pixel layout; in a headless
        // environment the exception is swallowed and temp stays null.
        try {
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();

            temp = gc.createCompatibleImage(
                image.getWidth(null),image.getHeight(null),
                Transparency.OPAQUE);
        } catch (HeadlessException e) {
         
        }

        // Fallback when no screen is available.
        if (temp == null) { 
            temp = new BufferedImage(
                image.getWidth(null),image.getHeight(null), 
                    BufferedImage.TYPE_INT_RGB);
        }

        Graphics g = temp.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        
        return temp;
    }
	
	/**
	 * Copies a raster into [row][column][sample], reading straight into inner arrays that hold
	 * three samples each.
	 */
	public static final int[][][]  getImageArray(WritableRaster srcImage) {
		int[][][] mapImage = 
			new int[srcImage.getHeight()][srcImage.getWidth()][3];
		int r = -1, c = 0;
		
		while(++r < srcImage.getHeight()) {
			c = -1;
			while(++c < srcImage.getWidth()) {
				 srcImage.getPixel(c, r, mapImage[r][c]);
			}
		}
		
		return mapImage;
	}
	
	/**
	 * Width comes from the first row, so an empty array throws; the overload below fills the new
	 * image.
	 */
	public static final BufferedImage putImageArray(int[][][] imageMap) {
		BufferedImage img = new BufferedImage(imageMap[0].length, 
				imageMap.length, BufferedImage.TYPE_INT_RGB);
		
		WritableRaster dst = img.getRaster();
		
		putImageArray(dst, imageMap);
		
		return img;
	}
	
	/**
	 * Walks the raster's own size, so imageMap must cover at least dst's height and width; returns
	 * dst.
	 */
	public static final WritableRaster putImageArray(WritableRaster dst, int[][][] imageMap) {
		int r = -1, c = 0;
		
		while(++r < dst.getHeight()) {
			c = -1;
			while(++c < dst.getWidth()) {
				dst.setPixel(c, r, imageMap[r][c]);
			}
		}
		
		return dst;
	}
	
	/**
	 * Converts in place through the image's own raster and returns the same object; each channel
	 * becomes the integer mean, e.g. (10, 20, 31) becomes (20, 20, 20).
	 */
	public static final BufferedImage imageToGray(BufferedImage src) { // reference
			WritableRaster dst = src.getRaster();
			
			int c = -1, r = 0;
			int[] buffer = new int[3];
			
			while(++c < src.getWidth()) {
				r = -1;
				while(++r < src.getHeight()) {
					dst.getPixel(c, r, buffer);
					
					buffer[0] = (buffer[0] + buffer[1] + buffer[2]) / 3;
					buffer[1] = buffer[0];
					buffer[2] = buffer[0];
					dst.setPixel(c, r, buffer);
				}
			}
			
			return src;
		}
	
	/**
	 * Makes a separate TYPE_INT_RGB copy pixel by pixel, so later writes to the result never reach
	 * srcImage; the retarget passes use it when the size already matches.
	 */
	public static final BufferedImage copyImage(BufferedImage srcImage) {
		BufferedImage img = new BufferedImage(srcImage.getWidth(), 
				srcImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		WritableRaster src = srcImage.getRaster();
		WritableRaster dst = img.getRaster();
		
		int r = 0, c = -1;
		int[] data = new int[3];
		
		while(++c < srcImage.getWidth()) {
			r = -1;
			
			while(++r < srcImage.getHeight()) {
				src.getPixel(c, r, data);
				dst.setPixel(c, r, data);
			}
		}
		
		return img;
	}
	
	/**
	 * Deep copy of three samples per cell; every row is taken to be as long as row 0.
	 */
	public static final int[][][] copyImageArray(int[][][] sourceMap) {
		int[][][] copiedMap = new int[sourceMap.length][sourceMap[0].length][3];
		int r = -1, c = 0;
				
		while(++r < sourceMap.length) {
			c = -1;
			
			while(++c < sourceMap[0].length) {
				copiedMap[r][c][0] = sourceMap[r][c][0];
				copiedMap[r][c][1] = sourceMap[r][c][1];
				copiedMap[r][c][2] = sourceMap[r][c][2];
			}
		}
		
		return copiedMap;
	}
	
	/**
	 * The width x height block starting at (startX, startY) must lie inside srcImage, since
	 * Raster.getPixel throws ArrayIndexOutOfBoundsException outside it.
	 */
	public static final BufferedImage createSubImage(BufferedImage srcImage,
			int startX, int startY, int width, int height) {
		BufferedImage img = new BufferedImage(width, 
				height, BufferedImage.TYPE_INT_RGB);
		WritableRaster src = srcImage.getRaster();
		WritableRaster dst = img.getRaster();
		
		int r = 0, c = -1;
		int[] data = new int[3];
		
		while(++c < width) {
			r = -1;
			
			while(++r < height) {
				src.getPixel(startX + c, startY + r, data);
				dst.setPixel(c, r, data);
			}
		}
		
		return img;
	}
	
	/**
	 * Inverse of createSubImage: writes subImage into dstImage at (startX, startY) in place and
	 * returns dstImage.
	 */
	public static final BufferedImage restoreSubImage(BufferedImage dstImage,
			BufferedImage subImage, int startX, int startY) {
		WritableRaster src = subImage.getRaster();
		WritableRaster dst = dstImage.getRaster();
		
		int r = 0, c = -1;
		int[] data = new int[3];
		
		while(++c < subImage.getWidth()) {
			r = -1;
			
			while(++r < subImage.getHeight()) {
				src.getPixel(c, r, data);
				dst.setPixel(startX + c, startY + r, data);
			}
		}
		
		return dstImage;
	}
	
	/**
	 * Raises each channel of rgbData to the larger value, changing it in place, and returns it.
	 */
	public static final int[] maxRGB(int[] rgbData, int[] compareTo) {
		rgbData[0] = Math.max(rgbData[0], compareTo[0]);
		rgbData[1] = Math.max(rgbData[1], compareTo[1]); 
		rgbData[2] = Math.max(rgbData[2], compareTo[2]);
		
		return rgbData;
	}
	
	/**
	 * Lowers each channel of rgbData to the smaller value, changing it in place, and returns it.
	 */
	public static final int[] minRGB(int[] rgbData, int[] compareTo) {
		rgbData[0] = Math.min(rgbData[0], compareTo[0]);
		rgbData[1] = Math.min(rgbData[1], compareTo[1]); 
		rgbData[2] = Math.min(rgbData[2], compareTo[2]);
		
		return rgbData;
	}
	
	/**
	 * Renders img into a fresh RGB copy, leaving img unchanged. Each pixel's packed value
	 * (R<<16)+(G<<8)+B, the same value the retarget passes read as energy, is then mapped to a
	 * gray level scaled so that the largest value becomes 255.
	 */
	public static final BufferedImage getNormalizedArrayImage(BufferedImage img){
		
		BufferedImage val = new BufferedImage(img.getWidth(),img.getHeight(), 
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = val.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		
		WritableRaster image = val.getRaster();
		int r = -1;
		int c = -1;
		int max = 0;
		float max_divisor;
		float f;
		int[] tmp = new int[3];
		
		r = -1;
		
		while(++r < val.getHeight()) {
			c = -1;
			
			while(++c < val.getWidth()) {
				image.getPixel(c, r, tmp);
				max = Math.max(max, (tmp[0] << 16) + (tmp[1] << 8) + tmp[2]);
			}
		}
		
		// A maximum of 510 gives a divisor of 2.0, so a pixel with value 255 becomes gray 127. If
		// every pixel is 0, the divisor is 0 and 0/0 is NaN, which the int cast turns into 0.
		max_divisor = max / 255.0f;
		
		r = -1;
		
		while(++r < val.getHeight()) {
			c = -1;
			
			while(++c < val.getWidth()) {
				image.getPixel(c, r, tmp);
				f = (tmp[0] << 16) + (tmp[1] << 8) + tmp[2];
				f = f / max_divisor;
				tmp[0] = (int) f;
				tmp[1] = (int) f;
				tmp[2] = (int) f;
				image.setPixel(c, r, tmp);
			}
		}
		
		return val;
		
	}
	
	/**
	 * Returns the largest per-pixel channel mean, not the packed value used above, and 0 for an
	 * empty raster.
	 */
	public static final int getMaximumValueFromArrayImage(WritableRaster image) {
		int[] tmp = new int[3];
		int r = -1, c;		
		int max = 0;
		
		while(++r < image.getHeight()) {
			c = -1;
			while(++c < image.getWidth()) {
				image.getPixel(c, r, tmp);
				max = Math.max(max, (tmp[0] + tmp[1] + tmp[2]) / 3);
			}
		}
		
		return max;
	}
	
	/**
	 * Stretches each channel separately so its minimum maps to 0 and its maximum to about 255,
	 * writing back into sampleImage. Math.max(1, ...) keeps a flat channel from dividing by zero;
	 * its values all become 0. A channel spanning 50..150 gets multiplier 2.55, so 100 becomes
	 * 127.
	 */
	public static final BufferedImage getHistogramMaximizedColorImage(
			BufferedImage sampleImage) {
		WritableRaster src = sampleImage.getRaster();
		int[] tmp = new int[3];
		
		int[] maxValues = {0, 0, 0};
		int[] minValues = {255, 255, 255};
		int[] divisor = new int[3];
		float[] multiplier = new float[3];

		int c = 0, r = -1;
		
		while(++r < sampleImage.getHeight()) {
			c = -1;
			
			while(++c < sampleImage.getWidth()) {
				src.getPixel(c, r, tmp);
				minValues[0] = Math.min(tmp[0], minValues[0]);
				minValues[1] = Math.min(tmp[1], minValues[1]);
				minValues[2] = Math.min(tmp[2], minValues[2]);
				
				maxValues[0] = Math.max(tmp[0], maxValues[0]);
				maxValues[1] = Math.max(tmp[1], maxValues[1]);
				maxValues[2] = Math.max(tmp[2], maxValues[2]);
			}
		}
		
		divisor[0] = Math.max(1, maxValues[0] - minValues[0]);
		divisor[1] = Math.max(1, maxValues[1] - minValues[1]);
		divisor[2] = Math.max(1, maxValues[2] - minValues[2]);
		
		multiplier[0] = 255.0f / divisor[0]; 
		multiplier[1] = 255.0f / divisor[1];
		multiplier[2] = 255.0f / divisor[2];
		
		r = -1;
		
		while(++r < sampleImage.getHeight()) {
			c = -1;
			
			while(++c < sampleImage.getWidth()) {
				src.getPixel(c, r, tmp);

				tmp[0] = (int) (multiplier[0] * (tmp[0] - minValues[0]));
				tmp[1] = (int) (multiplier[1] * (tmp[1] - minValues[1]));
				tmp[2] = (int) (multiplier[2] * (tmp[2] - minValues[2]));
				
				src.setPixel(c, r, tmp);
			}
		}
		
		return sampleImage;
	}

	/**
	 * Same stretch applied to the channel mean, written back as gray into sampleImage; means
	 * spanning 40..200 give multiplier 1.59375, so a mean of 120 becomes 127. The clamp keeps
	 * results in 0..255.
	 */
	public static final BufferedImage getHistogramMaximizedGrayImage(
			BufferedImage sampleImage) {
		WritableRaster src = sampleImage.getRaster();
		int[] tmp = new int[3];
		
		int maxValue = 0;
		int minValue = 255;
		
		int divisor = 1;
		float multiplier;

		int c = 0, r = -1;
		
		while(++r < sampleImage.getHeight()) {
			c = -1;
			
			while(++c < sampleImage.getWidth()) {
				src.getPixel(c, r, tmp);
				tmp[0] = (tmp[0] + tmp[1] + tmp[2]) / 3;
				
				minValue = Math.min(tmp[0], minValue);
				maxValue = Math.max(tmp[0], maxValue);
			}
		}
		
		divisor = Math.max(1, maxValue - minValue);
		multiplier = 255.0f / divisor;
		
		r = -1;
		
		while(++r < sampleImage.getHeight()) {
			c = -1;
			
			while(++c < sampleImage.getWidth()) {
				src.getPixel(c, r, tmp);
				int gray = (int) Math.min(255, Math.max(0,multiplier * ((tmp[0] + tmp[1] + tmp[2]) / 3 - minValue)));
								
				tmp[0] = gray;
				tmp[1] = gray;
				tmp[2] = gray;
				
				src.setPixel(c, r, tmp);
			}
		}
		
		return sampleImage;
	}
		
	/**
	 * Returns null for null input. The box-averaging branch runs only when the width shrinks and
	 * the height does not grow; every other case goes through the block-copy branch.
	 */
	public static final BufferedImage rescaleImage(BufferedImage image,
			int width, int height) {
		if(image == null)
			return image;
		
		int[] pixel = new int[3];
		int[] buffer = new int[3];
		
		int c = 0, r = 0, i;
		
		int origWidth = image.getWidth();
		int origHeight = image.getHeight();
		
		BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster src = image.getRaster();
		WritableRaster dst = output.getRaster();
				
		if((origWidth > width) && (origHeight >= height)) { // resize
			// Integer block sizes: 400x300 to 150x100 gives divX 2 and divY 3, so output (10, 5)
			// averages source columns 20..21 and rows 15..17, and source columns from 300 on are
			// never read. The bounds check always passes, so validSet is divX*divY, at least 1.
			int divX = origWidth / width;
			int divY = origHeight / height;
			
			int validSet = 0;
			
			r = -1;
			
			while(++r < height) {
				c = -1;
				
				while(++c < width) {
					i = -1;
					pixel[0] = pixel[1] = pixel[2] = 0;
					validSet = 0;
					
					while(++i < divY) {
						int j = -1;
						
						while(++j < divX) {
							int px = (c * divX + j);
							int py = (r * divY + i);
							
							if((px < origWidth) && (py < origHeight)) {
								src.getPixel(px, py, buffer);
								pixel[0] += buffer[0];
								pixel[1] += buffer[1];
								pixel[2] += buffer[2];
								validSet++;
							}
						}
					}
					
					pixel[0] /= validSet;
					pixel[1] /= validSet;
					pixel[2] /= validSet;
										
					dst.setPixel(c, r, pixel);
				}
			}
		} else { // inflate
			int targetX = 0;
			int targetY = 0;
			// Each source pixel fills a block starting at its truncated scaled position, and the
			// float bound makes the loop run ceil(frame) times. For 200 to 300 columns frameX is
			// 1.5, so column 1 writes 1..2 and column 2 writes 3..4, overwriting earlier pixels. A
			// factor below 1 gives one write per pixel, and the last source pixel landing on a
			// target wins.
			float frameX = (float) width / origWidth;
			float frameY = (float) height / origHeight;
			
			r = -1;
			
			while(++r < origHeight) {
				targetY = (int) (r * frameY);
				c = -1;
				
				while(++c < origWidth) {
					targetX = (int) (c * frameX);
					src.getPixel(c, r, pixel);
					
					for(i = 0; i < frameY; i++) {
						for(int j = 0; j < frameX; j++) {
							if(((targetX + j) < width) && ((targetY + i) < height)) {
								dst.setPixel(targetX + j, targetY + i, pixel);
							}
						}
					}
				}
			}
		}
		
		return output;
	}		
}
