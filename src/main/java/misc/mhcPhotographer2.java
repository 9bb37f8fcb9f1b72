/*
 * Renders a JPEG chart for one sequence: a numbered ruler along the bottom, and one band per
 * species of vertical bars whose heights count heterozygous calls at amplicon positions. main gets
 * the sequence length from a FASTA file. generateImage then sizes the canvas, draws the ruler,
 * reads each "amplicon,position" line of the primer file, and tallies the matching CSV in the SNP
 * directory into a per-species map keyed by position. It then draws those bars and writes the
 * file. The static image, graphics context and scale fields are shared by every drawing method, so
 * initializeBufferedImage and initializeGraphics2D must run before any drawing.
 */
package misc;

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

public class mhcPhotographer2 {
	private static final String PNG = "jpg";
	/**
	 * getUnit divides the length by powers of ten until the leading value is at most MAX_NUMBER.
	 * It then uses MIN_NUMBER to choose between a power-of-ten tick and a finer one.
	 */
	private static final double MIN_NUMBER = 5.0;
	private static final double MAX_NUMBER = 10.0;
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
	/**
	 * Vertical positions are distances up from the image bottom, and each draw call subtracts them
	 * from the height. For example, AMPLICON_POSITION 150 puts amplicon bars at y=450 of the 600
	 * px image.
	 */
	private static final int MASKED_SEQUENCE_POSITION = IMAGE_SEQUENCE_POSITION;
	private static final int INTRON_EXON_POSITION = MASKED_SEQUENCE_POSITION
			+ 25;
	private static final int AMPLICON_POSITION = MASKED_SEQUENCE_POSITION + 100;
	private static final int SNP_POSITION = MASKED_SEQUENCE_POSITION + 75;
	private static final int MASKED_SEQUENCE_NOTE = MASKED_SEQUENCE_POSITION;
	private static final int AMPLICON_NOTE = 90;
	private static final int SNP_NOTE = 70;
	private static final int INTRON_EXON_NOTE = 110;
	private static final int SNP_POINT_WIDTH = 1;
	private static final int IMAGE_UNIT = 100;
	/**
	 * Sequences of 10000 bases or more are drawn at 100 px per NORMAL_SEQUENCE_UNIT bases. Above
	 * MAX_IMAGE_WIDTH they are drawn at 100 px per 100000 bases.
	 */
	private static final int NORMAL_SEQUENCE_UNIT = 1000;
	private static final int MAX_IMAGE_WIDTH = 65500;
	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO";
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque";

	/**
	 * Each counted call adds 7 px to a bar, capped at 70, so bars stop growing after 10 counts.
	 */
	private static final int SNP_COUNT_UNIT = 7;

	/**
	 * Set by the two initialize methods and read by every draw method. Because the fields are
	 * static, only one image can be built at a time.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;

	private static int imageWidth;
	/**
	 * When useDefault is true the image is 1000 px wide with ticks every unit bases. When false,
	 * ticks fall every sequenceUnit bases, 100 px apart. num is the number of ticks.
	 */
	private static boolean useDefault;
	private static double unit;
	private static int num;
	private static int sequenceUnit;

	/**
	 * Arguments in order are the FASTA file, primer list, directory of per-amplicon CSV files and
	 * output image path. Fewer than four throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		File fasta = new File(args[0]);
		File primerFile = new File(args[1]);
		File snpDir = new File(args[2]);
		File image = new File(args[3]);

		GeneAnnotationVO geneAnnotationVO = prepDataForGraph(fasta);

		generateImage(geneAnnotationVO, image, primerFile, snpDir);
	}

	/**
	 * Turns every draw flag on and records only the sequence length. No amplicon or exon pieces
	 * are added here.
	 */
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
		for (int i = 1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}

		return seq.toString().length();
	}

	private static void initializeBufferedImage(
			GeneAnnotationVO geneAnnotationVO) {
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		// Example: length 250 gives unit 50, num 5 and width 1000. Length 52000 gives width 5200,
		// num 52 and sequenceUnit 1000; the long cast keeps length*100 from overflowing int.
		// Length 1000000 gives width 100000, which exceeds 65500, so the next branch applies.
		if (geneAnnotationVO.getSequenceLength() < 10000) {
			unit = getUnit(geneAnnotationVO.getSequenceLength());
			num = new Double(geneAnnotationVO.getSequenceLength() / unit)
					.intValue();
		} else {
			System.out.println("3.5");
			// large sequence length
			imageWidth = (int) ((long) geneAnnotationVO.getSequenceLength() * IMAGE_UNIT
					/ NORMAL_SEQUENCE_UNIT);
			useDefault = false;
			// Integer division truncates before conversion, so num is floor(length/1000).
			num = new Double(geneAnnotationVO.getSequenceLength()
					/ NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;

			System.out.println(imageWidth);
			if (imageWidth > MAX_IMAGE_WIDTH) {
				// Shrinking width by 100 while growing sequenceUnit by 100 keeps
				// pos*100/sequenceUnit aligned with the width. For example, 1000000 bases give
				// width 1000, sequenceUnit 100000 and num 10.
				imageWidth = imageWidth / IMAGE_UNIT;
				sequenceUnit = NORMAL_SEQUENCE_UNIT * IMAGE_UNIT;
				num = new Double(geneAnnotationVO.getSequenceLength()
						/ sequenceUnit).intValue();
			}
		}
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT,
				BufferedImage.TYPE_USHORT_555_RGB);
	}

	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {
		// clearRect fills with the white background. A new BufferedImage starts with all-zero
		// (black) pixels.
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

		// set color of sequence bar
		graphics2D.setColor(Color.LIGHT_GRAY);
		// set the background of sequence bar
		graphics2D.draw3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		// set graphics for draw the sequence number
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight()
				- INDEX_POSITION);

		graphics2D.drawLine(bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth() - 1, bufferedImage.getHeight()
						- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		// The length label is shifted left 8 px per digit so it ends at the right edge; for
		// example "250" starts at x=976.
		graphics2D.drawString(
				new Integer(length).toString(),
				bufferedImage.getWidth()
						- new Integer(length).toString().length()
						* LETTER_WIDTH, bufferedImage.getHeight()
						- INDEX_POSITION);

		int x = 0;
		String index = null;
		for (int i = 1; i <= num; i++) {
			// for small sequence
			if (useDefault) {
				// Scales base position unit*i to pixels. With length 250, unit 50 and i=3, this
				// gives 1000/250*50*3 = 600, labelled "150".
				x = Math.round(new Float(new Double(imageWidth).doubleValue()
						/ new Double(length).doubleValue() * unit * i)
						.floatValue());
				index = new StringBuilder().append(
						new Double(unit * i).intValue()).toString();
			} else {
				// for large sequence
				x = (IMAGE_WIDTH / 10) * i;
				index = new StringBuilder().append(sequenceUnit * i).toString();
			}

			graphics2D.drawLine(x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

			// Because && binds tighter than ||, every tick but the last is labelled. The last is
			// labelled only if at least half a unit remains before the end label. For length 250
			// the remainder is 0, so the tick at x=1000 stays bare. For length 52600 the remainder
			// 600 ≥ 500, so "52000" is drawn.
			if (i < num
					|| i == num
					&& ((length - unit * num >= unit / 2.0) && useDefault || (length
							- sequenceUnit * num >= sequenceUnit / 2) && !useDefault)) {
				graphics2D.drawString(index, x, bufferedImage.getHeight()
						- INDEX_POSITION);
			}
		}

	}

	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
		// set graphics to draw amplicon
		graphics2D.setColor(Color.GREEN);
		// Legend swatch at (30,90) with its caption to the right.
		graphics2D
				.draw3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);
		graphics2D
				.fill3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);
		// set graphics to draw the string 'amplicon'
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Amplicon", 90, AMPLICON_NOTE + 10);
		// set graphics to draw the graph for all amplicons
		graphics2D.setColor(Color.GREEN);
		int adjustor = 0;
		for (SequencePiece sequencePiece : geneAnnotationVO.getAmplicons()) {
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0, x2 = 0;
			if (useDefault) {
				// In short mode the width is 1000, so 1000/length scales bases to pixels; for
				// example, base 50 of 250 maps to x=200.
				x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT)
						.doubleValue() / new Double(length).doubleValue()
						* from).floatValue());
				x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT)
						.doubleValue() / new Double(length).doubleValue() * to)
						.floatValue());
			} else {
				// Integer division truncates, so with sequenceUnit 1000, base 1234 maps to x=123.
				x1 = (from * 100) / sequenceUnit;
				x2 = (to * 100) / sequenceUnit;
			}

			// adjustor%2 alternates rows. Even-indexed amplicons sit 150 px above the bottom and
			// odd ones 160, so neighbouring bars don't overlap.
			graphics2D.draw3DRect(x1, bufferedImage.getHeight()
					- AMPLICON_POSITION - (adjustor % 2) * AMPLICON_SHIFT_UNIT,
					x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight()
					- AMPLICON_POSITION - (adjustor % 2) * AMPLICON_SHIFT_UNIT,
					x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
			adjustor++;
		}
	}

	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
		// set graphics to draw exon & intron bar
		graphics2D.setColor(Color.CYAN);
		graphics2D.draw3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT,
				true);
		graphics2D.fill3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT,
				true);
		// set graphics to draw the string 'Exon'
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Exon", 90, INTRON_EXON_NOTE + 10);
		for (SequencePiece sequencePiece : geneAnnotationVO.getIntronExons()) {
			// Pieces whose trimmed name starts with "Exon" in any case are cyan, and others are
			// light gray. Names shorter than four characters throw
			// StringIndexOutOfBoundsException.
			if (sequencePiece.getName().trim().substring(0, 4)
					.equalsIgnoreCase("Exon")) {
				graphics2D.setColor(Color.CYAN);
			} else {
				graphics2D.setColor(Color.LIGHT_GRAY);
			}

			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0, x2 = 0;
			if (useDefault) {
				x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT)
						.doubleValue() / new Double(length).doubleValue()
						* from).floatValue());
				x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT)
						.doubleValue() / new Double(length).doubleValue() * to)
						.floatValue());
			} else {
				x1 = (from * 100) / sequenceUnit;
				x2 = (to * 100) / sequenceUnit;
			}

			graphics2D
					.draw3DRect(x1, bufferedImage.getHeight()
							- INTRON_EXON_POSITION, x2 - x1,
							INTRON_EXON_BAR_HEIGHT, true);
			graphics2D
					.fill3DRect(x1, bufferedImage.getHeight()
							- INTRON_EXON_POSITION, x2 - x1,
							INTRON_EXON_BAR_HEIGHT, true);
		}
	}

	/**
	 * populateMap writes to all five keys through get, so each must exist here or get returns
	 * null.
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

	private static void generateImage(GeneAnnotationVO geneAnnotationVO,
			File image, File primerFile, File snpDir) {
		Map<String, Map<Integer, Integer>> spicesMap = initMap();
		Map<String, String[]> confMap = new HashMap<String, String[]>();

		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);

		drawSequence(geneAnnotationVO);

		// Each non-blank line must be "amplicon,position" with an integer position, otherwise
		// NumberFormatException. Amplicons with no <name>.csv in snpDir are reported and skipped.
		String[] primers = FileManager.readTextFile(primerFile).split("\n");
		String amplicon = null;
		String[] info = null;
		for (String line : primers) {
			if (line.trim().length() == 0) {
				continue;
			}
			info = line.split(",");
			amplicon = info[0].trim();
			int position = (new Integer(info[1].trim())).intValue();
			if (new File(snpDir, new StringBuilder().append(amplicon).append(
					".csv").toString()).exists()) {
				populateMap(new File(snpDir, new StringBuilder()
						.append(amplicon).append(".csv").toString()),
						position, spicesMap);
			} else {
				System.out.println(new StringBuilder().append("No file ")
						.append(amplicon).toString());
			}
		}

		// Bars are drawn before writing, so the saved file includes ruler and bars.
		drawSnpSatistics(spicesMap, geneAnnotationVO.getSequenceLength());

		writeImageToFile(image);
	}

	private static void populateMap(File file, Integer position,
			Map<String, Map<Integer, Integer>> spicesMap) {
		String[] data;
		int arbo = 0, cyno = 0, chineseRhesus = 0, pigtailRhesus = 0, rhesusMacque = 0;
		data = FileManager.readTextFile(file).split("\n");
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
			System.out.println(new StringBuilder().append("no snp : ").append(
					file.getName()).toString());
		}

		// A negative value means getHtCount saw only N calls, so that species gets no entry here.
		// A position listed twice keeps the later file's counts.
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
		System.out.println(new StringBuilder().append(file.getName()).append(
				" : ").append(position).toString());
		System.out.println(new StringBuilder().append("Human : ").append(arbo)
				.toString());
		System.out.println(new StringBuilder().append("CYNO : ").append(cyno)
				.toString());
		System.out.println(new StringBuilder().append("Chinese-Rhesus : ")
				.append(chineseRhesus).toString());
		System.out.println(new StringBuilder().append("Pigtail-Rhesus : ")
				.append(pigtailRhesus).toString());
		System.out.println(new StringBuilder().append("Rhesus-Macque : ")
				.append(rhesusMacque).toString());

	}

	private static int getHtCount(String data, String conf, String cellLine,
			String filename) {
		int count = 0, c;
		String[] calls = data.trim().split(",");
		String[] confs = conf.trim().split(",");
		// The first field must name the species. A mismatch only prints a warning, and counting
		// continues.
		if (!calls[0].trim().equals(cellLine)) {
			System.out.println(new StringBuilder().append("wrong cellline order ").append(
					filename).toString());
		}
		boolean allN = true;
		for (int i = 1; i < calls.length; i++) {
			// Confidence field i pairs with call i, and the text after its first colon is parsed;
			// "x:20" gives 20. A field without a colon, or a shorter conf row, throws
			// ArrayIndexOutOfBoundsException.
			c = (new Integer(confs[i].split(":")[1].trim())).intValue();
			if (!calls[i].trim().startsWith("N")) {
				allN = false;
			}
			// A call counts when its confidence is at least 15 and it has '/' after the first
			// character. "A/G" with 20 counts; "A/G" with 14, or "AA", does not.
			if ((c >= 15) && (calls[i].indexOf("/") > 0)) {
				count++;
			}
		}
		// if all genotypes are N
		return allN ? -1 : count;
	}

	private static void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// An IOException is printed, not rethrown, so main finishes normally. The finally
			// block closes the stream and disposes the writer on every path.
			imageWriter = ImageIO.getImageWritersByFormatName(
					"jpg").next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileImageOutputStream != null) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (imageWriter != null) {
				imageWriter.dispose();
			}
		}
	}

	private static void drawSnpSatistics(
			Map<String, Map<Integer, Integer>> spicesMap, int length) {
		graphics2D.setColor(Color.ORANGE);
		int offSet = 100;
		int recYStart;
		Map<Integer, Integer> positionCount = null;
		int x = 0;
		// HashMap iteration order, not initMap's insertion order, decides which species takes
		// which band.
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
				graphics2D.drawString(CHINESE_RHESUS, 10, bufferedImage
						.getHeight()
						- offSet + 20);
			} else if (spice.equals(PIGTAIL_RHESUS)) {
				graphics2D.setColor(Color.GRAY);
				graphics2D.drawString(PIGTAIL_RHESUS, 10, bufferedImage
						.getHeight()
						- offSet + 20);
			} else if (spice.equals(RHESUS_MACQUE)) {
				graphics2D.setColor(Color.GREEN);
				graphics2D.drawString(RHESUS_MACQUE, 10, bufferedImage
						.getHeight()
						- offSet + 20);
			}

			positionCount = spicesMap.get(spice);
			// Baseline of this band, 3 px below its bar origin.
			graphics2D.drawLine(0, bufferedImage.getHeight() - offSet + 3,
					bufferedImage.getWidth(), bufferedImage.getHeight()
							- offSet + 3);
			for (Integer pos : positionCount.keySet()) {
				x = 0;
				if (useDefault) {
					x = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT)
							.doubleValue() / new Double(length).doubleValue()
							* pos.intValue()).floatValue());
				} else {
					x = (pos.intValue() * 100) / sequenceUnit;
				}

				// For count 4 and the first band (offSet 100), the bar runs from y=472 to the
				// baseline at y=503. Counts of 10 or more all reach 70 px above the origin.
				recYStart = bufferedImage.getHeight()
						- offSet
						- Math.min(
								positionCount.get(pos).intValue()
										* SNP_COUNT_UNIT, 70);
				graphics2D.drawLine(x, recYStart, x, bufferedImage.getHeight()
						- offSet + 3);
			}
			// Each band sits 100 px higher. Five bands use offsets 100–500; the last has its
			// baseline at y=103 and bars reaching y=30.
			offSet = offSet + 70 + 30;
		}
	}

	// chooses the tick interval of the sequence ruler for short sequences
	private static double getUnit(int length) {
		double num = length;
		int i = 0;
		// Lengths up to 5 get a tick every base.
		if (length <= MIN_NUMBER) {
			return 1;
		}
		// Example: length 700 reaches num 7 at i=2. Since 7 > 5, the tick is 100.
		while (num > MAX_NUMBER) {
			i++;
			num = new Double(length / Math.pow(10, i));
		}

		if (num > MIN_NUMBER) {
			return Math.pow(10, i);
		}

		// Otherwise j is the smallest value with num*2j ≥ 5, and the tick is 10^i/(2j). Length 250
		// gives num 2.5, j=1 and tick 50. Length 1200 gives num 1.2, j=3 and tick ≈166.67, so 7
		// ticks.
		int j = 1;
		while (num * j * 2 < MIN_NUMBER) {
			j++;
		}
		return Math.pow(10, i) / new Double(j * 2);
	}
}
