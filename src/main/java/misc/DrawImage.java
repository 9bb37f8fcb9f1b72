/*
 * Renders a 10000-position sequence as a 1000-by-500 PNG, with a gray ruler bar carrying ticks and
 * labels, a legend, and one colored bar per amplicon read from a tab-separated text file.
 * generateImage runs the steps in the order they need. initializeBufferedImage sets the shared
 * scale fields (imageWidth, num, sequenceUnit, useDefault) that the drawing methods read, and
 * initializeGraphics2D needs the image it creates. getAmpliconMap must fill ampliconMap before
 * drawAmplicon walks it. Later drawings paint over earlier ones, and the finished image is written
 * to outputFile.
 */
package misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class DrawImage {

	private static final String PNG = "png";
	private static final double MIN_NUMBER = 5;
	private static final double MAX_NUMBER = 10;

	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 500;
	private static final int IMAGE_SEQUENCE_POSITION = 100;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int AMPLICON_BAR_HEIGHT = 5;
	private static final int MARKER_HEIGHT = 8;
	private static final int INDEX_SPACE = 16;
	private static final int INDEX_POSITION = 74;
	private static final int LETTER_WIDTH = 8;
	/**
	 * Offsets from the bottom edge for four stacked amplicon rows; on a 500-pixel image they put
	 * bars at y 375, 355, 335 and 315.
	 */
	private static final int[] AMPLICON_POSITION = new int[] {125, 145, 165, 185};
	private static final int SNP_POSITION = 125;
	private static final int MASKED_SEQUENCE_NOTE = 50;
	private static final int SNP_NOTE = 70;
	private static final int SNP_POINT_WIDTH = 1; 

	private static final int IMAGE_UNIT = 100;
	private static final int NORMAL_SEQUENCE_UNIT = 1000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final int SEQUENCE_SIZE = 10000;
	private static final int SHIFTING_UNIT = 4;
	/**
	 * Subtracted from input positions and added to printed indices; at 0 both pass through
	 * unchanged.
	 */
	private static final int OFF_SET = 0;

	private BufferedImage bufferedImage;
	private Graphics2D graphics2D;
	private int imageWidth;
	/**
	 * Chooses between float proportional scaling and integer sequenceUnit scaling in each drawing
	 * method; initializeBufferedImage leaves it false, so the integer branch runs.
	 */
	private boolean useDefault;
	private double unit;
	private int num;
	/**
	 * Sequence positions per 100 image pixels; position p lands at x = p * 100 / sequenceUnit.
	 */
	private int sequenceUnit;

	private Map<String, int[]> ampliconMap;

	private File inputFile;
	private File outputFile;


	// constructor
	public DrawImage(final File inputFile, File outputFile) {

		this.inputFile = inputFile;
		this.outputFile = outputFile;

	}

	// generate image
	public void generateImage() {

		System.out.println("initializeBufferedImage");
		initializeBufferedImage();
		System.out.println("initializeGraphics2D");
		initializeGraphics2D();
		System.out.println("drawSequence");
		drawSequence();
		System.out.println("getAmpliconMap");
		getAmpliconMap(inputFile);
		System.out.println("drawAmplicon");
		drawAmplicon();
		System.out.println("writeImageToFile");
		writeImageToFile(outputFile);
	}

	// get amplicon information (fixed line range of the input file)
	private void getAmpliconMap(final File inputFile) {

		// Insertion order follows the file, which fixes each amplicon's row in drawAmplicon; a
		// repeated name replaces the coordinates but keeps its first slot.
		ampliconMap = new LinkedHashMap<String, int[]>();

		String[] data = FileManager.readTextFile(inputFile).split("\n");

		// Only the split lines at indices 365 through 381 (seventeen records) are read, and a
		// shorter file throws ArrayIndexOutOfBoundsException. Each line must hold name, start and
		// end separated by tabs, with integer start and end, or parsing throws
		// NumberFormatException.
		for(int i = 365; i < 382; i++) {

			String[] item = data[i].split("\t");
			int[] fromTo = new int[] {new Integer(item[1].trim()), new Integer(item[2].trim())};
			ampliconMap.put(item[0].trim(), fromTo);

		}

	}

	// write image to a file
	private void writeImageToFile(final File imageFile) {

		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;

		try {

			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// next() throws NoSuchElementException if no PNG writer is registered.
			imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();

			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);

		} catch (IOException e) {

			// Write failures are only printed, so generateImage returns normally even if the
			// output file is missing or partial.
			e.printStackTrace();

		} finally {

			if(fileImageOutputStream != null) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(imageWriter != null) {
				imageWriter.dispose();
			}

		}

	}


	// draw amplicon
	private void drawAmplicon() {

		Color[] colors = {Color.CYAN, Color.GREEN, Color.GRAY, Color.BLUE};
		int length = SEQUENCE_SIZE;
		int x1 = 0;
		int x2 = 0;

		// draw sign
		graphics2D.setColor(Color.GRAY);
		// Legend swatch at x 30, y 50, 50 by 10 pixels, with its caption starting at x 90.
		graphics2D.draw3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Amplicon Coverage", IMAGE_WIDTH * 9 / 100, IMAGE_HEIGHT / 10 + 10);

		// draw amplicons
		int yIndex =0;
		// Unseeded, so each amplicon's color from the four-entry palette changes from run to run.
		Random generator = new Random();
		for(String ampliconName : ampliconMap.keySet()) {

			int[] positions = ampliconMap.get(ampliconName);

			int from = positions[0] - OFF_SET;
			int to = positions[1] - OFF_SET;

			if(useDefault) {

				x1 = Math.round(new Float((double)IMAGE_WIDTH / length * from));
				x2 = Math.round(new Float((double)IMAGE_WIDTH / length * to));

			} else {

				// Integer math truncates: with sequenceUnit 1000, a start of 2345 gives 2345 * 100
				// / 1000 = 234.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;

			}

			graphics2D.setColor(colors[generator.nextInt(4)]);
			// yIndex % 4 cycles amplicons through the four rows, so neighbours in file order sit
			// on different rows; each name is written 5 pixels above its bar.
			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4], x2 - x1, AMPLICON_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4], x2 - x1, AMPLICON_BAR_HEIGHT, true);
			graphics2D.drawString(ampliconName, x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4] - 5);
			yIndex++;

		}

	}

	// draw sequence
	private void drawSequence() {

		int length = SEQUENCE_SIZE;
		int x = 0;
		int index = 0;

		// sequence bar
		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);

		// left tip
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);

		// right tip
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// The end label "10000" is right-aligned at an estimated 8 pixels per digit: 1000 - 5 * 8
		// puts it at x 960.
		graphics2D.drawString(new Integer(length + OFF_SET).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight() - INDEX_POSITION);	

		// middle
		for(int i = 1; i <= num; i++) {

			if(useDefault) {

				x = Math.round(new Float((double)imageWidth / length * unit * i));
				index = new Double(unit * i).intValue(); 

			} else {

				// Ticks fall every 100 pixels, labeled with multiples of sequenceUnit; i = 3 gives
				// x 300 and label 3000.
				x = IMAGE_UNIT * i;
				index = sequenceUnit * i;

			}

			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

			// The last tick is labeled only if at least half a step of sequence remains after it.
			// Here 10000 - 1000 * 10 = 0 is below 500, so tick 10 at x 1000 gets no label and the
			// right-tip label stands alone.
			if(i < num || (i == num && ((length - (unit * num) >= unit / 2 && useDefault) || (length - (sequenceUnit * num) >= sequenceUnit / 2 && !useDefault)))) graphics2D.drawString(index + OFF_SET + "", x, bufferedImage.getHeight() - INDEX_POSITION);

		}

	}


	// initialize image
	private void initializeBufferedImage() {

		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;

		imageWidth = IMAGE_WIDTH;
		// These assignments replace the defaults above; the final state is integer scaling with
		// 10000 / 1000 = 10 ticks.
		useDefault = false;
		num = new Double((double)SEQUENCE_SIZE / NORMAL_SEQUENCE_UNIT).intValue();

		sequenceUnit = NORMAL_SEQUENCE_UNIT;

		// Above the width cap, the image is halved and each 100-pixel step covers twice as many
		// positions; at width 1000 this is skipped.
		if(imageWidth > MAX_IMAGE_WIDTH) {

			imageWidth = imageWidth / 2;
			sequenceUnit = NORMAL_SEQUENCE_UNIT * 2;
			num = new Double(SEQUENCE_SIZE / sequenceUnit).intValue();

		}

		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);

	}

	// initialize Graphics2D object
	private void initializeGraphics2D() {

		graphics2D = bufferedImage.createGraphics();

		graphics2D.setBackground(Color.white);
		// A new image starts with all-zero pixels, which is black; clearing with the white
		// background gives the drawings a white canvas.
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	}


	// get division unit
	private static double getUnit(int length) {

		double num = length;
		int i = 0;

		// Picks a tick spacing that gives roughly five to ten divisions of length; lengths up to 5
		// get spacing 1.
		if(length <= MIN_NUMBER) return 1;

		// Divides by growing powers of ten until the quotient is at most 10, using double
		// division; 3000 yields 300, then 30, then 3 with i = 3.
		while(num > MAX_NUMBER) {

			i++;
			num = new Double(length / Math.pow(10, i));

		}

		// A quotient above 5 already gives enough divisions: 10000 stops at 10 with i = 3 and
		// returns 1000.
		if(num > MIN_NUMBER) return Math.pow(10, i);

		int j = 1;

		while((num * j * 2) < MIN_NUMBER) j++;

		// Otherwise the spacing is 10^i divided by the smallest even 2j that makes num * 2j at
		// least 5. For 3000, num 3 and j 1 give 1000 / 2 = 500, which is six divisions.
		return Math.pow(10, i) / new Double(j * 2);

	}

}
