/*
 * Renders a horizontal map of one sequence as an image: a scale bar sized from the FASTA length,
 * then per-position bars counting how many high-confidence calls in each species row differ from a
 * reference row, read from one CSV per amplicon. main reads the length, and generateImage sizes
 * the image, draws the scale, fills a species-to-position-to-count map through populateMap and
 * getDiffCount, draws one track per species and writes the file. All drawing methods share the
 * static image, graphics context and scale fields, so initializeBufferedImage and then
 * initializeGraphics2D must run before any draw call. Positions become pixels either by stretching
 * the whole sequence over 1000 pixels or, for long sequences, at a fixed number of bases per
 * pixel.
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

public class mhcPhotographer3 {

	private static final String PNG = "jpg";

	/**
	 * Bounds used by getUnit when choosing a tick spacing, aiming for roughly 5 to 10 ticks along
	 * the scale.
	 */
	private static final double MIN_NUMBER = 5.0;
	private static final double  MAX_NUMBER = 10.0;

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
	 * In fixed mode one tick is drawn every IMAGE_UNIT pixels, each covering sequenceUnit bases;
	 * NORMAL_SEQUENCE_UNIT bases per tick gives 10 bases per pixel.
	 */
	private static final int IMAGE_UNIT = 100;
	private static final int NORMAL_SEQUENCE_UNIT = 1000;

	/**
	 * Widths above this switch initializeBufferedImage to a hundredfold coarser scale.
	 */
	private static final int MAX_IMAGE_WIDTH = 65500;

	private static final String ARBO = "Human";
	private static final String CYNO = "CYNO"; 
	private static final String CHINESE_RHESUS = "Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS = "Pigtail-Rhesus";
	private static final String RHESUS_MACQUE = "Rhesus-Macque"; 


	/**
	 * Pixels of bar height per differing call in a SNP track.
	 */
	private static final int SNP_COUNT_UNIT = 7;
	
	/**
	 * Shared drawing state set by initializeBufferedImage and initializeGraphics2D and read by
	 * every draw method; useDefault picks proportional scaling with unit versus fixed scaling with
	 * sequenceUnit, and num is the tick count.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;
	private static int imageWidth;
	private static boolean useDefault;
	private static double unit;
	private static int num;
	private static int sequenceUnit;

	public static void main ( String[] args )  throws Exception {

		// Arguments in order: FASTA, primer list, directory of per-amplicon SNP CSV files, output
		// image path; fewer than four throws ArrayIndexOutOfBoundsException.
		File fasta = new File ( args[0] );
		File primerFile = new File( args[1] );
		File snpDir = new File( args[2] );
		File image = new File( args[3] );

		GeneAnnotationVO geneAnnotationVO = prepDataForGraph ( fasta );
		generateImage ( geneAnnotationVO, image, primerFile, snpDir );

	}

	private static GeneAnnotationVO prepDataForGraph ( File fasta ) {

		GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();
		geneAnnotationVO.setDrawAmplicon(true);
		geneAnnotationVO.setDrawSnp(true);
		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setDrawIntronExon(true);
		geneAnnotationVO.setSequenceLength(getSequenceLength(fasta));

		return geneAnnotationVO;

	}

	/**
	 * Counts residues by joining the trimmed lines after the first, so a trailing carriage return
	 * is dropped too; any later header line would also be counted, and an empty file yields 0.
	 */
	private static int getSequenceLength(File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		StringBuilder seqLine = new StringBuilder() ;
		StringBuilder seq = new StringBuilder() ;

		// the first line is the FASTA header
		for ( int i=1; i<lines.length; i++ ) {
			seq.append(lines[i].trim());
		}

		return seq.toString().length();
	}

	private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO) {
		imageWidth = IMAGE_WIDTH;
		unit = IMAGE_UNIT;
		useDefault = true;
		num = 0;

		// Short sequences are stretched across 1000 pixels; for example length 3000 gives unit 500
		// and num 6, so ticks fall every 166.67 pixels.
		if ( geneAnnotationVO.getSequenceLength() < 10000 ) {

			unit = getUnit(geneAnnotationVO.getSequenceLength() );
			num = new Double ( geneAnnotationVO.getSequenceLength()/unit).intValue();

		} else {
			
			System.out.println("3.5");
			
			// Long sequences get 10 bases per pixel, and the long cast keeps length*100 from
			// overflowing int; for example 250000 bases gives 25000 pixels and num 250.
			imageWidth = (int)((long)geneAnnotationVO.getSequenceLength()*IMAGE_UNIT/NORMAL_SEQUENCE_UNIT);
			useDefault = false;
			num = new Double ( geneAnnotationVO.getSequenceLength()/NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit = NORMAL_SEQUENCE_UNIT;

			System.out.println(imageWidth);

			// Above the cap the scale becomes 1000 bases per pixel: 1000000 bases first gives
			// 100000 pixels, then 1000 pixels, sequenceUnit 100000 and num 10.
			if ( imageWidth > MAX_IMAGE_WIDTH ) {
				imageWidth = imageWidth/IMAGE_UNIT;
				sequenceUnit = NORMAL_SEQUENCE_UNIT*IMAGE_UNIT;
				num = new Double ( geneAnnotationVO.getSequenceLength()/sequenceUnit).intValue();
			}

		}

		bufferedImage = new BufferedImage( imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB );

	}

	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {

		graphics2D = bufferedImage.createGraphics();   
		graphics2D.setBackground( Color.white );
		// Clearing to the white background is needed because a new BufferedImage starts black.
		graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

	}

	private static void drawSequence(GeneAnnotationVO geneAnnotationVO) {

		int length = geneAnnotationVO.getSequenceLength();

		graphics2D.setColor( Color.LIGHT_GRAY );
		// The scale bar spans the full width 50 pixels above the bottom; the end ticks and labels
		// mark positions 1 and length.
		graphics2D.draw3DRect( 0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true );
		graphics2D.fill3DRect( 0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true );

		graphics2D.setColor( Color.BLACK );
		graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT );
		graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION );
		graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT );

		// Shifting left by 8 pixels per digit keeps the length label inside the right edge.
		graphics2D.drawString(new Integer( length ).toString(), bufferedImage.getWidth() - (new Integer( length ).toString().length()*LETTER_WIDTH), bufferedImage.getHeight() - INDEX_POSITION);

		int x = 0;
		String index = null;


		for ( int i = 1; i <= num; i++ ) {

			if ( useDefault ) {

				// Tick i sits at i*unit bases scaled by imageWidth/length, so with length 3000 and
				// unit 500 tick 2 lands at pixel 333, labelled 1000.
				x = Math.round(new Float(new Double (imageWidth).doubleValue()/new Double (length).doubleValue() * unit * i ).floatValue());
				index = new StringBuilder ( String.valueOf(new Double (unit * i ).intValue())).toString();

			} else {

				// Fixed mode puts a tick every 100 pixels, labelled in multiples of sequenceUnit.
				x = IMAGE_UNIT * i;
				index = new StringBuilder ( String.valueOf(sequenceUnit * i)).toString();

			}
			
			graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT );
			// the last tick is only labelled when at least half a unit remains before the end label
			if ( i < num || (i == num && (length - unit*num >= unit/2.0 && useDefault)) || ( i == num && (length - sequenceUnit*num >= sequenceUnit/2 && !useDefault))  ) {
				// With length 3000 and unit 500 the sixth tick at pixel 1000 stays unlabelled,
				// since 0 bases remain after it.
				graphics2D.drawString( index, x,  bufferedImage.getHeight() - INDEX_POSITION);
			}

		}

	}

	/**
	 * Draws a legend swatch and one bar per amplicon; proportional mode scales by 1000/length,
	 * which equals imageWidth in that mode, and fixed mode multiplies by IMAGE_UNIT before the
	 * integer division, so 25000 to 26000 with sequenceUnit 1000 spans pixels 2500 to 2600.
	 */
	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO) {

		int length = geneAnnotationVO.getSequenceLength();
		graphics2D.setColor( Color.GREEN );
		graphics2D.draw3DRect( 30, 90, 50, IMAGE_AMPLICON_BAR_HEIGHT, true );
		graphics2D.fill3DRect( 30, 90, 50, IMAGE_AMPLICON_BAR_HEIGHT, true );
		graphics2D.setColor( Color.BLACK );
		graphics2D.drawString("Amplicon", AMPLICON_NOTE, 100);

		graphics2D.setColor( Color.GREEN );

		int adjustor = 0;

		for ( SequencePiece sequencePiece : geneAnnotationVO.getAmplicons() ) {

			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;

			if ( useDefault ) {

				x1 =  Math.round(new Float(new Double (NORMAL_SEQUENCE_UNIT).doubleValue()/new Double (length).doubleValue() * from ).floatValue());
				x2 =  Math.round(new Float(new Double (NORMAL_SEQUENCE_UNIT).doubleValue()/new Double (length).doubleValue() * to ).floatValue());

			} else {

				x1 = from * IMAGE_UNIT/sequenceUnit;
				x2 = to * IMAGE_UNIT/sequenceUnit;

			}

			// alternate amplicons between two rows so neighbours don't overlap
			graphics2D.draw3DRect( x1, bufferedImage.getHeight() - AMPLICON_POSITION - adjustor%2*AMPLICON_SHIFT_UNIT, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true );
			graphics2D.fill3DRect( x1, bufferedImage.getHeight() - AMPLICON_POSITION - adjustor%2*AMPLICON_SHIFT_UNIT, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true );

			adjustor++;

		}

	}

	/**
	 * Uses the same scaling as drawAmplicon on one fixed row; pieces whose trimmed name starts
	 * with "Exon" in any case are cyan, others light gray, and a name shorter than four characters
	 * after trimming makes substring throw.
	 */
	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO) {

		int length = geneAnnotationVO.getSequenceLength();
		graphics2D.setColor( Color.CYAN );
		graphics2D.draw3DRect( 30, 110, 50, INTRON_EXON_BAR_HEIGHT, true );
		graphics2D.fill3DRect( 30, 110, 50, INTRON_EXON_BAR_HEIGHT, true );
		graphics2D.setColor( Color.BLACK );
		graphics2D.drawString("Exon", 90, 120);

		for ( SequencePiece sequencePiece : geneAnnotationVO.getIntronExons() ) {

			if ( sequencePiece.getName().trim().substring(0, 4).equalsIgnoreCase("Exon") ) {
				graphics2D.setColor( Color.CYAN );
			} else {
				graphics2D.setColor( Color.LIGHT_GRAY );
			}

			int from = sequencePiece.getStart();
			int to = sequencePiece.getEnd();
			int x1 = 0;
			int x2 = 0;

			if ( useDefault ) {

				x1 =  Math.round(new Float(new Double (NORMAL_SEQUENCE_UNIT).doubleValue()/new Double (length).doubleValue() * from ).floatValue());
				x2 =  Math.round(new Float(new Double (NORMAL_SEQUENCE_UNIT).doubleValue()/new Double (length).doubleValue() * to ).floatValue());

			} else {

				x1 = from * IMAGE_UNIT/sequenceUnit;
				x2 = to * IMAGE_UNIT/sequenceUnit;

			}

			graphics2D.draw3DRect( x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1, INTRON_EXON_BAR_HEIGHT, true );
			graphics2D.fill3DRect( x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1, INTRON_EXON_BAR_HEIGHT, true );

		}

	}

	/**
	 * Creates empty position-to-count maps for the four species populateMap writes to; its get
	 * calls rely on all four keys being present.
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
	 * The image and graphics must exist before drawSequence, and the map must be filled before
	 * drawSnpSatistics paints it.
	 */
	private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image, File primerFile, File snpDir) {

		Map<String, Map<Integer, Integer>> spicesMap =  initMap();
		Map<Integer, Integer> positionCount = new HashMap<Integer, Integer>();

		initializeBufferedImage( geneAnnotationVO ); 
		initializeGraphics2D( geneAnnotationVO );
		drawSequence(geneAnnotationVO);

		String[] primers =FileManager.readTextFile(primerFile).split("\n");
		String amplicon = null;
		String[] info = null;
		for ( String line : primers) {
			
			 // Each line must read amplicon,position with an integer second field or the split and
			 // parse throw; a final newline is harmless because split drops trailing empty
			 // strings.
			 info = line.split(",");
			 amplicon = info[0].trim();
			int position = new Integer(info[1].trim()); 
			// Amplicons without a CSV in snpDir are reported and get no bars.
			if(new File(snpDir,amplicon + ".csv").exists()){
				populateMap(new File(snpDir,amplicon + ".csv"), position, spicesMap);
			}else{
				System.out.println("No file " + amplicon);
			}
		}

		drawSnpSatistics(spicesMap, geneAnnotationVO.getSequenceLength());

		writeImageToFile(image);

	}

	/**
	 * Expects exactly 10 lines: row 2 holds confidences, row 6 the reference calls, and rows 5, 7,
	 * 8 and 9 the species compared with it. Any other line count leaves all four counts at 0, and
	 * those zeros are still stored. A count of -1 stores nothing, and a repeated position
	 * overwrites the earlier value.
	 */
	private static void populateMap(File file , Integer position, Map<String, Map<Integer, Integer>> spicesMap ) {
		int arbo = 0;
		int chineseRhesus = 0;
		int pigtailRhesus = 0;
		int rhesusMacque = 0;
		
		String[] data = FileManager.readTextFile(file).split("\n");
		if ( data.length == 10 ) {
			arbo = getDiffCount(data[5],data[6],data[2], "ARBO",file.getName());
			chineseRhesus = getDiffCount(data[7],data[6],data[2], CHINESE_RHESUS,file.getName());
			pigtailRhesus = getDiffCount(data[8],data[6],data[2], PIGTAIL_RHESUS,file.getName());
			rhesusMacque = getDiffCount(data[9],data[6],data[2], RHESUS_MACQUE,file.getName());
		}else{
			System.out.println("no snp : " + file.getName());
		}
		if(arbo >= 0 )
			spicesMap.get(ARBO).put(position, arbo);
		if(chineseRhesus >= 0 )
			spicesMap.get(CHINESE_RHESUS).put(position, chineseRhesus);
		if(pigtailRhesus >= 0 )
			spicesMap.get(PIGTAIL_RHESUS).put(position, pigtailRhesus);
		if(rhesusMacque >= 0 )
			spicesMap.get(RHESUS_MACQUE).put(position, rhesusMacque);
		
		
		System.out.println(file.getName() + " : " + position);
		System.out.println("Human : " + arbo);
		System.out.println(CHINESE_RHESUS + " : " + chineseRhesus);
		System.out.println(PIGTAIL_RHESUS + " : " + pigtailRhesus);
		System.out.println(RHESUS_MACQUE +" : " + rhesusMacque);

	}

	/**
	 * Column 0 is the row label, checked only by a printed warning; from column 1 on, a call
	 * counts when its confidence (the integer after ':' in the matching conf cell) is at least 15
	 * and isDiffCalls says it differs from the reference. Example: calls A,N,G against A,C,T with
	 * confidences 20,30,20 give 1, only G versus T counting. A row with no data columns also
	 * returns -1.
	 */
	private static int getDiffCount(String data , String compareTo, String conf, String cellLine,String filename) {

		int count = 0 ;
		String[] compareCalls = compareTo.trim().split(",");
		String[] calls = data.trim().split(",");
		String[] confs = conf.trim().split(",");
		if(!calls[0].trim().equals(cellLine)) System.out.println("wrong cellline order " + filename);
		boolean allN = true;
		for(int i = 1; i < calls.length; i++){
			int c = new Integer(confs[i].split(":")[1].trim());
			
			if(!calls[i].trim().startsWith("N")) allN = false;
			if(c >= 15 && isDiffCalls(calls[i].trim(),compareCalls[i].trim())) {
				count++;
			}
		}

		// -1 marks a cell line without any usable call
		return allN ? -1 : count;

	}

	/**
	 * Compares calls after dropping any text from a '(' that is not the first character, so A(12)
	 * becomes A; an N on either side never counts as a difference.
	 */
	private static boolean isDiffCalls ( String call1 , String call2 ) {
		String a = call1; 
		String b = call2;
		if ( call1.indexOf("(") > 0 ) a = call1.split("\\(")[0].trim();
		if(call2.indexOf("(") > 0)  b = call2.split("\\(")[0].trim();
		if ( a.equals("N") || b.equals("N")  )
			return false ;

		if ( a.equals(b) ) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the first ImageIO writer for the format named by PNG, and next() throws
	 * NoSuchElementException if none exists. IOExceptions are printed rather than thrown, so
	 * callers cannot see a failed write; the finally block closes the stream and then disposes the
	 * writer.
	 */
	private static void writeImageToFile(File imageFile) {

		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;

		try {

			fileImageOutputStream = new FileImageOutputStream(imageFile);
			imageWriter = ImageIO.getImageWritersByFormatName ( PNG ).next();
			imageWriter.setOutput(fileImageOutputStream);
			imageWriter.write( bufferedImage );

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			if ( fileImageOutputStream != null ) {
				try {
					fileImageOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace(); 
				}
			}
			if ( imageWriter != null ) {
				imageWriter.dispose();
			}

		}

	}


	/**
	 * Draws one track per species in HashMap key order, which is not insertion order. Each track
	 * has a baseline 3 pixels below its offSet row and one vertical line per position, rising 7
	 * pixels per count and capped at 70. offSet starts at 100 and grows by 100, so with height 600
	 * the four baselines sit at y 503, 403, 303 and 203, and a count of 4 draws a 28-pixel line.
	 */
	private static void drawSnpSatistics ( Map<String, Map<Integer, Integer>> spicesMap, int length ) {

		graphics2D.setColor( Color.ORANGE );

		int x = 0;
		int recYStart = 0;
		int offSet = AMPLICON_POSITION -50;

		Map<Integer, Integer> positionCount = null;


		for ( String spice: spicesMap.keySet() ) {

			if ( spice.equals(ARBO) ) {
				graphics2D.setColor( Color.BLACK );
				graphics2D.drawString(ARBO, 10, bufferedImage.getHeight() - offSet + 20 );
			} else if ( spice.equals(CYNO) ) {
				graphics2D.setColor( Color.BLUE );
				graphics2D.drawString(CYNO, 10, bufferedImage.getHeight() - offSet + 20 );
			} else if ( spice.equals(CHINESE_RHESUS)  ) {
				graphics2D.setColor( Color.CYAN );
				graphics2D.drawString(CHINESE_RHESUS, 10, bufferedImage.getHeight() - offSet + 20 );
			} else if ( spice.equals(PIGTAIL_RHESUS) ){
				graphics2D.setColor( Color.GRAY );
				graphics2D.drawString(PIGTAIL_RHESUS, 10, bufferedImage.getHeight() - offSet + 20 );
			} else if ( spice.equals(RHESUS_MACQUE) ){
				graphics2D.setColor( Color.GREEN );
				graphics2D.drawString(RHESUS_MACQUE, 10, bufferedImage.getHeight() - offSet + 20 );
				
			}
			positionCount = spicesMap.get(spice);

			graphics2D.drawLine( 0, bufferedImage.getHeight() - offSet + 3, bufferedImage.getWidth(), bufferedImage.getHeight() - offSet + 3 );

			for ( Integer pos : positionCount.keySet() ) {

				x = 0; 

				if ( useDefault ) {

					// Same position-to-pixel scaling as drawAmplicon.
					x = Math.round(new Float(new Double (NORMAL_SEQUENCE_UNIT).doubleValue()/new Double (length).doubleValue() * pos ).floatValue());

				} else {

					x = pos * IMAGE_UNIT/sequenceUnit;

				}
				
				// bar height grows with the SNP count, capped at 70 pixels
				recYStart = bufferedImage.getHeight() - offSet - Math.min(positionCount.get(pos)*SNP_COUNT_UNIT, 70);

				graphics2D.drawLine( x, recYStart, x, bufferedImage.getHeight() - offSet + 3 );

			}

			offSet = offSet + 70 + 30;

		}

	}

	/**
	 * Divides length by powers of ten until the quotient is at most 10; above 5 that power is the
	 * unit, otherwise it is split by 2, 4, 6 and so on until at least 5 ticks fit. Example: 3000
	 * gives quotient 3 at 1000 and unit 500 (6 ticks); 800 gives unit 100; 1200 gives quotient
	 * 1.2, j 3 and unit about 166.7.
	 */
	private static double getUnit ( int length ) {

		double num = length;

		int i = 0;

		if ( length <= 5 ) {
			return 1d;
		}

		while ( num > MAX_NUMBER ) {

			i++; 
			num = new Double ( length/Math.pow(10, i) ); 

		}

		if ( num > MIN_NUMBER ) {
			return  Math.pow(10, i);
		} else {
			int j = 1;

			while ( 2 * j * num < MIN_NUMBER ) {
				j++;
			}

			return Math.pow(10, i)/new Double(2 * j );

		}

	}
}
