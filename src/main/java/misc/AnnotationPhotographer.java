/*
 * Reads a FASTA file and four annotation files (repeat-mask log, exon/intron table, amplicon
 * table, SNP table), builds a GeneAnnotationVO from them, and renders the annotations as
 * horizontal tracks along a scaled sequence bar in a 500-pixel-high image written through ImageIO.
 * main parses all inputs first. generateImage then sizes the image, creates the graphics context,
 * draws the sequence ruler and each enabled layer, and writes the file. The scale is chosen once
 * in initializeBufferedImage and kept in static fields (useDefault, unit, num, sequenceUnit,
 * imageWidth) that every draw method reads, so those methods must run after it. For sequences
 * under 10000 bases, positions map proportionally onto a 1000-pixel image; for longer ones they
 * map at a fixed 100 pixels per sequenceUnit bases.
 */
package misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class AnnotationPhotographer {
	/**
	 * Format name passed to ImageIO.getImageWritersByFormatName; the value, not the constant's
	 * name, picks the encoder.
	 */
	private static final String          PNG                         = "jpg";
	/**
	 * Bounds for getUnit: the length is divided by powers of ten until the quotient is at most
	 * MAX_NUMBER, and the quotient is then compared with MIN_NUMBER.
	 */
	private static final double              MIN_NUMBER                  = 5.0;
	private static final double              MAX_NUMBER                 = 10.0;
	private static final int             IMAGE_WIDTH                 = 1000;
	private static final int             IMAGE_HEIGHT                = 500;
	private static final int             IMAGE_SEQUENCE_POSITION     = 100;
	private static final int             IMAGE_SEQUENCE_BAR_HEIGHT   = 10;
	private static final int             IMAGE_AMPLICON_BAR_HEIGHT   = 5;
	private static final int             INTRON_EXON_BAR_HEIGHT    = 5;
	private static final int             AMPLICON_SHIFT_UNIT         = 10;
	private static final int             MARKER_HEIGHT               = 8;

	private static final int             SNP_MARKER_HEIGHT           = 24;

	private static final int             INDEX_SPACE                 = 16;
	private static final int             INDEX_POSITION              = 74;
	private static final int             LETTER_WIDTH                = 8;

	private static final int             MASKED_SEQUENCE_POSITION    = 100;
	private static final int             INTRON_EXON_POSITION      = 125;
	private static final int             AMPLICON_POSITION           = 150;
	private static final int             SNP_POSITION                = 60;

	/**
	 * Legend rows use these values directly as y coordinates from the top, while the track
	 * positions above are subtracted from the image height, measuring up from the bottom.
	 */
	private static final int             MASKED_SEQUENCE_NOTE        = 50;
	private static final int             AMPLICON_NOTE               = 90;
	private static final int             SNP_NOTE                    = 70;
	private static final int             INTRON_EXON_NOTE            = 110;

	private static final int             SNP_POINT_WIDTH             = 1;
	/**
	 * In long-sequence mode each tick is IMAGE_UNIT pixels apart and stands for sequenceUnit
	 * bases, so a 250000-base sequence gets 25000 pixels.
	 */
	private static final int             IMAGE_UNIT                  = 100;
	private static final int             NORMAL_SEQUENCE_UNIT        = 1000;
	/**
	 * A computed width above this makes initializeBufferedImage halve the width and double
	 * sequenceUnit.
	 */
	private static final int             MAX_IMAGE_WIDTH             = 65500;

	/**
	 * Shared drawing target and context, created by initializeBufferedImage and
	 * initializeGraphics2D and used by every draw method.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D    graphics2D;

	private static int     imageWidth;

	/**
	 * Per-run scale state: useDefault selects proportional mapping, unit is the base step between
	 * ticks in that mode, num is the tick count, and sequenceUnit is the number of bases per tick
	 * in long mode.
	 */
	private static boolean useDefault;
	private static double unit;
	private static int num;
	private static int sequenceUnit;

	//input fasta  input_mask.log input_exon.txt input_amplicon.txt snp.txt outputImage.jpg
	public static void main(String[] args) throws Exception {
		File fasta = new File(args[0]);
		File maskedFastaLog = new File(args[1]); // if no filtered regions, the format should be "No results"
		File intronExons = new File(args[2]);
		File amplicons = new File(args[3]);
		File snps = new File(args[4]);
		File image = new File (args[5]);

		GeneAnnotationVO geneAnnotationVO = prepDataForGraph(fasta,
				maskedFastaLog,
				intronExons,
				amplicons,
				snps);

		generateImage(
				geneAnnotationVO,
				image);
	}

	private static GeneAnnotationVO prepDataForGraph(
			File fasta,
			File maskedFastaLog,
			File intronExons,
			File amplicons,
			File snps) {
		GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();

		// All four layers are switched on here; generateImage checks each flag before drawing that
		// layer.
		geneAnnotationVO.setDrawAmplicon(true);
		geneAnnotationVO.setDrawSnp(true);

		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setDrawIntronExon(true);

		geneAnnotationVO.setSequenceLength(getSequenceLength(fasta));

		geneAnnotationVO.setRepeatMasked(getRepeatMasked(maskedFastaLog));

		geneAnnotationVO.setAmplicons(getAmplicons(amplicons));

		geneAnnotationVO.setSnps(getSnps(snps));

		geneAnnotationVO.setIntronExons(getIntronExons(intronExons));

		return geneAnnotationVO;
	}

	/**
	 * Skips the first line as a header. String.split drops trailing empty strings, so a final
	 * newline adds no entry, but a blank line in the middle yields too few tokens and parseSnp
	 * fails on it.
	 */
	private static List<Snp> getSnps(File snps) {
		List<Snp> snpList = new ArrayList<Snp>();

		String[] lines = FileManager.readTextFile(snps).split("\n");
		for (int i = 1, j = lines.length; i < j; i++) {
			String[] token = lines[i].split("\\s+");
			snpList.add(parseSnp(token));
		}

		return snpList;
	}

	/**
	 * Fields are name, integer position, rs identifier and a minor-allele code; 'r' marks the SNP
	 * rare and 'c' common, while any other code is only reported on standard output and the rare
	 * flag is not set here.
	 */
	private static Snp parseSnp(String[] aS) {
		Snp s = new Snp();

		s.setLocalName(aS[0].trim());
		s.setPosition(Integer.valueOf(aS[1]));
		s.setRs(aS[2].trim());
		if (aS[3].trim().equalsIgnoreCase("r"))
			s.setRare(true);
		else if (aS[3].trim().equalsIgnoreCase("c"))
			s.setRare(false);
		else
			System.out.println("unknow MAF : " + aS[3]);

		return s;
	}

	
	/**
	 * Same name, start, end rows as the amplicon table after a header line, but split on tabs
	 * after trimming, so a name may contain spaces; parseAmplicon is reused for each row.
	 */
	private static List<SequencePiece> getIntronExons(File intronExons) {
		List<SequencePiece> intronExonList = new ArrayList<SequencePiece>();

		String[] lines = FileManager.readTextFile(intronExons).split("\n");
		for(int i = 1, j = lines.length; i < j; i++) {
			String[] token = lines[i].trim().split("\t");
			intronExonList.add(parseAmplicon(token));
		}

		return intronExonList;
	}
	
	/**
	 * Header line skipped; each row is name, start and end separated by whitespace.
	 */
	private static List<SequencePiece> getAmplicons(File amplicons) {
		List<SequencePiece> ampliconList = new ArrayList<SequencePiece>();

		String[] lines = FileManager.readTextFile(amplicons).split("\n");
		for (int i = 1, j = lines.length; i < j; i++) {
			String[] token = lines[i].split("\\s+");
			ampliconList.add(parseAmplicon(token));
		}

		return ampliconList;
	}

	/**
	 * A log of one line starting with "No" means no masked regions and yields an empty list.
	 * Otherwise every line is parsed, with no header skipped.
	 */
	public static List<SequencePiece> getRepeatMasked(File maskedFastaLog) {

		List<SequencePiece> repeatMaskPositionList = new ArrayList<SequencePiece>();

		String[] matches = FileManager.readTextFile(maskedFastaLog).split("\n");
		if (matches.length == 1 && matches[0].startsWith("No"))
			return repeatMaskPositionList;

		for (int i = 0; i < matches.length; i++) {
			String[] token = matches[i].split("\\s+");
			repeatMaskPositionList.add(parseMatch(token));
		}

		return repeatMaskPositionList;
	}

	/**
	 * The first three tokens are name, start and end; start and end are base positions that the
	 * draw methods later map to pixels.
	 */
	private static SequencePiece parseAmplicon(String[] aS) {
		SequencePiece sequencePiece = new SequencePiece();

		sequencePiece.setName(aS[0].trim());
		sequencePiece.setStart(Integer.valueOf(aS[1]));
		sequencePiece.setEnd(Integer.valueOf(aS[2]));

		return sequencePiece;
	}

	/**
	 * Only zero-based columns 5 and 6 of a match line are used, as start and end, so each line
	 * needs at least seven whitespace-separated fields.
	 */
	private static SequencePiece parseMatch(String[] aS) {
		SequencePiece sequencePiece = new SequencePiece();

		sequencePiece.setStart(Integer.valueOf(aS[5]));
		sequencePiece.setEnd(Integer.valueOf(aS[6]));

		return sequencePiece;
	}

	// get sequence length from fasta
	private static int getSequenceLength(File fasta) {
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder fasta_seq = new StringBuilder();
		StringBuilder seq       = new StringBuilder();
		for(int i=1; i < lines.length; i++) {
			seq.append(lines[i].trim());
		}
		fasta_seq = seq;

		return fasta_seq.toString().length();
	}

	/**
	 * Example short case: length 3456 gets unit 500 from getUnit and num 6 on a 1000-pixel image.
	 * Example long case: 800000 bases give 80000 pixels, above MAX_IMAGE_WIDTH, so the width
	 * becomes 40000, sequenceUnit 2000 and num 400.
	 */
	private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO) {

		imageWidth = IMAGE_WIDTH;
		unit       = IMAGE_UNIT;
		useDefault = true;

		num = 0;
		// short sequences: fixed image width with a computed tick unit
		if(geneAnnotationVO.getSequenceLength() < 10000) {
			unit = getUnit(geneAnnotationVO.getSequenceLength());
			// Truncating tick count: 3456 / 500.0 = 6.912 becomes 6.
			num = new Double(geneAnnotationVO.getSequenceLength()/unit).intValue();
		} // long sequences: one tick every sequenceUnit bases, IMAGE_UNIT pixels apart
		else {
			// 100 pixels per 1000 bases: 250000 bases give a 25000-pixel image and num 250.
			imageWidth = (geneAnnotationVO.getSequenceLength() * IMAGE_UNIT) / NORMAL_SEQUENCE_UNIT;
			useDefault  =  false;
			num = new Double(geneAnnotationVO.getSequenceLength()/NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;
			if  (imageWidth > MAX_IMAGE_WIDTH) {
				imageWidth /= 2;
				sequenceUnit =  2 * NORMAL_SEQUENCE_UNIT;
				num = new Double(geneAnnotationVO.getSequenceLength()/sequenceUnit).intValue();
			}
		}
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
	}

	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {

		graphics2D = bufferedImage.createGraphics();
		// A new BufferedImage starts with all-zero pixels, which show as black, so clearing with
		// the white background is needed.
		graphics2D.setBackground(Color.WHITE);
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Draws the gray bar 100 pixels above the bottom, end ticks labelled 1 and the length, then
	 * num intermediate ticks, with labels 74 pixels above the bottom.
	 */
	private static void drawSequence(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
        int x = 0;
		String index = null;

		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT,
				true);

		graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT,
				true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION  + IMAGE_SEQUENCE_BAR_HEIGHT);

		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);

		graphics2D.drawLine(bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION,
				bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION  + IMAGE_SEQUENCE_BAR_HEIGHT);

		// Right-aligns the length label at LETTER_WIDTH pixels per digit: "3456" starts at 1000 -
		// 32 = 968.
		graphics2D.drawString(new Integer(length).toString(),
				bufferedImage.getWidth() - (new Integer(length).toString().length()
						* LETTER_WIDTH),
						bufferedImage.getHeight()
						- INDEX_POSITION);

		for (int i = 1; i <= num; i++) {
			if(useDefault) {
				// Proportional mode places tick i at imageWidth / length * unit * i; for length
				// 3456 and unit 500, tick 1 falls at 144.68, rounded to 145.
				x=Math.round(new Float(
						(new Double(imageWidth).doubleValue() / new Double(length).doubleValue()) *unit* i).floatValue());

				// The label truncates unit * i, so a unit of about 166.67 labels tick 1 as 166.
				index=new StringBuilder(String.valueOf(new Double(unit * i).intValue())).toString();
			}  else {
				// Long mode spaces ticks exactly IMAGE_UNIT pixels apart and labels them in
				// multiples of sequenceUnit.
				x=IMAGE_UNIT * i;
				index=new StringBuilder(String.valueOf(sequenceUnit * i)).toString();
			}

			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x,
					bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

			//i!=number condition is because i<number means i==number-1
			if (i<num || (i==num &&
					  	  ((length-unit*num >=unit/2.0)  && useDefault) ||
					      ((length-sequenceUnit*num>=(sequenceUnit/2)) && !useDefault)))  {
				// Every tick but the last is labelled. The last is labelled only when at least
				// half a step of sequence lies beyond it, which keeps it away from the length
				// label at the right edge; for 3456 bases, 3456 - 3000 = 456 is at least 250, so
				// 3000 is shown.
				graphics2D.drawString(index, x,
						bufferedImage.getHeight() - INDEX_POSITION);
			}
		}
	}

	/**
	 * Consecutive amplicons in list order alternate between 150 and 160 pixels above the bottom,
	 * so two neighbours never share a row.
	 */
	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();
		int adjustor = 0, x1 = 0, x2 = 0;

		graphics2D.setColor(Color.GREEN);
		// Legend swatch and caption sit at fixed coordinates near the top-left corner.
		graphics2D.draw3DRect(30, AMPLICON_NOTE,
				50,
				IMAGE_AMPLICON_BAR_HEIGHT,
				true);

		graphics2D.fill3DRect(30, AMPLICON_NOTE,
				50,
				IMAGE_AMPLICON_BAR_HEIGHT,
				true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Amplicon", 90,
				AMPLICON_NOTE + AMPLICON_SHIFT_UNIT);

		graphics2D.setColor(Color.GREEN);

		for (SequencePiece sequencePiece : geneAnnotationVO.getAmplicons()) {
			int from = sequencePiece.getStart();
			int to   = sequencePiece.getEnd();
			if(useDefault) {
				// Proportional mode uses IMAGE_WIDTH, which equals imageWidth whenever useDefault
				// is true; length 3456 and start 1728 map to x 500.
				x1=Math.round(new Float(
						(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * from).floatValue());

				x2=Math.round(new Float(
						(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * to).floatValue());
			}  else {
				// Long mode uses integer division, which truncates: start 12345 with sequenceUnit
				// 1000 maps to x 1234.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - ((adjustor % 2) * AMPLICON_SHIFT_UNIT),
					x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT,
					true);

			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - ((adjustor % 2) * AMPLICON_SHIFT_UNIT),
					x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT,
					true);

			// Only the parity of this counter is used, to pick the row.
			++adjustor;
		}
	}

	/**
	 * Every piece goes on one row 125 pixels above the bottom: cyan if its trimmed name begins
	 * with "Exon" (ignoring case), light gray otherwise. A trimmed name shorter than four
	 * characters makes substring throw.
	 */
	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor(Color.CYAN);
		graphics2D.draw3DRect(30, INTRON_EXON_NOTE,
				50,
				INTRON_EXON_BAR_HEIGHT,
				true);

		graphics2D.fill3DRect(30, INTRON_EXON_NOTE,
				50,
				INTRON_EXON_BAR_HEIGHT,
				true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Exon", 90,
				INTRON_EXON_NOTE + AMPLICON_SHIFT_UNIT);

		for (SequencePiece sequencePiece : geneAnnotationVO.getIntronExons()) {
			if(sequencePiece.getName().trim().substring(0,4).equalsIgnoreCase("Exon"))
				graphics2D.setColor(Color.CYAN);
			else
				graphics2D.setColor(Color.LIGHT_GRAY);
			int from = sequencePiece.getStart();
			int to   = sequencePiece.getEnd();

			int x1 = 0, x2 = 0;

			if(useDefault) {
				x1=Math.round(new Float(
						(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * from).floatValue());
				x2=Math.round(new Float(
						(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * to).floatValue());

			}  else {
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}

			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION,
					x2 - x1, INTRON_EXON_BAR_HEIGHT,
					true);

			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION,
					x2 - x1, INTRON_EXON_BAR_HEIGHT,
					true);
		}
	}

	private static void generateImage(GeneAnnotationVO geneAnnotationVO,
			File image) {
		// The image must exist before the graphics context is made from it. The sequence bar is
		// drawn first, then each enabled annotation layer.
		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);

		drawSequence(geneAnnotationVO);
		if (geneAnnotationVO.isDrawRepeatMask()) drawRepeatMasker(geneAnnotationVO);
		if (geneAnnotationVO.isDrawIntronExon()) drawIntronExon(geneAnnotationVO);
		if (geneAnnotationVO.isDrawAmplicon()) drawAmplicon(geneAnnotationVO);
		if (geneAnnotationVO.isDrawSnp()) drawDnSnp(geneAnnotationVO);

		writeImageToFile(image);
	}

	/**
	 * Uses the first writer ImageIO returns for the PNG format name, and next() throws if none is
	 * registered. An IOException is printed rather than rethrown, and the finally block closes the
	 * stream and disposes the writer whether or not writing succeeded.
	 */
	private static void writeImageToFile(File imageFile) {
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try {
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();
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
	 * Each SNP becomes a mark one pixel wide and 24 pixels tall, 60 pixels above the bottom; it is
	 * red when rare and black otherwise, and rare ones also get a small caret at the top.
	 */
	private static void drawDnSnp(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor(Color.ORANGE);

		for (Snp snp :  geneAnnotationVO.getSnps()) {
			if(snp.isRare())
				graphics2D.setColor(Color.RED);
			else
				graphics2D.setColor(Color.BLACK);
			int snpPosition = snp.getPosition();

			int x = 0;

			if(useDefault) {
				x = Math.round(new Float(
						(new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * snpPosition).floatValue());
			}  else {
				x = snpPosition * IMAGE_UNIT / sequenceUnit;
			}

			int recYStart = bufferedImage.getHeight() - SNP_POSITION;

			graphics2D.drawRect(x,
					recYStart,
					SNP_POINT_WIDTH,
					SNP_MARKER_HEIGHT);

			graphics2D.fillRect(x, recYStart,
					SNP_POINT_WIDTH,
					SNP_MARKER_HEIGHT);
			if(snp.isRare()) {
				// Caret points: 3 pixels left and 5 down, up to the top of the mark, then across
				// to 4 right and 5 down.
				int[] ARROW_X={x-3, x, x+1, x+4};
				int[] ARROW_Y={recYStart+5, recYStart, recYStart, recYStart+5};
				graphics2D.drawPolyline(ARROW_X, ARROW_Y, 4);
			}
		}
	}

	/**
	 * Masked regions use the same height and thickness as the sequence bar; generateImage calls
	 * this after drawSequence, so they cover the bar and any tick marks inside those regions.
	 */
	public static void drawRepeatMasker(GeneAnnotationVO geneAnnotationVO) {
		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.draw3DRect(30, MASKED_SEQUENCE_NOTE,
				50, IMAGE_SEQUENCE_BAR_HEIGHT, true);

		graphics2D.fill3DRect(30, MASKED_SEQUENCE_NOTE,
				50, IMAGE_SEQUENCE_BAR_HEIGHT, true);

		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("RepeatMasked", 90,
				MASKED_SEQUENCE_NOTE + IMAGE_SEQUENCE_BAR_HEIGHT);

		graphics2D.setColor(Color.DARK_GRAY);

		for (SequencePiece sequencePiece : geneAnnotationVO.getRepeatMasked()) {
			int from = sequencePiece.getStart();
			int to   = sequencePiece.getEnd();

			int x1 = 0, x2 = 0;

			if(useDefault) {
				x1=Math.round(new Float(
						  (new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * from).floatValue());
				x2=Math.round(new Float(
						 (new Double(IMAGE_WIDTH).doubleValue() / new Double(length).doubleValue()) * to).floatValue());

			}  else {
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}

			graphics2D.draw3DRect(x1, bufferedImage.getHeight() - MASKED_SEQUENCE_POSITION,
					x2 - x1,
					IMAGE_SEQUENCE_BAR_HEIGHT, true);

			graphics2D.fill3DRect(x1, bufferedImage.getHeight() - MASKED_SEQUENCE_POSITION,
					x2 - x1,
					IMAGE_SEQUENCE_BAR_HEIGHT, true);
		}
	}

	/**
	 * Picks the tick step for sequences under 10000 bases, and lengths up to 5 get 1. Otherwise
	 * the length is divided by 10 until the quotient q is at most 10. A quotient above 5 gives a
	 * power of ten, e.g. 7000 gives 1000. A smaller q gives 10^divisor / (2m) for the least m with
	 * 2mq >= 5: 3456 gives m 1 and a step of 500, while 1234 gives m 3 and about 166.67.
	 */
	private static double getUnit(int length) {
		double tmpUnit = length;
		int divisor = 0;
		
		if(length<=MIN_NUMBER) return 1;
		while(tmpUnit>MAX_NUMBER) {
			divisor++;
			// tmpUnit = length / 10^divisor
			tmpUnit = new Double(length / Math.pow(10,divisor));
		}
		
		// tmpUnit between 5 and 10
		if (tmpUnit>MIN_NUMBER) {
			return Math.pow(10, divisor);
		}
		else {
			int multiply_ten = 1;
			while(tmpUnit*multiply_ten*2<MIN_NUMBER)
				multiply_ten++;
			
			return Math.pow(10,divisor)/ new Double(multiply_ten*2);
		}
	}
}
