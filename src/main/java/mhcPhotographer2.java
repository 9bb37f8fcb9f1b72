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

/**
 * This class generates the image that decscribes the information
 * regarding the gene sequence
 */
public class mhcPhotographer2
{
	/** JPEG image format if we need transparent image, then you should use png */
	private static final String PNG = "jpg";
	/** the minimum number of units with which the graph is divided */
	private static final double MIN_NUMBER = 5.0;
	/** the maximum number of units with which the graph is divided */
	private static final double MAX_NUMBER = 10.0;
	/** the width of the image */
	private static final int IMAGE_WIDTH = 1000;
	/** the image height of the image */
	private static final int IMAGE_HEIGHT = 600;
	/** the starting position of the bar that represents the sequence */
	private static final int IMAGE_SEQUENCE_POSITION = 50;
	/** the height of the bar that represents the sequence */
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
	/** the height of the bar that represents the amplicon */
	private static final int IMAGE_AMPLICON_BAR_HEIGHT = 5;
	/** the height of the bar that represents the intron/exon */
	private static final int INTRON_EXON_BAR_HEIGHT = 5;
	/**
	 * the difference between the bars that represent adjacent amplicons
	 */
	private static final int AMPLICON_SHIFT_UNIT = 10;
	/** The height of the dark bars that denotes a SNP */
	private static final int MARKER_HEIGHT = IMAGE_SEQUENCE_BAR_HEIGHT - 2;
	/** The height of a SNP marker */
	private static final int SNP_MARKER_HEIGHT = IMAGE_SEQUENCE_BAR_HEIGHT - 4;
	/** The space between start of one index and other */
	private static final int INDEX_SPACE = 16;
	/** The length of the string at index position */
	private static final int INDEX_POSITION = 24;
	/** The length of a letter in a string */
	private static final int LETTER_WIDTH = 8;
	/** The y coordinate of the top left point of the masked sequence */
	private static final int MASKED_SEQUENCE_POSITION = IMAGE_SEQUENCE_POSITION;
	/** The y coordinate of the top left point of the intron/exon */
	private static final int INTRON_EXON_POSITION = IMAGE_SEQUENCE_POSITION
			+ IMAGE_SEQUENCE_BAR_HEIGHT + 15;
	/** The y coordinate of top left point of the amplicons */
	private static final int AMPLICON_POSITION = 150;
	/** The y coordinate of top left point of the marks in red bar */
	private static final int SNP_POSITION = IMAGE_SEQUENCE_POSITION
			+ IMAGE_SEQUENCE_BAR_HEIGHT + INTRON_EXON_BAR_HEIGHT + 60;
	/** the length of the label of the masked sequence */
	private static final int MASKED_SEQUENCE_NOTE = 50;
	/** the length of the label of the amplicons */
	private static final int AMPLICON_NOTE = 90;
	/** the length of the label of the red bar marks */
	private static final int SNP_NOTE = 70;
	/** the length of the label of the intron/exon */
	private static final int INTRON_EXON_NOTE = 110;
	/** the thickness of a SNP point */
	private static final int SNP_POINT_WIDTH = 1;
	/** Distribution is done in number of 100 bases */
	private static final int IMAGE_UNIT = 100;
	/**
	 * If the sequence is shorter than 10K, then we have to fill the image
	 * completely If not, we have to limit the image max width to 65500
	 */
	private static final int NORMAL_SEQUENCE_UNIT = 1000;
	/** JPEG max width */
	private static final int MAX_IMAGE_WIDTH = 65500;
	/** species */
	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO";
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque";
	/** The factor by which the snp count is multiplied to show the graph */
	private static final int SNP_COUNT_UNIT = 7;
	/** The image object to be rendered on the UI */
	private static BufferedImage bufferedImage;
	/** The graphics object used to draw on the image */
	private static Graphics2D graphics2D;
	/** The width of the image */
	private static int imageWidth;
	/** which unit should be used to draw a bar */
	private static boolean useDefault;
	/** number of bases between two index marks when the default scaling is used */
	private static double unit;
	/** how many parts is a sequence divided into */
	private static int num;
	/** number of bases between two index marks for long sequences */
	private static int sequenceUnit;

	/**
	 * this method generates the Image
	 * 
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception
	{
		// file to obtain gene details
		File geneFile = new File(args[0]);
		File primerFile = new File(args[1]);
		File snpDir = new File(args[2]);
		File imageFile = new File(args[3]);
		// get the GeneAnnotationVO
		GeneAnnotationVO geneAnnotationVO = null;
		geneAnnotationVO = prepDataForGraph(geneFile);
		// call to draw the image
		generateImage(geneAnnotationVO, imageFile, primerFile, snpDir);
	}

	private static GeneAnnotationVO prepDataForGraph(File geneFile)
	{
		int length;
		GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();
		geneAnnotationVO.setDrawAmplicon(true);
		geneAnnotationVO.setDrawSnp(true);
		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setDrawIntronExon(true);
		length = getSequenceLength(geneFile);
		geneAnnotationVO.setSequenceLength(length);
		return geneAnnotationVO;
	}

	private static int getSequenceLength(File geneFile)
	{
		String fileContent = FileManager.readTextFile(geneFile);
		String[] lines = fileContent.split("\n");
		// remove > line
		StringBuilder sb = new StringBuilder();
		// Line 0 is skipped as the header line. The remaining lines are trimmed and joined, so the
		// length counts sequence characters only.
		for (int i = 1; i < lines.length; i++)
		{
			sb.append(lines[i].trim());
		}
		// count all the char and take length
		return sb.toString().length();
	}

	/**
	 * sets the image width based on the sequence length
	 * 
	 * @param geneAnnotationVO
	 */
	private static void initializeBufferedImage(
			GeneAnnotationVO geneAnnotationVO)
	{
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;
		// The branches set useDefault, unit, num and sequenceUnit. Every later drawing step reads
		// these static fields, so this method must run first.
		if (geneAnnotationVO.getSequenceLength() < 10000)
		{
			// sequence length is < 10k, so fill the whole image
			unit = getUnit(geneAnnotationVO.getSequenceLength());
			// num is the number of whole units that fit into the length. The remainder is handled
			// by the label test in drawSequence.
			num = new Double(geneAnnotationVO.getSequenceLength() / unit)
					.intValue();
		}
		else
		{
			// the image width grows with the sequence length
			System.out.println("3.5");
			// Example: 50000 bases give 50000 * 100 / 1000 = 5000 pixels, with one mark every 1000
			// bases.
			imageWidth = (int) (((long) geneAnnotationVO.getSequenceLength() * IMAGE_UNIT) / NORMAL_SEQUENCE_UNIT);
			useDefault = false;
			num = new Double(geneAnnotationVO.getSequenceLength()
					/ NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;
			System.out.println(imageWidth);
			if (imageWidth > MAX_IMAGE_WIDTH)
			{
				// Past MAX_IMAGE_WIDTH the scale drops from 100 pixels per 1000 bases to 100
				// pixels per 100000 bases. Example: a 1,000,000 base sequence first gives 100000
				// pixels, which is then cut to 1000 pixels with one index mark every 100000 bases.
				imageWidth = imageWidth / IMAGE_UNIT;
				sequenceUnit = 100 * NORMAL_SEQUENCE_UNIT;
				num = new Double(geneAnnotationVO.getSequenceLength()
						/ sequenceUnit).intValue();
			}
		}
		// The clip and background in initializeGraphics2D take their size from this image, so the
		// image must be created first.
		bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT,
				BufferedImage.TYPE_USHORT_555_RGB);
	}

	/**
	 * initialize the Graphics2D object to be used later
	 * 
	 * @param geneAnnotationVO
	 */
	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO)
	{
		graphics2D = bufferedImage.createGraphics();
		// fill the background in white
		graphics2D.setBackground(Color.white);
		// A new image starts black, so clearing it to the background color gives a white canvas.
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		// create rectangle
		graphics2D.setClip(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight());
		// turn ON anti aliasing
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * this method draws the sequence line with proper markings on a bufferedimage
	 * 
	 * @param geneAnnotationVO
	 */
	private static void drawSequence(GeneAnnotationVO geneAnnotationVO)
	{
		int length = geneAnnotationVO.getSequenceLength();
		// set the color of the rect to light gray
		graphics2D.setColor(Color.LIGHT_GRAY);
		// now draw the actual sequence as a 3D rect placed 50 points above the
		// bottom, its height is the sequence bar height
		graphics2D.draw3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		graphics2D.fill3DRect(0, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(),
				IMAGE_SEQUENCE_BAR_HEIGHT, true);
		// draw 1 at the left
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight()
				- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
		// the same line drawn at the right
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage
				.getHeight()
				- IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1,
				bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION
						+ IMAGE_SEQUENCE_BAR_HEIGHT);
		// Based on the numbers populate labels on the last bar
		// calculate the length of the string that we are going to draw
		graphics2D.drawString(new Integer(length).toString(), bufferedImage
				.getWidth()
				- (new Integer(length).toString().length() * LETTER_WIDTH),
				bufferedImage.getHeight() - INDEX_POSITION);
		// draw intermediate numbers and marks
		int x = 0;
		String index = null;
		for (int i = 1; i <= num; i++)
		{
			if (useDefault)
			{
				// Default mode maps bases to pixels in proportion to imageWidth. Example: length
				// 800 with unit 100 puts mark i = 3 at 1000 / 800 * 300 = 375 pixels.
				x = Math.round(new Float((new Double(imageWidth).doubleValue() / new Double(
						length).doubleValue()) * unit * i).floatValue());
				index = (new Integer(new Double(unit * i).intValue()))
						.toString();
			}
			else
			{
				// Long mode uses a fixed pixel step of IMAGE_UNIT per mark, which matches the
				// width set in initializeBufferedImage.
				x = (IMAGE_UNIT * i);
				index = (new Integer(sequenceUnit * i)).toString();
			}
			graphics2D.drawLine(x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight()
					- IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
			// The last mark gets a label only when at least half a unit remains before the end.
			// Otherwise its number would overlap the full length already printed at the right
			// edge. The && and || grouping decides which unit is tested for each scaling mode.
			if (i < num
					|| (i == num
							&& (((length - unit * num) >= unit / 2) && useDefault) || (((length - sequenceUnit
							* num) >= (sequenceUnit / 2)) && !useDefault)))
			{
				graphics2D.drawString(index, x, bufferedImage.getHeight()
						- INDEX_POSITION);
			}
		}
	}

	/**
	 * this method draws the amplicons of the gene
	 * 
	 * @param geneAnnotationVO
	 */
	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO)
	{
		int length = geneAnnotationVO.getSequenceLength();
		// color the amplicon bars in green
		graphics2D.setColor(Color.GREEN);
		// showing the label for the purposes of understanding
		graphics2D.draw3DRect(30, AMPLICON_NOTE, 50,
				IMAGE_AMPLICON_BAR_HEIGHT, true);
		graphics2D.fill3DRect(30, AMPLICON_NOTE, 50,
				IMAGE_AMPLICON_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Amplicon", AMPLICON_NOTE, AMPLICON_NOTE
				+ IMAGE_AMPLICON_BAR_HEIGHT + 5);
		// every second amplicon is shifted up by AMPLICON_SHIFT_UNIT
		graphics2D.setColor(Color.GREEN);
		// Even-numbered amplicons sit at the base row and odd-numbered ones are raised by
		// AMPLICON_SHIFT_UNIT, so neighbouring amplicons that overlap stay apart.
		int adjustor = 0;
		// getAmplicons is iterated directly, so a null list throws.
		for (SequencePiece sequencePiece : geneAnnotationVO.getAmplicons())
		{
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;
			if (useDefault)
			{
				// rely on proportionality
				x1 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()
						/ new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()
						/ new Double(length).doubleValue() * to).floatValue());
			}
			else
			{
				// The multiplication runs before the division, so int overflow is possible only
				// when a position exceeds about 21 million.
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			// now draw a rect instead of line
			graphics2D
					.draw3DRect(x1, bufferedImage.getHeight()
							- AMPLICON_POSITION - (adjustor%2 * AMPLICON_SHIFT_UNIT), x2 - x1,
							IMAGE_AMPLICON_BAR_HEIGHT, true);
			graphics2D
					.fill3DRect(x1, bufferedImage.getHeight()
							- AMPLICON_POSITION - (adjustor%2 * AMPLICON_SHIFT_UNIT), x2 - x1,
							IMAGE_AMPLICON_BAR_HEIGHT, true);
					adjustor++;
		}
	}

	/**
	 * this method draws the intron exon portion of the image
	 * 
	 * @param geneAnnotationVO
	 */
	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO)
	{
		int length = geneAnnotationVO.getSequenceLength();
		// exons are drawn in cyan, introns in light gray
		graphics2D.setColor(Color.CYAN);
		// showing the label for the purposes of understanding
		graphics2D.draw3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);
		graphics2D.fill3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Exon", 90, INTRON_EXON_NOTE
				+ INTRON_EXON_BAR_HEIGHT + 5);
		for (SequencePiece sequencePiece : geneAnnotationVO.getIntronExons())
		{
			// substring(0, 4) throws for names shorter than four characters. Any name that does
			// not start with "Exon" is drawn as an intron.
			if (sequencePiece.getName().trim().substring(0, 4)
					.equalsIgnoreCase("Exon"))
				graphics2D.setColor(Color.CYAN);
			else
				graphics2D.setColor(Color.LIGHT_GRAY);
			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;
			if (useDefault)
			{
				// rely on proportionality
				x1 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()
						/ new Double(length).doubleValue() * from).floatValue());
				x2 = Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()
						/ new Double(length).doubleValue() * to).floatValue());
			}
			else
			{
				x1 = from * IMAGE_UNIT / sequenceUnit;
				x2 = to * IMAGE_UNIT / sequenceUnit;
			}
			// now draw a rect instead of line
			graphics2D.draw3DRect(x1, bufferedImage.getHeight()
					- INTRON_EXON_POSITION, x2 - x1, INTRON_EXON_BAR_HEIGHT,
					true);
			graphics2D.fill3DRect(x1, bufferedImage.getHeight()
					- INTRON_EXON_POSITION, x2 - x1, INTRON_EXON_BAR_HEIGHT,
					true);
		}
	}

	private static Map<String, Map<Integer, Integer>> initMap()
	{
		Map<String, Map<Integer, Integer>> spicesMap = new HashMap<String, Map<Integer, Integer>>();
		spicesMap.put("Human", new HashMap<Integer, Integer>());
		spicesMap.put("CYNO", new HashMap<Integer, Integer>());
		spicesMap.put("Rhesus-Macque", new HashMap<Integer, Integer>());
		spicesMap.put("Chinese-Rhesus", new HashMap<Integer, Integer>());
		spicesMap.put("Pigtail-Rhesus", new HashMap<Integer, Integer>());
		return spicesMap;
	}

	/**
	 * this method draws the sequence and the SNP statistics into the image and
	 * writes it to the image file.
	 * 
	 * @param geneAnnotationVO
	 * @param imageFile
	 * @param primerFile
	 * @param snpDir
	 */
	private static void generateImage(GeneAnnotationVO geneAnnotationVO,
			File imageFile, File primerFile, File snpDir)
	{
		// The map has one entry per species key, and populateMap looks these up with get. A key
		// missing here would throw when populateMap stores a count.
		Map<String, Map<Integer, Integer>> spicesMap = initMap();
		Map<Integer, Integer> positionCount = new HashMap<Integer, Integer>();
		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);
		drawSequence(geneAnnotationVO);
		// each primer line holds the amplicon name and its position
		String[] fileContent = FileManager.readTextFile(primerFile).split("\n");
		String amplicon = null;
		String[] info = null;
		for (String line : fileContent)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			info = line.split(",");
			amplicon = info[0].trim();
			// Each primer line must look like "name,position". A line with no comma throws
			// here.
			Integer position = new Integer(info[1].trim());
			// An amplicon without a CSV file adds nothing to any species row.
			if ((new File(snpDir, amplicon + ".csv")).exists())
			{
				populateMap(new File(snpDir, amplicon + ".csv"), position, spicesMap);
			}
			else
			{
				System.out.println("No file " + amplicon);
			}
		}
		drawSnpSatistics(spicesMap, geneAnnotationVO.getSequenceLength());
		writeImageToFile(imageFile);
	}

	private static void populateMap(File file, Integer position, Map<String, Map<Integer, Integer>> spicesMap)
	{
		int arbo = 0;
		int cyno = 0;
		int chineseRhesus = 0;
		int pigtailRhesus = 0;
		int rhesusMacque = 0;
		String[] data = FileManager.readTextFile(file).split("\n");
		// Only a file of exactly ten lines is read. Line 2 holds the confidence values, and lines
		// 5 to 9 hold the calls for each species in a fixed order. For any other file every count
		// stays 0, and 0 is still recorded.
		if (data.length == 10)
		{
			// The label checked here is "ARBO", while the result is stored under ARBO, which is
			// "Human".
			arbo = getHtCount(data[5], data[2], "ARBO", file.getName());
			cyno = getHtCount(data[6], data[2], CYNO, file.getName());
			chineseRhesus = getHtCount(data[7], data[2], CHINESE_RHESUS, file.getName());
			pigtailRhesus = getHtCount(data[8], data[2], PIGTAIL_RHESUS, file.getName());
			rhesusMacque = getHtCount(data[9], data[2], RHESUS_MACQUE, file.getName());
		}
		else
		{
			System.out.println("no snp : " + file.getName());
		}
		// a negative count means all calls were N, so the position is skipped
		if (arbo >= 0)
		{
			// A later primer line with the same position overwrites the earlier count.
			spicesMap.get(ARBO).put(position, arbo);
		}
		if (cyno >= 0)
		{
			spicesMap.get(CYNO).put(position, cyno);
		}
		if (chineseRhesus >= 0)
		{
			spicesMap.get(CHINESE_RHESUS).put(position, chineseRhesus);
		}
		if (pigtailRhesus >= 0)
		{
			spicesMap.get(PIGTAIL_RHESUS).put(position, pigtailRhesus);
		}
		if (rhesusMacque >= 0)
		{
			spicesMap.get(RHESUS_MACQUE).put(position, rhesusMacque);
		}
		System.out.println(file.getName() + " : " + position);
		System.out.println("Human : " + arbo);
		System.out.println("CYNO : " + cyno);
		System.out.println("Chinese-Rhesus : " + chineseRhesus);
		System.out.println("Pigtail-Rhesus : " + pigtailRhesus);
		System.out.println("Rhesus-Macque : " + rhesusMacque);
	}

	/***
	 * This method takes the data and returns the noof Heterogeneity indicating SNPs
	 * cellLine - we are obtaining the heteroity between reference cellline and this cellline
	 */
	private static int getHtCount(String data, String conf, String cellLine,
			String filename)
	{
		int count = 0;
		String[] calls = data.trim().split(",");
		String[] confs = conf.trim().split(",");
		if (!calls[0].trim().equals(cellLine))
		{
			System.out.println("wrong cellline order " + filename);
		}
		boolean allN = true;
		// Column 0 holds the cell line name. Each later call must have a matching confidence entry
		// of the form "x:number", or parsing throws.
		for (int i = 1; i < calls.length; i++)
		{
			// Integer parsing throws NumberFormatException on a value that is not a number, and
			// the whole run stops.
			int c = new Integer(confs[i].split(":")[1].trim());
			if (!calls[i].trim().startsWith("N"))
			{
				allN = false;
			}
			// A call counts as heterozygous only when it contains a "/" after its first character
			// and its confidence is at least 15.
			if (c >= 15 && calls[i].indexOf("/") > 0)
				count++;
		}
		return allN ? -1 : count;
	}

	/**
	 * this method saves the image in a JPEG format
	 */
	private static void writeImageToFile(File imageFile)
	{
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try
		{
			fileImageOutputStream = new FileImageOutputStream(imageFile);
			// next() throws NoSuchElementException if no writer exists for the format. PNG holds
			// "jpg", so the output is JPEG.
			imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write(bufferedImage);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed before the writer is disposed, and each step runs only if its
			// object was created.
			if (fileImageOutputStream != null)
			{
				try
				{
					fileImageOutputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (imageWriter != null)
			{
				imageWriter.dispose();
			}
		}
	}

	private static void drawSnpSatistics(Map<String, Map<Integer, Integer>> spicesMap, int length)
	{
		graphics2D.setColor(Color.ORANGE);
		int recYStart;
		int offSet = 100;
		Map<Integer, Integer> positionCount = null;
		// Species come out in HashMap order, so the vertical order of the rows is not fixed. Each
		// row sits 100 pixels lower than the previous one: 7 * 10 + 30.
		for (String spice : spicesMap.keySet())
		{
			if(spice.equals("Human"))
			{
				graphics2D.setColor(Color.BLACK);
				graphics2D.drawString("Human", 10, bufferedImage.getHeight() - offSet + 20);
			}
			else
			if(spice.equals("CYNO"))
			{
				graphics2D.setColor(Color.BLUE);
				graphics2D.drawString("CYNO",10,bufferedImage.getHeight() - offSet + 20);
			}
			else
			if(spice.equals("Chinese-Rhesus"))
			{
				graphics2D.setColor(Color.CYAN);
				graphics2D.drawString("Chinese-Rhesus",10,bufferedImage.getHeight() - offSet + 20);
			}
			else
			if(spice.equals("Pigtail-Rhesus"))
			{
				graphics2D.setColor(Color.GRAY);
				graphics2D.drawString("Pigtail-Rhesus",10,bufferedImage.getHeight() - offSet + 20);
			}
			else
			if(spice.equals("Rhesus-Macque"))
			{
				graphics2D.setColor(Color.GREEN);
				graphics2D.drawString("Rhesus-Macque",10,bufferedImage.getHeight() - offSet + 20);
			}
			positionCount = spicesMap.get(spice);
			//show a dark rule
			graphics2D.drawLine(0,bufferedImage.getHeight() - offSet + 3,bufferedImage.getWidth(),bufferedImage.getHeight() - offSet + 3);
			for(Integer pos: positionCount.keySet())
			{
				int x = 0;
				if (useDefault)
				{
					x = Math.round(new Float((new Double(IMAGE_WIDTH).doubleValue() / new Double(
							length).doubleValue())
							* pos).floatValue());
				}
				else
				{
					x = (pos * IMAGE_UNIT/sequenceUnit);
				}
				// the bar height is proportional to the count, capped at SNP_COUNT_UNIT * MAX_NUMBER
				recYStart = bufferedImage.getHeight() - offSet - Math.min((positionCount.get(pos)*SNP_COUNT_UNIT), (int) (SNP_COUNT_UNIT*MAX_NUMBER));
				graphics2D.drawLine(x, recYStart ,x ,bufferedImage.getHeight() - offSet + 3);
			}
			offSet = offSet + (int) (SNP_COUNT_UNIT*MAX_NUMBER) + 30; // next bar
		}
	}

	/**
	 * Picks the spacing of index marks so that a short sequence gets between about MIN_NUMBER and
	 * MAX_NUMBER marks. Example: length 800 gives num 8 at i = 2, so the unit is 100; length 300
	 * gives num 3, j becomes 1, so the unit is 100 / 2 = 50. Any length of MIN_NUMBER or less uses
	 * a unit of 1.
	 */
	private static double getUnit(int length)
	{
		double num = length;
		int i = 0;
		if (length <= MIN_NUMBER)
		{
			return 1D;
		}
		while (num > MAX_NUMBER)
		{
			i++;
			num = new Double(length / Math.pow(10, i));
		}
		if (num > MIN_NUMBER)
		{
			return Math.pow(10, i);
		}
		else
		{
			int j = 1;
			while ((j * num * 2) < MIN_NUMBER)
			{
				j++;
			}
			return Math.pow(10, i) / new Double(j * 2);
		}
	}
}
