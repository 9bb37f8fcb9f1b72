/*
 * Draws a horizontal map of one sequence into an image file. main reads the sequence length from
 * one file and the repeat-masked pieces from a second file. generateImage then sizes the image,
 * paints a scale bar with ticks, and lays the masked pieces over it as darker segments. The sizing
 * and scale state lives in static fields: initializeBufferedImage sets them and every drawing
 * method reads them, so it must run first, then initializeGraphics2D, and only then the draw
 * calls. Helpers for per-species counts also live here: populateMap fills count maps through
 * getHtCount, and drawSnpSatistics plots them in stacked rows.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import misc.FileManager;
import misc.AnnotationPhotographer;
import misc.GeneAnnotationVO;
import misc.SequencePiece;

public class genePhotographer {

	// image parameter
	private static final String PNG = "jpg";
	/**
	 * getUnit uses these bounds to choose a tick spacing that gives the scale roughly five to ten
	 * ticks.
	 */
	private static final double MIN_NUMBER = 5;
	private static final double MAX_NUMBER = 10;

	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 600;

	/**
	 * The sequence bar uses this value as an offset up from the bottom (600 - 50 puts its top at y
	 * 550), but drawRepeatMasker uses it as an offset down from the top for its legend.
	 */
	private static final int IMAGE_SEQUENCE_POSITION = 50;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	private static final int IMAGE_AMPLICON_BAR_HEIGHT = 5;
	private static final int INTRON_EXON_BAR_HEIGHT = 5;
	private static final int AMPLICON_SHIFT_UNIT = 10;

	private static final int MARKER_HEIGHT = 8;

	private static final int SNP_MARKER_HEIGHT = 6;

	private static final int INDEX_SPACE = 16;

	private static final int INDEX_POSITION = 24;

	private static final int LETTER_WIDTH = 8;
	private static final int MASKED_SEQUENCE_POSITION = 50;
	private static final int INTRON_EXON_POSITION = 75;
	private static final int AMPLICON_POSITION = 150;
	private static final int SNP_POSITION = 125;

	private static final int MASKED_SEQUENCE_NOTE = 50;
	private static final int AMPLICON_NOTE = 90;
	private static final int SNP_NOTE = 70;
	private static final int INTRON_EXON_NOTE = 110;

	private static final int SNP_POINT_WIDTH = 1;

	/**
	 * In long-sequence mode, ticks sit IMAGE_UNIT pixels apart and each stands for sequenceUnit
	 * bases. Sequences of NORMAL_SEQUENCE_UNIT * 10 = 40000 bases or more use that mode, and
	 * MAX_IMAGE_WIDTH caps its width.
	 */
	private static final int IMAGE_UNIT = 100;
	private static final int NORMAL_SEQUENCE_UNIT = 4000;
	private static final int MAX_IMAGE_WIDTH = 65500;

	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO";
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque";
	private static final int SNP_COUNT_UNIT = 7;

	/**
	 * The image and its graphics context are shared by all the draw methods and are replaced each
	 * time the initializers run.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;

	private static int imageWidth;
	/**
	 * When true, positions map proportionally onto the 1000-pixel width with unit bases between
	 * ticks. When false, each tick is 100 pixels and sequenceUnit bases.
	 */
	private static boolean useDefault;
	private static double unit;
	private static int num;

	/**
	 * This is assigned only in long-sequence mode, so in default mode it keeps its earlier value
	 * (0 on the first run).
	 */
	private static int sequenceUnit;

	public static void main(String[] args) throws Exception {

		// Arguments in order: the sequence file, the repeat file, and the output image path.
		File fasta = new File(args[0]);
		File repeatFile = new File(args[1]);
		File image = new File(args[2]);

		GeneAnnotationVO geneAnnotationVO = prepDataForGraph(
				fasta, repeatFile);

		generateImage(geneAnnotationVO, image);

	}

	private static GeneAnnotationVO prepDataForGraph(File fasta,
			File repeatFile) {
		GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();
		// Always set, so generateImage always draws the repeat segments.
		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setSequenceLength(getSequenceLength(fasta));
		geneAnnotationVO.setRepeatMasked (AnnotationPhotographer.getRepeatMasked(repeatFile));
		return geneAnnotationVO;
	}

	/**
	 * Counts sequence characters after a single header line, so a second header inside the file
	 * would be counted as sequence.
	 */
	private static int getSequenceLength(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder lastLine = new StringBuilder();
		StringBuilder seq = new StringBuilder();
		// Starting at index 1 skips the header. trim drops carriage returns and edge spaces, and a
		// header-only or empty file gives 0.
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		return seq.toString().length();
	}

	/**
	 * Chooses the image width and tick layout from the sequence length and stores them in the
	 * static fields that the draw methods read.
	 */
	private static void initializeBufferedImage(
			GeneAnnotationVO geneAnnotationVO) {
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		// Example: a length of 1234 gives unit 166.67 and num = (int)(1234 / 166.67) = 7, all on a
		// 1000-pixel image.
		if (geneAnnotationVO.getSequenceLength() < NORMAL_SEQUENCE_UNIT * 10) {
			unit = getUnit(geneAnnotationVO.getSequenceLength());
			num = new Double((geneAnnotationVO.getSequenceLength() / unit))
					.intValue();
		} else {
			System.out.println("3.5");
			// Width is one pixel per 40 bases, so 100000 bases give 2500 pixels and 25 ticks of
			// 4000 bases. The long cast keeps length * 100 from overflowing int.
			imageWidth = (int) ((long) geneAnnotationVO.getSequenceLength() * IMAGE_UNIT
					/ NORMAL_SEQUENCE_UNIT);
			useDefault = false;
			num = new Double((geneAnnotationVO.getSequenceLength() / NORMAL_SEQUENCE_UNIT))
					.intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;
			System.out.println(imageWidth);
			// Example: 3,000,000 bases give 75000 pixels, which is over the cap, so the width
			// becomes 750 and each 100-pixel tick stands for 400000 bases, giving 7 ticks.
			if (imageWidth > MAX_IMAGE_WIDTH) {
				imageWidth = imageWidth / 100;
				sequenceUnit = NORMAL_SEQUENCE_UNIT * 100;
				num = new Double(
						(geneAnnotationVO.getSequenceLength() / sequenceUnit))
						.intValue();
			}
		}
		// This image type stores 5 bits per colour channel and has no alpha.
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT,
				BufferedImage.TYPE_USHORT_555_RGB);

	}

	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {
		// A new BufferedImage starts with all pixels zero (black), so it is cleared to the white
		// background before drawing.
		graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
	}

	private static void drawSequence(GeneAnnotationVO geneAnnotationVO) {

		int length = geneAnnotationVO.getSequenceLength();
		// draw sequence bar//
		graphics2D.setColor(Color.LIGHT_GRAY);
		// The gray bar spans the full image width, and the repeat segments are later painted over
		// it at the same y.
		graphics2D.draw3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);

		// draw range

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D
				.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage
				.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// The length label is right-aligned using an estimate of 8 pixels per digit, so "1234"
		// starts 32 pixels left of the right edge.
		graphics2D.drawString(
				new Integer(length).toString(),
				(bufferedImage.getWidth() - (new Integer(length).toString())
						.length()
						* LETTER_WIDTH),
				bufferedImage.getHeight() - INDEX_POSITION);

		// draw unit//
		int x = 0;
		String index = null;
		for (int i = 1; i <= num; i++) {
			if (useDefault) {
				// Example: for length 1234, unit 166.67 and i = 1, x = round(1000 / 1234 * 166.67)
				// = 135 and the label is 166.
				x = Math.round(new Float(
						((new Double(imageWidth).doubleValue() / (new Double(
								length).doubleValue())) * unit * i)).floatValue());
				index = new Double((unit * i)).intValue() + "";
			} else {
				// In long-sequence mode, ticks fall at fixed 100-pixel steps labelled with
				// multiples of sequenceUnit.
				x = IMAGE_UNIT * i;
				index = sequenceUnit * i + "";
			}
			graphics2D.drawLine(x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// the last mark is only labelled when at least half a unit remains
			if (!(i < num)) {
				// Example: for length 1234, 7 * 166.67 = 1166.67 leaves 67.3 bases, which is below
				// the half-unit of 83.3, so the seventh tick stays unlabelled and clear of the
				// "1234" end label.
				if (!(i == num
						&& ((((length - (unit * num) >= (unit) / 2) && (useDefault)) || (((length - (sequenceUnit
								* num) >= (sequenceUnit / 2)) && (!useDefault))))))) {
					continue;
				}
			}
			graphics2D.drawString(index, x, bufferedImage.getHeight()
					- INDEX_POSITION);

		}

	}

	/**
	 * Creates one empty position-to-count map for each of the five species keys, which are the
	 * display names.
	 */
	private static Map<String, Map<Integer, Integer>> initMap() {
		Map<String, Map<Integer, Integer>> spicesMap = new HashMap<String, Map<Integer, Integer>>();
		spicesMap.put(ARBO, new HashMap<Integer, Integer>());
		spicesMap.put(CYNO, new HashMap<Integer, Integer>());
		spicesMap.put(RHESUS_MACQUE, new HashMap<Integer, Integer>());
		spicesMap.put(CHINESE_RHESUS, new HashMap<Integer, Integer>());
		spicesMap.put(PIGTAIL_RHESUS, new HashMap<Integer, Integer>());
		return spicesMap;
	}

	private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image) {

		initMap();
		Map<String, Integer> spicesLargeFont = new HashMap<String, Integer>();
		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);

		drawSequence(geneAnnotationVO);
		
		if (geneAnnotationVO.isDrawRepeatMask()) {
			drawRepeatMasker(geneAnnotationVO);
		}

		writeImageToFile(image);

	}

	/**
	 * Draws a legend swatch near the top, then paints each masked piece as a dark segment over the
	 * sequence bar, using the same position mapping as the ticks.
	 */
	public static void drawRepeatMasker(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
		// masked sequence
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.draw3DRect(30, IMAGE_SEQUENCE_POSITION, 50,
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(30, IMAGE_SEQUENCE_POSITION, 50,
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("RepeatMasked", 90, IMAGE_SEQUENCE_POSITION + 10);
		graphics2D.setColor(Color.DARK_GRAY);
		for (SequencePiece sequencePiece : geneAnnotationVO.getRepeatMasked()) {
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;
			// In default mode, IMAGE_WIDTH equals imageWidth. Example: start 617 in a 1234-base
			// sequence maps to x = round(1000 / 1234 * 617) = 500.
			if (useDefault) {
				x1 = Math.round((new Float(
						((new Double(IMAGE_WIDTH).doubleValue() / (new Double(
								length).doubleValue())) * from)).floatValue()));
				x2 = Math.round((new Float(
						((new Double(IMAGE_WIDTH).doubleValue() / (new Double(
								length).doubleValue())) * to)).floatValue()));
			} else {
				// Integer mapping: start 8000 with sequenceUnit 4000 gives x = 8000 * 100 / 4000 =
				// 200.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			// The segment width is x2 - x1, so a piece covering less than one pixel's worth of
			// bases comes out 0 wide.
			graphics2D.draw3DRect(x1, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);

		}
	}

	/**
	 * Reads a ten-line record and stores one count per species at the given position, then prints
	 * the counts.
	 */
	private static void populateMap(File file, Integer position,
			Map<String, Map<Integer, Integer>> spicesMap) {
		int arbo = 0;
		int cyno = 0;
		int chineseRhesus = 0;
		int pigtailRhesus = 0;
		int rhesusMacque = 0;

		String[] data = FileManager.readTextFile(file).split("\n");
		// Index 2 holds the comma-separated confidence entries, and indexes 5 to 9 hold the
		// species rows in a fixed order. Any other line count leaves every count at 0, and those
		// zeros are still stored.
		if (data.length == 10) {
			arbo = getHtCount(data[5], data[2], "ARBO", file.getName());
			cyno = getHtCount(data[6], data[2], CYNO, file.getName());
			chineseRhesus = getHtCount(data[7], data[2], CHINESE_RHESUS,
					file.getName());
			pigtailRhesus = getHtCount(data[8], data[2], PIGTAIL_RHESUS,
					file.getName());
			rhesusMacque = getHtCount(data[9], data[2], RHESUS_MACQUE,
					file.getName());
		} else {
			System.out.println("no snp : " + file.getName());
		}
		// getHtCount returns -1 when a row has only N calls, and such a species gets no entry at
		// this position.
		if (arbo >= 0) {
			spicesMap.get(ARBO).put(position, arbo);
		}
		if (cyno >= 0) {
			spicesMap.get(CYNO).put(position, cyno);
		}
		if (chineseRhesus >= 0) {
			spicesMap.get(CHINESE_RHESUS).put(position, chineseRhesus);
		}
		if (pigtailRhesus >= 0) {
			spicesMap.get(PIGTAIL_RHESUS).put(position, pigtailRhesus);
		}
		if (rhesusMacque >= 0) {
			spicesMap.get(RHESUS_MACQUE).put(position, rhesusMacque);
		}
		System.out.println(file.getName() + " : " + position);
		System.out.println(ARBO + " : " + arbo);
		System.out.println(CYNO + " : " + cyno);
		System.out.println(CHINESE_RHESUS + " : " + chineseRhesus);
		System.out.println(PIGTAIL_RHESUS + " : " + pigtailRhesus);
		System.out.println(RHESUS_MACQUE + " : " + rhesusMacque);
	}

	/**
	 * Counts the calls in a species row whose confidence is at least 15 and that contain "/" after
	 * their first character.
	 */
	private static int getHtCount(String data, String conf, String cellLine,
			String filename) {
		int count = 0;
		String[] calls = data.trim().split(",");
		String[] confs = conf.trim().split(",");
		// A row whose first field is not the expected name only triggers a printed warning;
		// counting goes on.
		if (!calls[0].trim().equals(cellLine)) {
			System.out.println("wrong cellline order " + filename);
		}
		boolean allN = true;
		for (int i = 1; i < calls.length; i++) {
			// Each confidence entry must look like "label:number" and sit at the same index as its
			// call. Otherwise parsing throws.
			int c = new Integer(confs[i].split(":")[1].trim());
			if (!calls[i].trim().startsWith("N")) {
				allN = false;
			}
			if (c >= 15) {
				if (calls[i].indexOf("/") > 0) {
					count++;
				}

			}
		}
		// Example: for calls "X,A/G,N,C" with confidences "h,q:20,q:30,q:10", the result is 1. A
		// row with no calls after the name returns -1.
		return allN ? -1 : count;
	}

	
	

	/**
	 * Encodes the shared image to the given file. The stream is closed and the writer disposed
	 * even when writing fails.
	 */
	private static void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// This takes the first ImageIO writer registered for the format name in PNG.
			// Iterator.next throws NoSuchElementException when there is none.
			imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			// Write errors are only printed, so the caller continues as if the file had been
			// written.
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
	 * Plots each species in its own horizontal row: a coloured label and baseline, plus a marker
	 * per position raised by its count.
	 */
	private static void drawSnpSatistics(
			Map<String, Map<Integer, Integer>> spicesMap, int length) {
		graphics2D.setColor(Color.ORANGE);
		int offSet = 100;
		Map<Integer, Integer> positionCount = null;

		// HashMap key order is not fixed, so the order of the rows from the bottom up can differ
		// from the insertion order.
		for (String spice : spicesMap.keySet()) {
			if (spice.equals(ARBO)) {

				graphics2D.setColor(Color.BLACK);
				graphics2D.drawString(ARBO, 10, bufferedImage.getHeight()
						- offSet + 20);
			} else if (spice.equals(CYNO)) {

				graphics2D.setColor(Color.BLUE);
				graphics2D.drawString(CYNO, 10, bufferedImage.getHeight()
						- offSet + 20);
			} else if (spice.equals(CHINESE_RHESUS)) {

				graphics2D.setColor(Color.CYAN);
				graphics2D.drawString(CHINESE_RHESUS, 10,
						bufferedImage.getHeight() - offSet + 20);
			} else if (spice.equals(PIGTAIL_RHESUS)) {

				graphics2D.setColor(Color.GRAY);
				graphics2D.drawString(PIGTAIL_RHESUS, 10,
						bufferedImage.getHeight() - offSet + 20);
			} else if (spice.equals(RHESUS_MACQUE)) {

				graphics2D.setColor(Color.GREEN);
				graphics2D.drawString(RHESUS_MACQUE, 10,
						bufferedImage.getHeight() - offSet + 20);
			}
			positionCount = spicesMap.get(spice);
			//draw baseLine//
			graphics2D.drawLine(0, bufferedImage.getHeight() - offSet + 3,
					bufferedImage.getWidth(),
					bufferedImage.getHeight() - offSet + 3);

			for (Integer pos : positionCount.keySet()) {
				int x = 0;
				if (useDefault) {
					x = Math
							.round(new Float(
									((new Double(IMAGE_WIDTH).doubleValue() / (new Double(
											length).doubleValue())) * pos))
											.floatValue());
				} else {
					x = pos.intValue() * IMAGE_UNIT / sequenceUnit;
				}

				// Markers rise 7 pixels per count, capped at 70. Example: a count of 4 on the
				// first row (offSet 100) puts the marker top at 600 - 100 - 28 = 472.
				int recYStart = bufferedImage.getHeight()
						- offSet
						- Math.min(positionCount.get(pos).intValue()
								* SNP_COUNT_UNIT, 70);

				graphics2D.drawRect(x, recYStart, SNP_POINT_WIDTH,
						SNP_MARKER_HEIGHT);
				graphics2D.fillRect(x, recYStart, SNP_POINT_WIDTH,
						SNP_MARKER_HEIGHT);
			}
			// Each species row sits 100 pixels above the previous one, so five rows use offsets
			// 100 to 500.
			offSet = offSet + 70 + 30;
		}

	}

	/**
	 * Finds a power of ten, divided by an even number when needed, that splits the length into
	 * about five to ten ticks. A length of 7000 gives 1000. A length of 1234 scales to 1.234 and
	 * falls through to the halving loop.
	 */
	private static double getUnit(int length) {
		double num = length;
		int i = 0;
		if (length <= MIN_NUMBER) {
			return 1;
		}
		while (num > MAX_NUMBER) {
			i++;
			num = new Double((length / (Math.pow(10, i))));
		}
		if (num > MIN_NUMBER) {
			return Math.pow(10, i);
		} else {
			int j = 1;
			// For 1.234: j = 1 gives 2.468 and j = 2 gives 4.936, both below 5, so j stops at 3
			// and the method returns 1000 / 6 = 166.67.
			while (num * j * 2 < MIN_NUMBER) {
				j++;
			}
			return (Math.pow(10, i) / new Double(j * 2));
		}
	}

}
