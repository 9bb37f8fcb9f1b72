/*
 * Draws a 140000-position sequence as a 1400-by-500 PNG with a ruler bar, genes and exons on that
 * bar, per-cell-line coverage rows, a common overlap row and primer markers. Gene/exon and primer
 * inputs are header-led text files, tab- and comma-separated respectively, and coverage comes from
 * every file in a directory, one per cell line. generateImage fixes the order.
 * initializeBufferedImage sets the shared scale fields that drawSequence and each later drawing
 * method read, and each map is loaded just before the method that draws it. Later drawings paint
 * over earlier ones, so gene and exon bars cover the ruler bar.
 */
package misc;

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
	private static final int[] AMPLICON_POSITION = new int[] {125, 145, 165, 185};
	/**
	 * Primer markers sit 300 pixels above the bottom edge, at y 200 on a 500-pixel image.
	 */
	private static final int PRIMER_POSITION = 300;
	private static final int GENE_NOTE = 50;
	private static final int EXON_NOTE = 70;
	private static final int PRIMER_NOTE = 90;
	private static final int SNP_POINT_WIDTH = 1; 

	private static final int IMAGE_UNIT = 100;
	private static final int NORMAL_SEQUENCE_UNIT = 10000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final int SEQUENCE_SIZE = 140000;
	private static final int SHIFTING_UNIT = 4;
	private static final int OFF_SET = 0;

	/**
	 * Palette shared by the legends; GENE_COLOR takes index 1, green.
	 */
	private static final Color[] colors = new Color[] {Color.CYAN, Color.GREEN, Color.GRAY, Color.BLUE, Color.DARK_GRAY};
	private static final Color GENE_COLOR = colors[1];
	private static final Color EXON_COLOR = Color.RED;
	private static final Color PRIMER_COLOR = Color.ORANGE;
	private static final Color OVERLAP_COLOR = Color.BLUE;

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
	 * Positions per 100 pixels; with 10000, position 52345 maps to x 52345 * 100 / 10000 = 523.
	 */
	private int sequenceUnit;

	private Map<String, int[]> geneExonMap;
	private Map<String, Integer> primerMap;
	/**
	 * Keyed by file name up to the first dot; the key "OverlapCoverage" gets its own row and style
	 * in drawCoverage.
	 */
	private Map<String, File> coverageMap;

	private File geneExonFile;
	private File primerFile;
	private File coverageDir;
	private File outputFile;


	// constructor
	public DrawSequence(final File geneExonFile, final File primerFile, final File coverageDir, final File outputFile) {

		this.geneExonFile = geneExonFile;
		this.primerFile = primerFile;
		this.coverageDir = coverageDir;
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
		writeImageToFile(outputFile);

	}


	// map each coverage file in the coverage directory by its base name
	private void getCoverageMap(final File inputFile) {

		// HashMap iteration order is unspecified, so which cell line gets which row in
		// drawCoverage depends on hashing, not on directory order.
		coverageMap = new HashMap<String, File>();

		// Reads the field coverageDir rather than the parameter. listFiles returns null when that
		// path is not a readable directory, which makes the loop throw NullPointerException; every
		// entry, subdirectories included, is mapped.
		File[] files = coverageDir.listFiles();
		String name = null;

		for(File file : files) {
			
			// The key is the text before the first dot, so "lineA.cov.txt" becomes "lineA"; files
			// sharing that prefix overwrite each other.
			name = file.getName().split("\\.")[0];
			coverageMap.put(name, file);
			
		}

	}

	// get primer information
	private void getPrimerMap(final File inputFile) {

		primerMap = new LinkedHashMap<String, Integer>();

		String[] data = FileManager.readTextFile(inputFile).split("\n");

		for(int i = 1; i < data.length; i++) {

			String[] item = data[i].split(",");
			primerMap.put(item[0].trim(), new Integer(item[2].trim()));

		}

	}

	// get gene/exon information
	private void getGeneExonMap(final File inputFile) {

		geneExonMap = new LinkedHashMap<String, int[]>();

		String[] data = FileManager.readTextFile(inputFile).split("\n");

		// Skips the header line. Each later line must be name, start and end separated by tabs,
		// with integer start and end, or the split or parse throws; file order is kept and sets
		// drawing order in drawGeneExon.
		for(int i = 1; i < data.length; i++) {

			String[] item = data[i].split("\t");
			int[] fromTo = new int[] {new Integer(item[1].trim()), new Integer(item[2].trim())};
			geneExonMap.put(item[0].trim(), fromTo);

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

	// draw primer
	private void drawPrimer() {

		int length = SEQUENCE_SIZE;
		int x = 0;

		// draw sign
		graphics2D.setColor(PRIMER_COLOR);
		// Legend marker 2 pixels wide at x 30, y 90, with its caption at x 42 so it clears the
		// marker.
		graphics2D.drawRect(IMAGE_WIDTH * 3 / 100, PRIMER_NOTE, 2, MARKER_HEIGHT);
		graphics2D.fillRect(IMAGE_WIDTH * 3 / 100, PRIMER_NOTE, 2, MARKER_HEIGHT);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Primer", IMAGE_WIDTH * 3 / 100 + 12, PRIMER_NOTE + 8);

		// draw primers
		String name = null;
		for(Iterator<String> it = primerMap.keySet().iterator(); it.hasNext();) {

			name = it.next();
			int position = primerMap.get(name);

			if(useDefault) {

				x = Math.round(new Float((double)IMAGE_WIDTH / length * position));

			} else {

				x = position * IMAGE_UNIT / sequenceUnit;

			}

			graphics2D.setColor(PRIMER_COLOR);
			// Each primer is an unlabeled thin marker, 8 pixels tall, at y 200, positioned by the
			// same integer mapping as the other features.
			graphics2D.drawRect(x, bufferedImage.getHeight() - PRIMER_POSITION, SNP_POINT_WIDTH, MARKER_HEIGHT);
			graphics2D.fillRect(x, bufferedImage.getHeight() - PRIMER_POSITION, SNP_POINT_WIDTH, MARKER_HEIGHT);

		}

	}


	// draw coverage
	private void drawCoverage() {

		graphics2D.setColor(Color.GRAY);
		// Coverage legend entries sit at x 150, beside the gene/exon legend at x 30, with captions
		// at x 210; their 2- and 5-pixel heights match the row bars drawn below.
		graphics2D.draw3DRect(IMAGE_WIDTH * 15 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, 2, true);
		graphics2D.fill3DRect(IMAGE_WIDTH * 15 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, 2, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Individual Cell Line Coverage", IMAGE_WIDTH * 21 / 100, IMAGE_HEIGHT / 10 + 10);

		// overlap region
		graphics2D.setColor(OVERLAP_COLOR);
		graphics2D.draw3DRect(IMAGE_WIDTH * 15 / 100, IMAGE_HEIGHT / 10 + 20, IMAGE_WIDTH * 5 / 100, AMPLICON_BAR_HEIGHT, true);
		graphics2D.fill3DRect(IMAGE_WIDTH * 15 / 100, IMAGE_HEIGHT / 10 + 20, IMAGE_WIDTH * 5 / 100, AMPLICON_BAR_HEIGHT, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Common Overlap Regions", IMAGE_WIDTH * 21 / 100, IMAGE_HEIGHT / 10 + 30);


		int length = SEQUENCE_SIZE;
		int x1 = 0;
		int x2 = 0;

		File coverageFile = null;
		String[] data = null;
		int yIndex = 0;
		for(String cellLine : coverageMap.keySet()) {

			coverageFile = coverageMap.get(cellLine);
			// In each coverage line, the first two whitespace-separated tokens are start and end.
			// A blank line, or one that begins with whitespace, yields an empty first token and a
			// NumberFormatException.
			data = FileManager.readTextFile(coverageFile).split("\n");

			// The overlap entry is drawn 5 pixels tall in blue at y 350. Every other cell line is
			// a 2-pixel gray row at y 300 - 10 * yIndex, so the first is at 300 and the second at
			// 290.
			int height = cellLine.equals("OverlapCoverage") ? 5 : 2;

			int position = cellLine.equals("OverlapCoverage") ? bufferedImage.getHeight() - 150 : bufferedImage.getHeight() - 200 - yIndex * 10;
			Color color = cellLine.equals("OverlapCoverage") ? OVERLAP_COLOR : Color.GRAY;

			for(String item : data) {

				int from = new Integer((item.split("\\s+"))[0]);
				int to = new Integer((item.split("\\s+"))[1]);

				if(useDefault) {

					x1 = Math.round(new Float((double)IMAGE_WIDTH / length * from));
					x2 = Math.round(new Float((double)IMAGE_WIDTH / length * to));

				} else {

					x1 = from * IMAGE_UNIT / sequenceUnit;
					x2 = to * IMAGE_UNIT / sequenceUnit;

				}

				graphics2D.setColor(color);
				graphics2D.draw3DRect(x1, position, x2 - x1, height, true);
				graphics2D.fill3DRect(x1, position, x2 - x1, height, true);

			}

			// Only cell-line rows advance yIndex, so the overlap entry leaves no gap wherever it
			// falls in the iteration.
			if(!cellLine.equals("OverlapCoverage")) yIndex++;

		}


	}


	// draw gene/exon
	private void drawGeneExon() {

		int length = SEQUENCE_SIZE;
		int x1 = 0;
		int x2 = 0;

		// draw sign (gene)
		graphics2D.setColor(GENE_COLOR);
		// Gene and exon legend swatches are placed at x 30, y 50 and y 70, with captions at x 90.
		graphics2D.draw3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Gene", IMAGE_WIDTH * 3 / 100 + 60, IMAGE_HEIGHT / 10 + 10);

		// draw sign (exon)
		graphics2D.setColor(EXON_COLOR);
		graphics2D.draw3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10 + 20, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(IMAGE_WIDTH * 3 / 100, IMAGE_HEIGHT / 10 + 20, IMAGE_WIDTH * 5 / 100, IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.drawString("Exon", IMAGE_WIDTH * 3 / 100 + 60, IMAGE_HEIGHT / 10 + 30);

		int yIndex =0;
		String name = null;
		for(Iterator<String> it = geneExonMap.keySet().iterator(); it.hasNext();) {

			name = it.next();
			int[] positions = geneExonMap.get(name);

			int from = positions[0] - OFF_SET;
			int to = positions[1] - OFF_SET;

			// Entries whose end, after subtracting OFF_SET, is 0 are skipped and draw nothing.
			if(to == 0) continue;
			
			if(useDefault) {

				x1 = Math.round(new Float((double)IMAGE_WIDTH / length * from));
				x2 = Math.round(new Float((double)IMAGE_WIDTH / length * to));

			} else {

				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;

			}

			// Names beginning "Exon" are drawn red on the ruler bar without a label; all others
			// are green, with the name 10 pixels above the bar at y 390. Both share the bar's y
			// 400 and height, so a later entry in the file paints over an earlier one where they
			// overlap.
			if(name.startsWith("Exon")) {
				
				graphics2D.setColor(EXON_COLOR);
				graphics2D.draw3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.fill3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				
			} else {

				graphics2D.setColor(GENE_COLOR);
				graphics2D.draw3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.fill3DRect(x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
				graphics2D.setColor(Color.DARK_GRAY);
				graphics2D.drawString(name, x1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION - 10);

			}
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
		// "140000" is right-aligned at 8 pixels per digit: 1400 - 6 * 8 = 1352.
		graphics2D.drawString(new Integer(length + OFF_SET).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight() - INDEX_POSITION);	

		// middle
		for(int i = 1; i <= num; i++) {

			if(useDefault) {

				x = Math.round(new Float((double)imageWidth / length * unit * i));
				index = new Double(unit * i).intValue(); 

			} else {

				// Ticks every 100 pixels, labeled 10000, 20000 and onward.
				x = IMAGE_UNIT * i;
				index = sequenceUnit * i;

			}

			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

			// The last tick is labeled only when at least half a step remains. 140000 - 10000 * 14
			// = 0 is less than 5000, so tick 14 at x 1400 stays unlabeled beside the right-tip
			// label.
			if(i < num || (i == num && ((length - (unit * num) >= unit / 2 && useDefault) || (length - (sequenceUnit * num) >= sequenceUnit / 2 && !useDefault)))) graphics2D.drawString(index + OFF_SET + "", x, bufferedImage.getHeight() - INDEX_POSITION);

		}

	}


	// initialize image
	private void initializeBufferedImage() {

		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;

		// One pixel per 100 positions: 140000 / 100 = 1400 pixels wide, and 140000 / 10000 gives
		// 14 ticks.
		imageWidth = SEQUENCE_SIZE / 100;
		useDefault = false;
		num = new Double((double)SEQUENCE_SIZE / NORMAL_SEQUENCE_UNIT).intValue();

		sequenceUnit = NORMAL_SEQUENCE_UNIT;

		// A sequence over 6550000 positions would exceed the cap. The width is then halved and
		// sequenceUnit doubled to 20000, so x = p * 100 / 20000 = p / 200 still fits the narrower
		// L / 200 image.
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

		// Picks a tick spacing giving roughly five to ten divisions of length; lengths up to 5 get
		// spacing 1.
		if(length <= MIN_NUMBER) return 1;

		while(num > MAX_NUMBER) {

			i++;
			// Double division by growing powers of ten until the quotient is at most 10; 140000
			// passes 14000, 1400, 140 and 14, then stops at 1.4 with i = 5.
			num = new Double(length / Math.pow(10, i));

		}

		// A quotient above 5 already gives enough divisions, so 10^i is returned directly.
		if(num > MIN_NUMBER) return Math.pow(10, i);

		int j = 1;

		while((num * j * 2) < MIN_NUMBER) j++;

		// Otherwise the smallest j with num * 2j at least 5 sets the divisor. For 140000, num 1.4
		// needs j = 2 (5.6), giving 100000 / 4 = 25000, about 5.6 divisions.
		return Math.pow(10, i) / new Double(j * 2);

	}

}
