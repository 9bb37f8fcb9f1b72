/*
 * Draws one image that summarises a sequence: a ruler along the bottom scaled to the FASTA
 * sequence length and, above it, one strip per primate group with vertical lines that show how
 * many confident SNP calls differ from a reference at each amplicon position. main reads the
 * sequence length. generateImage then sizes the image, draws the ruler, reads the primer list,
 * fills a group-to-position-to-count map from per-amplicon CSV files, draws that map and writes a
 * JPEG. The image, its graphics context and the scaling mode are held in static fields, so
 * initializeBufferedImage must run before any drawing method.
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

public class mhcPhotographer3 {
	private static final String IMAGE_FORMAT = "jpg";

	private static final double MIN_NUMBER = 5;
	private static final double MAX_NUMBER = 10;

	private static final int IMAGE_WIDTH = 1000;
	private static final int IMAGE_HEIGHT = 600;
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
	 * In wide mode each ruler tick is IMAGE_UNIT pixels apart and stands for NORMAL_SEQUENCE_UNIT
	 * bases, so the image is a tenth as many pixels wide as the sequence is long. In default mode
	 * NORMAL_SEQUENCE_UNIT also equals the fixed 1000-pixel width that positions are scaled to.
	 */
	private static final int IMAGE_UNIT = 100;
	private static final int NORMAL_SEQUENCE_UNIT = 1000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO";
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque";

	/**
	 * Pixels of line height per differing call in the SNP strips.
	 */
	private static final int SNP_COUNT_UNIT = 7;

	/**
	 * Shared drawing state, set by initializeBufferedImage and read by every drawing step.
	 * useDefault chooses the fixed 1000-pixel scale over the wide scale, unit and sequenceUnit are
	 * bases per ruler tick in each mode, and num is the number of ticks.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;
	private static int imageWidth;
	private static boolean useDefault;
	private static double unit;
	private static int num;
	private static int sequenceUnit;

	/**
	 * The arguments, in order, are the FASTA file, the primer list, the folder of per-amplicon SNP
	 * CSV files and the output image path; all four are required.
	 */
	public static void main(String[] args) throws Exception {
		File fasta = new File(args[0]);
		File primerFile = new File(args[1]);
		File snpDir = new File(args[2]);
		File image = new File(args[3]);

		GeneAnnotationVO geneAnnotationVO = prepDataForGraph(fasta);

		generateImage(geneAnnotationVO, image, primerFile, snpDir);

	}

	private static GeneAnnotationVO prepDataForGraph(File fasta) {
		GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();
		geneAnnotationVO.setDrawAmplicon(true);
		geneAnnotationVO.setDrawSnp(true);
		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setDrawIntronExon(true);
		geneAnnotationVO.setSequenceLength(getSequenceLength(fasta));
		return geneAnnotationVO;
	}

	private static int getSequenceLength(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq = new StringBuilder();
		// the first line is the FASTA header
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		// Counts every character of the trimmed body lines, so a file holding only a header gives
		// 0.
		return seq.toString().length();
	}

	/**
	 * Chooses between two scales. Below 10000 bases the image stays 1000 pixels wide and getUnit
	 * picks a round tick spacing; for example, 2300 bases gives a unit of 250 and 9 ticks.
	 * Otherwise the width is length/10 pixels with a tick every 1000 bases; for example, 50000
	 * bases gives 5000 pixels and 50 ticks.
	 */
	private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO) {
		imageWidth = IMAGE_WIDTH;
		unit = 100;
		useDefault = true;
		num = 0;
		if (geneAnnotationVO.getSequenceLength() < 10000) {
			unit = getUnit(geneAnnotationVO.getSequenceLength());

			num = new Double(geneAnnotationVO.getSequenceLength() / unit).intValue();
		} else {
			System.out.println("3.5");

			// The long cast keeps length * 100 from overflowing int for lengths above about 21
			// million bases.
			imageWidth = (int) ((long) geneAnnotationVO.getSequenceLength() * IMAGE_UNIT / NORMAL_SEQUENCE_UNIT);
			useDefault = false;
			num = new Double(geneAnnotationVO.getSequenceLength() / NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;
			System.out.println(imageWidth);
			// Past 65500 pixels the scale drops a hundredfold. For example, 1,000,000 bases would
			// need 100000 pixels, so the image becomes 1000 pixels wide with a tick every 100000
			// bases and 10 ticks.
			if (imageWidth > MAX_IMAGE_WIDTH) {

				imageWidth = imageWidth / 100;
				sequenceUnit = NORMAL_SEQUENCE_UNIT * 100;
				num = new Double(geneAnnotationVO.getSequenceLength() / sequenceUnit).intValue();
			}
		}

		// TYPE_USHORT_555_RGB stores 5 bits per colour channel.
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
	}

	/**
	 * Clears the whole image to white and turns on antialiasing; it needs the image created by
	 * initializeBufferedImage.
	 */
	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {
		graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Draws the grey ruler bar 50 pixels above the bottom edge, marks base 1 and the last base at
	 * the two ends, then draws one tick per unit.
	 */
	private static void drawSequence(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// The end label is right-aligned by assuming LETTER_WIDTH pixels per digit.
		graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH,
				bufferedImage.getHeight() - INDEX_POSITION);

		int x = 0;
		String index = null;
		for (int i = 1; i <= num; i++) {
			if (useDefault) {
				// Default mode scales the tick's base position to pixels. For example, with 2300
				// bases, a unit of 250 and the fourth tick, 1000/2300*1000 = 434.78, which rounds
				// to 435.
				x = Math.round(new Float(new Double(imageWidth).doubleValue()
						/ new Double(length).doubleValue() * unit * i).floatValue());
				index = new Double(unit * i).intValue() + "";
			} else {
				// Wide mode spaces ticks a fixed IMAGE_UNIT pixels apart, matching the width of
				// length*IMAGE_UNIT/sequenceUnit pixels.
				x = IMAGE_UNIT * i;
				index = sequenceUnit * i + "";
			}

			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x,
					bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// the last label is drawn only if the remaining tail is at least half a unit long
			if ((i < num)
					|| (i == num) && ((((length - (unit * num)) >= (unit / 2.0)) && useDefault)
					|| (((length - (sequenceUnit * num)) >= (sequenceUnit / 2)) && !useDefault))) {
				// For 2300 bases num is 9, and the tail after base 2250 is 50 bases, under half of
				// 250. The tick at 2250 is drawn, but it gets no label, so it does not crowd the
				// end label.
				graphics2D.drawString(index, x, bufferedImage.getHeight() - INDEX_POSITION);
			}
		}
	}

	/**
	 * Draws a green legend swatch at the top left, then one bar for each amplicon from its start
	 * to its end position.
	 */
	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor(Color.GREEN);
		graphics2D.draw3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);
		graphics2D.fill3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Amplicon", 90, AMPLICON_NOTE + 10);
		graphics2D.setColor(Color.GREEN);
		int adjustor = 0;
		for (SequencePiece sequencePiece : geneAnnotationVO.getAmplicons()) {
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();

			int x1 = 0;
			int x2 = 0;

			// In default mode pixels per base is 1000/length, which equals imageWidth/length
			// because the width is fixed at 1000 there.
			if (useDefault) {
				x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue()
						/ new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue()
						/ new Double(length).doubleValue() * to).floatValue());
			} else {
				// Integer division truncates; for example, base 12345 at 1000 bases per tick lands
				// on pixel 1234.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			// alternate amplicons between two rows so overlapping ones stay visible
			graphics2D.draw3DRect(x1,
					bufferedImage.getHeight() - AMPLICON_POSITION - adjustor % 2 * AMPLICON_SHIFT_UNIT, x2
							- x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1,
					bufferedImage.getHeight() - AMPLICON_POSITION - adjustor % 2 * AMPLICON_SHIFT_UNIT, x2
							- x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
			adjustor++;
		}
	}

	/**
	 * Draws every intron/exon piece on one row 75 pixels above the bottom. Pieces whose trimmed
	 * name starts with "Exon", in any case, are cyan and the rest are light grey; only the exon
	 * colour gets a legend entry.
	 */
	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor(Color.CYAN);
		graphics2D.draw3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);
		graphics2D.fill3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Exon", 90, INTRON_EXON_NOTE + 10);

		for (SequencePiece sequencePiece : geneAnnotationVO.getIntronExons()) {
			// Names must have at least four characters after trimming, because substring(0, 4)
			// throws otherwise.
			if (sequencePiece.getName().trim().substring(0, 4).equalsIgnoreCase("Exon")) {
				graphics2D.setColor(Color.CYAN);
			} else {
				graphics2D.setColor(Color.LIGHT_GRAY);
			}
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;

			// Positions are scaled the same way as in drawAmplicon.
			if (useDefault) {
				x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue()
						/ new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue()
						/ new Double(length).doubleValue() * to).floatValue());
			} else {
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1,
					INTRON_EXON_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1,
					INTRON_EXON_BAR_HEIGHT, true);
		}
	}

	/**
	 * Builds one position-to-count map per group. drawSnpSatistics walks the HashMap keys, so the
	 * top-to-bottom strip order follows hash order, not the order of these puts.
	 */
	private static Map<String, Map<Integer, Integer>> initMap() {
		Map<String, Map<Integer, Integer>> spicesMap = new HashMap<String, Map<Integer, Integer>>();
		spicesMap.put(ARBO, new HashMap<Integer, Integer>());
		spicesMap.put(RHESUS_MACQUE, new HashMap<Integer, Integer>());
		spicesMap.put(CHINESE_RHESUS, new HashMap<Integer, Integer>());
		spicesMap.put(PIGTAIL_RHESUS, new HashMap<Integer, Integer>());
		return spicesMap;
	}

	/**
	 * The steps run in a fixed order: the image and scale must exist before the ruler is drawn,
	 * and every CSV file is read before the strips are drawn, because each strip needs its
	 * complete map.
	 */
	private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image,
			File primerFile, File snpDir) {
		Map<String, Map<Integer, Integer>> spicesMap = initMap();
		Map<String, String> customerSNPs = new HashMap<String, String>();
		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);
		drawSequence(geneAnnotationVO);

		String[] primers = FileManager.readTextFile(primerFile).split("\n");
		String amplicon = null;
		String[] info = null;
		// Each primer line needs at least two comma-separated fields, an amplicon name and an
		// integer position. A missing field or a non-numeric position throws and stops the run.
		for (String line : primers) {
			info = line.split(",");
			amplicon = info[0].trim();
			Integer position = new Integer(info[1].trim());
			// An amplicon without a CSV file is reported and gets no entry in any group.
			if (new File(snpDir, amplicon + ".csv").exists()) {
				populateMap(new File(snpDir, amplicon + ".csv"), position, spicesMap);
			} else {
				System.out.println("No file " + amplicon);
			}

		}
		drawSnpSatistics(spicesMap, geneAnnotationVO.getSequenceLength());
		writeImageToFile(image);
	}

	/**
	 * Reads one amplicon's CSV and records, at the amplicon's position, each group's count of
	 * differing calls. Rows are used by zero-based index: 2 holds the confidences, 6 the reference
	 * calls, and 5, 7, 8 and 9 the four groups.
	 */
	private static void populateMap(File file, Integer position,
			Map<String, Map<Integer, Integer>> spicesMap) {
		int arbo = 0;
		int chineseRhesus = 0;
		int pigtailRhesus = 0;
		int rhesusMacque = 0;
		String[] data = FileManager.readTextFile(file).split("\n");
		if (data.length == 10) {
			arbo = getDiffCount(data[5], data[6], data[2], "ARBO", file.getName());
			chineseRhesus = getDiffCount(data[7], data[6], data[2], CHINESE_RHESUS, file.getName());
			pigtailRhesus = getDiffCount(data[8], data[6], data[2], PIGTAIL_RHESUS, file.getName());
			rhesusMacque = getDiffCount(data[9], data[6], data[2], RHESUS_MACQUE, file.getName());
		}
		else System.out.println("no snp : " + file.getName());
		// A -1 from getDiffCount means the group had only N calls, so the position is left out of
		// that group's map rather than drawn as zero.
		if (arbo >= 0) {
			spicesMap.get(ARBO).put(position, arbo);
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
		System.out.println(CHINESE_RHESUS + " : " + chineseRhesus);
		System.out.println(PIGTAIL_RHESUS + " : " + pigtailRhesus);
		System.out.println(RHESUS_MACQUE + " : " + rhesusMacque);
	}

	/**
	 * Counts confident calls that differ from the reference row; returns -1 if every call is N.
	 */
	private static int getDiffCount(String data, String compareTo, String conf, String cellLine,
			String filename) {
		int count = 0;
		// Columns are matched by index across the three rows, and column 0 holds the row label.
		// The reference and confidence rows need at least as many columns as the call row.
		String[] compareCalls = compareTo.trim().split(",");
		String[] calls = data.trim().split(",");
		String[] confs = conf.trim().split(",");
		if (!calls[0].trim().equals(cellLine))
			System.out.println("wrong cellline order " + filename);
		boolean allN = true;
		for (int i = 1; i < calls.length; i++) {
			// Each confidence field carries its score after a colon, and only calls scoring 15 or
			// more are counted.
			int confidence = new Integer(confs[i].split(":")[1].trim());
			if (!calls[i].trim().startsWith("N"))
				allN = false;
			// For example, take calls A, N, G against reference A, C, T with scores 20, 30, 10.
			// The first matches, the second is N, and the third scores under 15, so the count is
			// 0. The A keeps allN false, so 0 is returned, not -1.
			if ((confidence >= 15) && isDiffCalls(calls[i].trim(), compareCalls[i].trim()))
				count++;
		}
		return allN ? -1 : count;
	}

	/**
	 * Compares only the part before a parenthesis, so "A/G (12)" and "A/G" match. An N on either
	 * side never counts as a difference.
	 */
	private static boolean isDiffCalls(String call1, String call2) {
		String firstCall = call1;
		String secondCall = call2;
		if (call1.indexOf("(") > 0) {
			firstCall = call1.split("\\(")[0].trim();
		}
		if (call2.indexOf("(") > 0) {
			secondCall = call2.split("\\(")[0].trim();
		}
		if (firstCall.equals("N") || secondCall.equals("N"))
			return false;
		if (firstCall.equals(secondCall))
			return false;
		return true;
	}

	/**
	 * Writes with the first JPEG writer that ImageIO offers. IO errors are printed, not thrown, so
	 * the run ends normally even when no file is written; the finally block closes the stream and
	 * disposes of the writer either way.
	 */
	private static void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = (ImageWriter) ImageIO.getImageWritersByFormatName(IMAGE_FORMAT).next();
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
		return;
	}

	/**
	 * Draws one horizontal strip per group, starting 100 pixels above the bottom: a coloured
	 * label, a baseline, and a vertical line at each recorded position whose height grows with the
	 * count.
	 */
	private static void drawSnpSatistics(Map<String, Map<Integer, Integer>> spicesMap, int length) {
		graphics2D.setColor(Color.ORANGE);
		int offSet = 100;
		Map<Integer, Integer> positionCount = null;
		for (String spice : spicesMap.keySet()) {
			if (spice.equals(ARBO)) {
				graphics2D.setColor(Color.BLACK);
				graphics2D.drawString(ARBO, 10, bufferedImage.getHeight() - offSet
						+ 20);
			} else if (spice.equals(CYNO)) {
				graphics2D.setColor(Color.BLUE);
				graphics2D.drawString(CYNO, 10, bufferedImage.getHeight() - offSet
						+ 20);
			} else if (spice.equals(CHINESE_RHESUS)) {
				graphics2D.setColor(Color.CYAN);
				graphics2D.drawString(CHINESE_RHESUS, 10, bufferedImage.getHeight() - offSet
						+ 20);
			} else if (spice.equals(PIGTAIL_RHESUS)) {
				graphics2D.setColor(Color.GRAY);
				graphics2D.drawString(PIGTAIL_RHESUS, 10, bufferedImage.getHeight() - offSet
						+ 20);
			} else if (spice.equals(RHESUS_MACQUE)) {
				graphics2D.setColor(Color.GREEN);
				graphics2D.drawString(RHESUS_MACQUE, 10, bufferedImage.getHeight() - offSet
						+ 20);
			}
			positionCount = spicesMap.get(spice);

			// With a 600-pixel image the four baselines sit at y 503, 403, 303 and 203.
			graphics2D.drawLine(0, bufferedImage.getHeight() - offSet + MARKER_HEIGHT - 5,
					bufferedImage.getWidth(), bufferedImage.getHeight() - offSet + MARKER_HEIGHT
							- 5);

			for (Integer pos : positionCount.keySet()) {
				int x = 0;

				// Positions are scaled the same way as in drawAmplicon.
				if (useDefault) {
					x = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue()
							/ new Double(length).doubleValue() * pos).floatValue());
				} else {
					x = pos * IMAGE_UNIT / sequenceUnit;
				}
				// bar height grows with the SNP count, capped at 70 pixels
				int recYStart = bufferedImage.getHeight() - offSet
						- Math.min(positionCount.get(pos) * SNP_COUNT_UNIT, 70);
				// A count of 4 gives a 28-pixel line, and any count of 10 or more reaches the
				// 70-pixel cap.
				graphics2D.drawLine(x, recYStart, x, bufferedImage.getHeight() - offSet
						+ MARKER_HEIGHT - 5);
			}
			// Each step leaves 70 pixels for lines plus a 30-pixel gap.
			offSet = offSet + 70 + 30;
		}
	}

	/**
	 * Picks a tick spacing for lengths under 10000, and lengths up to 5 use 1. Otherwise the loop
	 * divides by powers of ten until the leading value is at most 10, and a value above 5 returns
	 * that power; for example, 7532 gives 1000. A smaller value is multiplied by 2, 4, 6 and so on
	 * until it reaches 5, and the power is divided by that factor. For example, 2300 gives 2.3,
	 * the factor becomes 4 and the unit is 250; 1200 gives a factor of 6 and a unit of about
	 * 166.7.
	 */
	private static double getUnit(int length) {
		double num = length;
		int j = 0;
		if (length <= MIN_NUMBER) {
			return 1;
		}
		while (num > 10) {
			j++;
			// length / Math.pow is a double division, so num keeps its fraction.
			num = new Double(length / Math.pow(10, j));
		}

		if (num > MIN_NUMBER) {
			return Math.pow(10, j);
		} else {
			int i = 1;
			while (num * i * 2 < 5) {
				i++;
			}
			return Math.pow(10, j) / (new Double(i * 2));
		}
	}

}
