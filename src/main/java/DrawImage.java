/*
 * Renders a 1000×500 PNG that shows a 10000-position sequence as a grey scale bar with tick
 * labels, then overlays amplicon intervals read from a tab-separated text file as coloured, named
 * bars. generateImage fixes the order: the image and its Graphics2D are created, the scale bar is
 * drawn, the intervals are loaded into ampliconMap and drawn over it, and the image is written to
 * the output file. The drawing methods share the graphics context and the scale fields set in
 * initializeBufferedImage, which turn a sequence position into an x pixel; with the values set
 * there, position p lands at p / 10.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class DrawImage {
	private static final String PNG = "png";
	private static final double MIN_NUMBER = 5.0f;
	private static final double MAX_NUMBER = 10.0f;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 500;
	/**
	 * Vertical offsets like this one are measured up from the bottom edge, so the scale bar's top
	 * sits at 500 - 100 = 400.
	 */
	private static final int IMAGE_SEQUENCE_POSITION = 100;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int AMPLICON_BAR_HEIGHT = 5;
	private static final int MARKER_HEIGHT = 8;
	private static final int INDEX_SPACE = 16;
	private static final int INDEX_POSITION = 74;
	private static final int LETTER_WIDTH = 8;
	/**
	 * Four amplicon rows given as offsets from the bottom edge; amplicon k uses entry k % 4, so
	 * the fifth amplicon reuses the first row.
	 */
	private static final int[] AMPLICON_POSITION = { 125, 145, 165, 185 };
	private static final int SNP_POSITION = 125;
	private static final int MASKED_SEQUENCE_NOTE = 50;
	private static final int SNP_NOTE = 70;
	private static final int SNP_POINT_WIDTH = 1;
	private static final int IMAGE_UNIT = 100;
	/**
	 * Sequence positions per 100-pixel tick interval, which with IMAGE_UNIT gives 10 positions per
	 * pixel.
	 */
	private static final int NORMAL_SEQUENCE_UNIT = 1000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final int SEQUENCE_SIZE = 10000;
	private static final int SHIFTING_UNIT = 4;
	private static final int OFF_SET = 0;
	private BufferedImage bufferedImage;
	private Graphics2D graphics2D;
	private int imageWidth;
	/**
	 * Selects the scaling: true maps positions by IMAGE_WIDTH / SEQUENCE_SIZE with rounding, false
	 * uses integer arithmetic of IMAGE_UNIT pixels per sequenceUnit positions.
	 */
	private boolean useDefault;
	/**
	 * Tick spacing in sequence positions, read only when useDefault is true.
	 */
	private double unit;
	/**
	 * Number of interior ticks along the scale bar.
	 */
	private int num;
	private int sequenceUnit;
	/**
	 * Amplicon name to {from, to}, kept in file order, which is also the order that assigns rows.
	 */
	private Map<String, int[]> ampliconMap;
	private File inputFile;
	private File outputFile;

	public DrawImage(File inputFile, File outputFile) {
		this.inputFile = inputFile;
		this.outputFile = outputFile;
	}

	/**
	 * Each step reads state set by the steps before it, so the order must stay as is; later
	 * drawings paint over earlier ones.
	 */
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
		writeImageToFile(this.outputFile);
	}

	/**
	 * Takes only the rows at zero-based indices 365 through 381 (17 rows) of the text split on \n,
	 * each a tab-separated name, from and to. A file with fewer than 382 lines throws
	 * ArrayIndexOutOfBoundsException and a non-integer field throws NumberFormatException; trim
	 * also strips a trailing \r left by CRLF line ends.
	 */
	private void getAmpliconMap(File inputFile) {
		ampliconMap = new LinkedHashMap<String, int[]>();
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		for (int i = 365; i < 382; i++) {
			String[] item = data[i].split("\t");
			int[] fromTo = { new Integer(item[1].trim()), new Integer(item[2].trim()) };
			// A repeated name replaces the earlier interval but keeps its first place in the map's
			// order.
			ampliconMap.put(item[0].trim(), fromTo);
		}
	}

	/**
	 * Uses the first PNG writer ImageIO offers; IOExceptions are printed, not rethrown, and the
	 * finally block closes the stream before disposing the writer.
	 */
	private void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = (ImageWriter) ImageIO.getImageWritersByFormatName(PNG).next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileImageOutputStream != null) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (imageWriter != null) {
				imageWriter.dispose();
			}
		}
	}

	/**
	 * Draws a legend swatch at the top left, then one bar per amplicon. With useDefault false, x =
	 * position * 100 / 1000 in integer arithmetic, e.g. from 2345 and to 2890 give x1 = 234 and x2
	 * = 289, a 55-pixel bar.
	 */
	private void drawAmplicon() {
		Color[] colors = { Color.CYAN, Color.GREEN, Color.GRAY, Color.BLUE };
		int length = SEQUENCE_SIZE;
		graphics2D.setColor(Color.GRAY);
		graphics2D.draw3DRect(30, 50, 50, 10, true);
		graphics2D.fill3DRect(30, 50, 50, 10, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Amplicon Coverage", 90, 60);
		String ampliconName = null;
		int x1 = 0;
		int x2 = 0;
		int from;
		int to;
		int yIndex = 0;
		// Unseeded, so bar colours change from run to run.
		Random generator = new Random();
		for (Iterator<String> iterator = ampliconMap.keySet().iterator(); iterator.hasNext();) {
			ampliconName = iterator.next();
			int[] positions = ampliconMap.get(ampliconName);
			from = positions[0] - OFF_SET;
			to = positions[1] - OFF_SET;
			x1 = 0;
			x2 = 0;
			// Proportional branch: 1000 / 10000 * from, rounded, so from 2345 gives 234.5, which
			// rounds to 235.
			if (useDefault) {
				x1 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * to).floatValue());
			} else {
				// from * IMAGE_UNIT must fit in an int, so positions must stay below about 21.4
				// million.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			graphics2D.setColor(colors[generator.nextInt(4)]);
			// Rows cycle through four heights: y = 500 - 125 = 375, then 355, 335 and 315, then
			// back to 375.
			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4], x2 - x1, AMPLICON_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4], x2 - x1, AMPLICON_BAR_HEIGHT, true);
			// The name's baseline sits 5 pixels above the bar's top edge.
			graphics2D.drawString(ampliconName, x1, bufferedImage.getHeight() - AMPLICON_POSITION[yIndex % 4] - AMPLICON_BAR_HEIGHT);
			yIndex++;
		}
	}

	/**
	 * Draws the bar across the full width at y = 400, end ticks labelled 1 and 10000, and num
	 * interior ticks; with useDefault false, tick i sits at x = 100 * i and is labelled 1000 * i.
	 */
	private void drawSequence() {
		int length = SEQUENCE_SIZE;
		// draw a basic sequence line
		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// Right-aligns the end label by its digit count at LETTER_WIDTH pixels each: 1000 - 5 * 8
		// = 960.
		graphics2D.drawString(new Integer(length + OFF_SET).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight()
				- INDEX_POSITION);
		int x = 0;
		int index = 0;
		for (int i = 1; i <= num; i++) {
			if (useDefault) {
				x = Math.round(new Float(new Double(imageWidth).doubleValue() / new Double(length).doubleValue() * unit * i).floatValue());
				index = new Double(unit * i).intValue();
			} else {
				x = IMAGE_UNIT * i;
				index = sequenceUnit * i;
			}
			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// The last tick gets a label only when at least half a unit of sequence lies beyond
			// it, which keeps it clear of the end label; here 10000 - 1000 * 10 = 0 < 500, so tick
			// 10 stays unlabelled.
			if (i < num || (i == num && ((length - unit * num >= unit / 2 && useDefault) || (length - sequenceUnit * num >= sequenceUnit / 2 && !useDefault)))) {
				graphics2D.drawString(index + OFF_SET + "", x, bufferedImage.getHeight() - INDEX_POSITION);
			}
		}
	}

	/**
	 * The later assignments override the first defaults, leaving useDefault false, width 1000,
	 * sequenceUnit 1000 and num 10. For a width above MAX_IMAGE_WIDTH the branch halves the width
	 * and doubles sequenceUnit, then recomputes num so the ticks still span SEQUENCE_SIZE.
	 */
	private void initializeBufferedImage() {
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		imageWidth = IMAGE_WIDTH;
		useDefault = false;
		num = new Double(10).intValue();
		sequenceUnit = NORMAL_SEQUENCE_UNIT;

		if (imageWidth > MAX_IMAGE_WIDTH) {
			imageWidth = imageWidth / 2;
			sequenceUnit = sequenceUnit * 2;
			num = new Double(SEQUENCE_SIZE / sequenceUnit).intValue();
		}

		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
	}

	/**
	 * A new BufferedImage starts with all pixels zero (black), so the whole area is cleared to
	 * white before drawing; antialiasing then applies to every later shape and string.
	 */
	private void initializeGraphics2D() {
		graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Picks a round tick step: divides the length by powers of ten until the quotient is at most
	 * 10, returns that power if the quotient exceeds 5, otherwise divides the power by the
	 * smallest even 2j with quotient * 2j >= 5. Examples: 10000 gives 1000; 12000 gives quotient
	 * 1.2, j = 3 and 10000 / 6 ≈ 1666.7; lengths up to 5 give 1.
	 */
	private static double getUnit(int length) {
		double num = length;
		int i = 0;
		if (length <= MIN_NUMBER) {
			return 1.0f;
		}
		while (num > MAX_NUMBER) {
			i++;
			num = length / Math.pow(10, i);
		}
		if (num > MIN_NUMBER) {
			return Math.pow(10, i);
		} else {
			int j = 1;
			while (num * j * 2 < MIN_NUMBER) {
				j++;
			}
			return Math.pow(10, i) / new Double(j * 2);
		}
	}
}
