/*
 * Renders a 1400×500 PNG of a 140000-position region: a scale bar, gene and exon bars on it, one
 * thin row per coverage file plus a thicker overlap row, and small markers at primer positions.
 * generateImage fixes the order: image and graphics setup, the scale bar, then for each layer its
 * input is loaded into a map and drawn, and finally the PNG is written; later layers paint over
 * earlier ones where they overlap. Every layer turns positions into pixels the same way, using the
 * scale fields set in initializeBufferedImage, which there give one pixel per 100 positions.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class DrawSequence {
	private static final String PNG = "png";
	private static final double MIN_NUMBER = 5.0f;
	private static final double MAX_NUMBER = 10.0f;
	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 500;
	private static final int IMAGE_SEQUENCE_POSITION = 100;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int AMPLICON_BAR_HEIGHT = 5;
	private static final int MARKER_HEIGHT = 8;
	private static final int INDEX_SPACE = 16;
	private static final int INDEX_POSITION = 74;
	private static final int LETTER_WIDTH = 8;
	private static final int[] AMPLICON_POSITION = { 125, 145, 165, 185 };
	/**
	 * Primer markers sit at y = 500 - 300 = 200; drawCoverage uses half of this offset, putting
	 * the overlap row at y = 350.
	 */
	private static final int PRIMER_POSITION = 300;
	private static final int GENE_NOTE = 50;
	private static final int EXON_NOTE = 70;
	private static final int PRIMER_NOTE = 90;
	private static final int SNP_POINT_WIDTH = 1;
	private static final int IMAGE_UNIT = 100;
	/**
	 * 10000 positions per 100-pixel tick, one pixel per 100 positions, so position 35250 maps to x
	 * = 352.
	 */
	private static final int NORMAL_SEQUENCE_UNIT = 10000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final int SEQUENCE_SIZE = 140000;
	private static final int SHIFTING_UNIT = 4;
	private static final int OFF_SET = 0;
	private static final Color colors[] = { Color.CYAN, Color.GREEN, Color.GRAY, Color.BLUE, Color.DARK_GRAY };
	/**
	 * colors[1], green.
	 */
	private static final Color GENE_COLOR = colors[1];
	private static final Color EXON_COLOR = Color.RED;
	private static final Color PRIMER_COLOR = Color.ORANGE;
	private static final Color OVERLAP_COLOR = Color.BLUE;
	private BufferedImage bufferedImage;
	private Graphics2D graphics2D;
	private int imageWidth;
	/**
	 * Selects the scaling: true maps positions by IMAGE_WIDTH / SEQUENCE_SIZE with rounding, false
	 * uses IMAGE_UNIT pixels per sequenceUnit positions in integer arithmetic.
	 */
	private boolean useDefault;
	private double unit;
	private int num;
	private int sequenceUnit;
	/**
	 * Gene or exon name to {from, to}, in file order; that order is also the paint order, so a
	 * later entry covers an earlier one on the shared bar.
	 */
	private Map<String, int[]> geneExonMap;
	/**
	 * Primer name to a single position, in file order.
	 */
	private Map<String, Integer> primerMap;
	/**
	 * Coverage track name to its file; a HashMap, so the order in which rows are assigned is
	 * unspecified.
	 */
	private Map<String, File> coverageMap;
	private File geneExonFile;
	private File primerFile;
	private File coverageDir;
	private File outputFile;

	public DrawSequence(File geneExonFile, File primerFile, File coverageDir, File outputFile) {
		this.geneExonFile = geneExonFile;
		this.primerFile = primerFile;
		this.coverageDir = coverageDir;
		this.outputFile = outputFile;
	}

	/**
	 * Each loader must run before the drawer that reads its map, and layers drawn later cover
	 * earlier ones, so genes and exons hide the plain scale bar beneath them.
	 */
	public void generateImage() {
		System.out.println("initializeBufferedImage");
		initializeBufferedImage();
		System.out.println("initializeGraphics2D");
		initializeGraphics2D();
		System.out.println("drawSequence");
		drawSequence();
		System.out.println("getGeneExonMap");
		getGeneExonMap(geneExonFile);
		System.out.println("drawGeneExon");
		drawGeneExon();
		System.out.println("getPrimerMap");
		getCoverageMap(coverageDir);
		System.out.println("drawCoverage");
		drawCoverage();
		System.out.println("getPrimerMap");
		getPrimerMap(primerFile);
		System.out.println("drawPrimer");
		drawPrimer();
		System.out.println("writeImageToFile");
		writeImageToFile(this.outputFile);
	}

	/**
	 * Keys each file in coverageDir by the part of its name before the first dot, so
	 * sample.cov.txt becomes sample, and files sharing that prefix overwrite one another. If
	 * coverageDir is not a directory, listFiles returns null and the loop throws
	 * NullPointerException.
	 */
	private void getCoverageMap(File inputFile) {
		coverageMap = new HashMap<String, File>();
		File[] files = coverageDir.listFiles();
		String name = null;
		File file = null;
		for (File f : files) {
			file = f;
			name = file.getName().split("\\.")[0];
			coverageMap.put(name, file);
		}
	}

	/**
	 * Skips the first line as a header; every later line is comma-separated, with the name in
	 * column 0 and the position in column 2. A repeated name keeps only its last position, so it
	 * gets one marker.
	 */
	private void getPrimerMap(File inputFile) {
		primerMap = new LinkedHashMap<String, Integer>();
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		for (int i = 1; i < data.length; i++) {
			String[] item = data[i].split(",");
			primerMap.put(item[0].trim(), new Integer(item[2].trim()));
		}
	}

	/**
	 * Skips the header line and reads tab-separated name, from, to rows; trim strips a trailing \r
	 * from CRLF files, and a row with fewer than three fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void getGeneExonMap(File inputFile) {
		geneExonMap = new LinkedHashMap<String, int[]>();
		String[] data = FileManager.readTextFile(inputFile).split("\n");
		for (int i = 1; i < data.length; i++) {
			String[] item = data[i].split("\t");
			int[] fromTo = { new Integer(item[1].trim()), new Integer(item[2].trim()) };
			geneExonMap.put(item[0].trim(), fromTo);
		}
	}

	/**
	 * Uses the first PNG writer ImageIO offers; IOExceptions are printed, not rethrown, and the
	 * stream is closed before the writer is disposed.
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
	 * Draws an orange legend swatch, then one 8-pixel-tall marker per primer at y = 200. drawRect
	 * with width 1 outlines columns x and x + 1, so each marker ends up 2 pixels wide.
	 */
	private void drawPrimer() {
		int length = SEQUENCE_SIZE;
		graphics2D.setColor(Color.ORANGE);
		graphics2D.drawRect(30, 90, 2, MARKER_HEIGHT);
		graphics2D.fillRect(30, 90, 2, MARKER_HEIGHT);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Primer", 42, 98);
		String name = null;
		int x = 0;
		for (Iterator<String> iterator = primerMap.keySet().iterator(); iterator.hasNext();) {
			name = iterator.next();
			int position = primerMap.get(name);
			x = 0;
			if (useDefault) {
				x = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * position).floatValue());
			} else {
				// Integer division: position 35250 gives 3525000 / 10000 = 352.
				x = position * IMAGE_UNIT / sequenceUnit;
			}
			graphics2D.setColor(PRIMER_COLOR);
			graphics2D.drawRect(x, bufferedImage.getHeight() - PRIMER_POSITION, 1, MARKER_HEIGHT);
			graphics2D.fillRect(x, bufferedImage.getHeight() - PRIMER_POSITION, 1, MARKER_HEIGHT);
		}
	}

	/**
	 * Draws two legend swatches, then one bar per line of each coverage file. The file named
	 * OverlapCoverage gets 5-pixel blue bars at y = 350; every other file gets 2-pixel grey bars
	 * on its own row, at y = 300, 290, 280 and so on.
	 */
	private void drawCoverage() {
		graphics2D.setColor(Color.GRAY);
		graphics2D.draw3DRect(150, 50, 50, 2, true);
		graphics2D.fill3DRect(150, 50, 50, 2, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Individual Cell Line Coverage", 210, 60);
		graphics2D.setColor(OVERLAP_COLOR);
		graphics2D.draw3DRect(150, 70, 50, 5, true);
		graphics2D.fill3DRect(150, 70, 50, 5, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Common Overlap Regions", 210, 80);
		int length = SEQUENCE_SIZE;
		File map = null;
		String[] coverues = null;
		int x1 = 0;
		int x2 = 0;
		int from;
		int to;
		String fromto;
		int yIndex = 0;
		for (String name : coverageMap.keySet()) {
			map = coverageMap.get(name);
			// Each line must hold two integers separated by whitespace; a blank line or leading
			// whitespace gives an empty first field and a NumberFormatException. A final newline
			// does no harm, since split drops trailing empty strings.
			coverues = FileManager.readTextFile(map).split("\n");
			int height = 0;
			if (name.equals("OverlapCoverage")) {
				height = 5;
			} else {
				height = 2;
			}

			int position = 0;
			if (name.equals("OverlapCoverage")) {
				position = bufferedImage.getHeight() - PRIMER_POSITION / 2;
			} else {
				// Rows climb 10 pixels per file, so the eleventh non-overlap file lands at y =
				// 200, the primer row.
				position = bufferedImage.getHeight() - 200 - yIndex * 10;
			}
			Color color = Color.GRAY;
			if (name.equals("OverlapCoverage")) {
				color = OVERLAP_COLOR;
			}

			for (String coverrage : coverues) {
				fromto = coverrage;
				from = new Integer(fromto.split("\\s+")[0]);
				to = new Integer(fromto.split("\\s+")[1]);

				x1 = 0;
				x2 = 0;
				if (useDefault) {
					x1 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * from).floatValue());
					x2 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * to).floatValue());
				} else {
					x1 = from * IMAGE_UNIT / sequenceUnit;
					x2 = to * IMAGE_UNIT / sequenceUnit;
				}

				graphics2D.setColor(color);
				graphics2D.draw3DRect(x1, position, x2 - x1, height, true);
				graphics2D.fill3DRect(x1, position, x2 - x1, height, true);
			}

			// The overlap track takes no row, so the grey rows stay contiguous in any map order.
			if (!name.equals("OverlapCoverage")) {
				yIndex++;
			}
		}
	}

	/**
	 * Draws the gene and exon legend, then each entry as a 10-pixel bar over the scale bar at y =
	 * 400. Names starting with Exon get an unlabelled red bar; all others get a green bar with the
	 * name at y = 390, 10 pixels above it.
	 */
	private void drawGeneExon() {
		int length = SEQUENCE_SIZE;
		graphics2D.setColor(GENE_COLOR);
		graphics2D.draw3DRect(30, 50, 50, 10, true);
		graphics2D.fill3DRect(30, 50, 50, 10, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Gene", 90, 60);
		graphics2D.setColor(EXON_COLOR);
		graphics2D.draw3DRect(30, 70, 50, 10, true);
		graphics2D.fill3DRect(30, 70, 50, 10, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Exon", 90, 80);

		String name = null;
		int x1 = 0;
		int x2 = 0;
		int from;
		int to;
		int yIndex = 0;
		for (Iterator<String> iterator = geneExonMap.keySet().iterator(); iterator.hasNext();) {
			name = iterator.next();
			int[] positions = geneExonMap.get(name);
			from = positions[0] - OFF_SET;
			to = positions[1] - OFF_SET;
			// Entries whose end is 0 are skipped entirely.
			if (to == 0) {
				continue;
			}
			x1 = 0;
			x2 = 0;
			if (useDefault) {
				x1 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue() * to).floatValue());
			} else {
				// e.g. from 20000 to 45000 gives x1 = 200 and x2 = 450, a 250-pixel bar.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			if (name.startsWith("Exon")) {
				graphics2D.setColor(EXON_COLOR);
				graphics2D.draw3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.fill3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
			} else {
				graphics2D.setColor(GENE_COLOR);
				graphics2D.draw3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.fill3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.setColor(Color.DARK_GRAY);
				graphics2D.drawString(name, x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION - IMAGE_SEQUENCE_BAR_HEIGHT);
			}
			yIndex++;
		}
	}

	/**
	 * Draws the bar across the 1400-pixel width at y = 400, end labels 1 and 140000, and 14
	 * interior ticks at x = 100 * i, labelled 10000 * i.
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
		// Right-aligns the end label by digit count: 1400 - 6 * 8 = 1352.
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
			// Tick 14 stays unlabelled because 140000 - 10000 * 14 = 0 is under half a unit
			// (5000), which keeps it clear of the end label.
			if (i < num || (i == num && ((length - unit * num >= unit / 2 && useDefault) || (length - sequenceUnit * num >= sequenceUnit / 2 && !useDefault)))) {
				graphics2D.drawString(index + OFF_SET + "", x, bufferedImage.getHeight() - INDEX_POSITION);
			}
		}
	}

	/**
	 * Leaves useDefault false, width 1400, sequenceUnit 10000 and num 14, so fourteen 100-pixel
	 * ticks span the width and 14 * 10000 = 140000 = SEQUENCE_SIZE. For widths above
	 * MAX_IMAGE_WIDTH the branch keeps that span by halving the width and doubling sequenceUnit.
	 */
	private void initializeBufferedImage() {
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		imageWidth = 1400;
		useDefault = false;
		num = new Double(14).intValue();
		sequenceUnit = NORMAL_SEQUENCE_UNIT;

		if (imageWidth > MAX_IMAGE_WIDTH) {
			imageWidth = imageWidth / 2;
			sequenceUnit = sequenceUnit * 2;
			num = new Double(SEQUENCE_SIZE / sequenceUnit).intValue();
		}

		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
	}

	/**
	 * Clears the new all-black image to white and turns on antialiasing; must follow
	 * initializeBufferedImage and come before any drawing.
	 */
	private void initializeGraphics2D() {
		graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Returns a round tick step: scales the length down by powers of ten to a quotient of at most
	 * 10, returns the power if the quotient exceeds 5, otherwise divides it by the smallest even
	 * 2j that brings quotient * 2j to at least 5. For 140000 the quotient is 1.4 at 10^5, and j =
	 * 2 since 2.8 < 5 but 5.6 >= 5, giving 100000 / 4 = 25000.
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
