/*
 * Draws an overview picture of one sequence. It reads a FASTA-style file only to learn the
 * sequence length and picks a horizontal scale from that length. It then draws a ruler bar along
 * the bottom. For each amplicon listed in a comma-separated primer file, it reads the matching CSV
 * from a directory, counts qualifying calls for five species rows and plots one marker per
 * amplicon position in each row. The image, its Graphics2D and the scale live in static fields, so
 * generateImage must call initializeBufferedImage, then initializeGraphics2D, then the draw
 * methods, and write the file last.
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

public class mhcPhotographer
{
	/**
	 * Format name handed to ImageIO.getImageWritersByFormatName when the image is written; its
	 * value is what selects the writer, whatever the constant is called.
	 */
	private static final String PNG="jpg";
	private static final double MIN_NUMBER=5;
	private static final double MAX_NUMBER=10;
	private static final int IMAGE_WIDTH=1000;
	private static final int IMAGE_HEIGHT=600;
	private static final int IMAGE_SEQUENCE_POSITION=50;
	private static final int IMAGE_SEQUENCE_BAR_HEIGHT=10;
	private static final int IMAGE_AMPLICON_BAR_HEIGHT=5;
	private static final int INTRON_EXON_BAR_HEIGHT=5;
	private static final int AMPLICON_SHIFT_UNIT=10;
	private static final int MARKER_HEIGHT=8;
	private static final int SNP_MARKER_HEIGHT=6;
	private static final int INDEX_SPACE=16;
	private static final int INDEX_POSITION=24;
	private static final int LETTER_WIDTH=8;
	private static final int MASKED_SEQUENCE_POSITION=50;
	private static final int INTRON_EXON_POSITION=75;
	private static final int AMPLICON_POSITION=150;
	private static final int SNP_POSITION=125;
	private static final int MASKED_SEQUENCE_NOTE=50;
	private static final int AMPLICON_NOTE=90;
	private static final int SNP_NOTE=70;
	private static final int INTRON_EXON_NOTE=110;
	private static final int SNP_POINT_WIDTH=1;
	private static final int IMAGE_UNIT=100;
	private static final int NORMAL_SEQUENCE_UNIT=1000;
	/**
	 * Once a scaled width exceeds this, initializeBufferedImage switches to a hundred times
	 * coarser scale.
	 */
	private static final int MAX_IMAGE_WIDTH=65500;
	private static final String ARBO="Human";
	private static final String CYNO="CYNO";
	private static final String CHINESE_RHESUS="Chinese-Rhesus";
	private static final String PIGTAIL_RHESUS="Pigtail-Rhesus";
	private static final String RHESUS_MACQUE="Rhesus-Macque";
	/**
	 * Pixels a SNP marker is raised per counted call, capped at 70 pixels in drawSnpSatistics.
	 */
	private static final int SNP_COUNT_UNIT=7;
	/**
	 * Shared drawing state; initializeBufferedImage sets the image and scale fields, and every
	 * draw method reads them, so that method must run first.
	 */
	private static BufferedImage bufferedImage;
	private static Graphics2D graphics2D;
	private static int imageWidth;
	/**
	 * True when the sequence is shorter than 10000 bases; positions are then stretched over 1000
	 * pixels, otherwise each sequenceUnit bases take a fixed 100 pixels.
	 */
	private static boolean useDefault;
	private static double unit;
	private static int num;
	/**
	 * Bases per 100 pixels in the fixed-scale mode; it is only assigned in that mode.
	 */
	private static int sequenceUnit;
	
	/**
	 * Arguments in order: sequence file, primer file, directory of per-amplicon CSV files, output
	 * image path. Fewer than four arguments throw ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception
	{
		File fasta=new File(args[0]);
		File primerFile=new File(args[1]); 
		File snpDir=new File(args[2]);
		File image;
		image=new File(args[3]);
		GeneAnnotationVO geneAnnotationVO;
		geneAnnotationVO=prepDataForGraph(fasta);
		generateImage(geneAnnotationVO,image,primerFile,snpDir);
	}
	/**
	 * Sets the drawing flags and stores the sequence length; amplicon and exon lists are not
	 * filled here.
	 */
	private static GeneAnnotationVO prepDataForGraph(File fasta)
	{
		GeneAnnotationVO geneAnnotationVO;
		geneAnnotationVO=new GeneAnnotationVO();
		geneAnnotationVO.setDrawAmplicon(true);
		geneAnnotationVO.setDrawSnp(true);
		geneAnnotationVO.setDrawRepeatMask(true);
		geneAnnotationVO.setDrawIntronExon(true);
	    geneAnnotationVO.setSequenceLength(getSequenceLength(fasta));                  
		return geneAnnotationVO;
	}
	/**
	 * Skips the first line as a header and joins the trimmed remaining lines. For example, a
	 * header plus lines of 60 and 40 letters gives 100; a file with only a header gives 0.
	 */
	private static int getSequenceLength(File fasta)
	{
		String[] lines=FileManager.readTextFile(fasta).split("\n");
		StringBuilder masked=new StringBuilder();
		StringBuilder seq=new StringBuilder();
		for(int i=1;i<lines.length;i++)
		{
			seq.append(lines[i].trim());
		}
		return seq.toString().length();
	}
	/**
	 * Chooses the width and tick spacing. For 3456 bases: width 1000, getUnit gives 500, and num
	 * is 6, since 6.912 is truncated. For 250000 bases: width 250000*100/1000 = 25000 px, with a
	 * tick every 1000 bases, giving 250 ticks.
	 */
	private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO)
	{
		imageWidth=IMAGE_WIDTH;
		unit=IMAGE_UNIT;
		useDefault=true;
		num=0;
		if(geneAnnotationVO.getSequenceLength()<10000)
		{
			unit=getUnit(geneAnnotationVO.getSequenceLength());
			// Dividing by the double unit makes this a floating division, and intValue then
			// truncates.
			num=new Double(geneAnnotationVO.getSequenceLength()/unit).intValue();
			
		}
		else
		{
			System.out.println("3.5");
			// The long cast keeps length*100 from overflowing int for very long sequences.
			imageWidth=(int)((long)geneAnnotationVO.getSequenceLength()*IMAGE_UNIT/NORMAL_SEQUENCE_UNIT);
			useDefault=false;
			// Integer division happens before the Double is built, so the count is already
			// truncated.
			num=new Double(geneAnnotationVO.getSequenceLength()/NORMAL_SEQUENCE_UNIT).intValue();
			sequenceUnit=NORMAL_SEQUENCE_UNIT;
			System.out.println(imageWidth);
			// Example: 1000000 bases gives 100000 px, which is over the limit, so the width
			// becomes 1000, each tick covers 100000 bases, and there are 10 ticks.
			if(imageWidth>MAX_IMAGE_WIDTH)
			{
				imageWidth=imageWidth/IMAGE_UNIT;
				sequenceUnit=NORMAL_SEQUENCE_UNIT*IMAGE_UNIT;
				num=new Double(geneAnnotationVO.getSequenceLength()/sequenceUnit).intValue();
			}
		}
		// The image height is fixed at 600 whatever the width.
		bufferedImage=new BufferedImage(imageWidth,IMAGE_HEIGHT,BufferedImage.TYPE_USHORT_555_RGB);
	}
	private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO)
	{
		graphics2D=bufferedImage.createGraphics();
		graphics2D.setBackground(Color.white);
		// clearRect fills with the background colour, so the canvas starts white.
		graphics2D.clearRect(0,0,bufferedImage.getWidth(),bufferedImage.getHeight());
		graphics2D.setClip(0,0,bufferedImage.getWidth(),bufferedImage.getHeight());
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	}
	/**
	 * Draws the bottom ruler, labelling 1 at the left end and the full length at the right end,
	 * shifted left by 8 pixels per digit.
	 */
	private static void drawSequence(GeneAnnotationVO geneAnnotationVO)
	{
		int length=geneAnnotationVO.getSequenceLength();
		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.draw3DRect(0,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION,bufferedImage.getWidth(),IMAGE_SEQUENCE_BAR_HEIGHT,true);
		graphics2D.fill3DRect(0,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION,bufferedImage.getWidth(),IMAGE_SEQUENCE_BAR_HEIGHT,true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawLine(1,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION,1,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString("1",1,bufferedImage.getHeight()-INDEX_POSITION);
		graphics2D.drawLine(bufferedImage.getWidth()-1,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION,bufferedImage.getWidth()-1,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
		graphics2D.drawString(new Integer(length).toString(),bufferedImage.getWidth()-new Integer(length).toString().length()*LETTER_WIDTH,bufferedImage.getHeight()-INDEX_POSITION);
		int x=0;
		String index=null;
		for(int i=1;i<=num;i++)
		{
			if(useDefault==true)
			{
			// Scales the base position unit*i onto the image width. With 3456 bases and unit 500,
			// tick 1 lands at round(1000/3456*500) = 145.
			x=Math.round(new Float(new Double(imageWidth).doubleValue()/new Double(length).doubleValue()*unit*i).floatValue());
			index=new Integer(new Double(unit*i).intValue()).toString();
			}
			else
			{
				// In fixed-scale mode each tick is exactly 100 pixels further right.
				x=IMAGE_UNIT*i;
				index=new Integer(sequenceUnit*i).toString();
			}
			graphics2D.drawLine(x,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION,x,bufferedImage.getHeight()-IMAGE_SEQUENCE_POSITION+IMAGE_SEQUENCE_BAR_HEIGHT);
			// The last tick is labelled only when at least half a unit remains after it, so its
			// label stays clear of the length label. For 3100 bases with unit 500, 100 < 250, so
			// the 3000 tick is left unlabelled.
			if(i<num || ((i==num) && (length-unit*num)>=unit/2 && useDefault==true)
				||(i==num && (length-sequenceUnit*num)>=(sequenceUnit/2) && useDefault==false))
			graphics2D.drawString(index,x,bufferedImage.getHeight()-INDEX_POSITION);
		}
	}
	/**
	 * Draws a legend swatch at a fixed top position, then one green bar per amplicon, using the
	 * same position mapping as the SNP markers.
	 */
	private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO)
	{
		int length=geneAnnotationVO.getSequenceLength();
		int from;
		int to;
		int x1;
		int x2;
		int adjustor=0;
		graphics2D.setColor(Color.GREEN);
		graphics2D.draw3DRect(30,AMPLICON_NOTE,50,IMAGE_AMPLICON_BAR_HEIGHT,true);
		graphics2D.fill3DRect(30,AMPLICON_NOTE,50,IMAGE_AMPLICON_BAR_HEIGHT,true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Amplicon",90,AMPLICON_NOTE+10);
		graphics2D.setColor(Color.GREEN);
		for(SequencePiece sequencePiece : geneAnnotationVO.getAmplicons())
		{
			from=sequencePiece.getStart();
			to=sequencePiece.getEnd();
			x1=0;
			x2=0;
			if(useDefault==true)
			{
				x1=Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()/new Double(length).doubleValue()*from).floatValue());
				x2=Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()/new Double(length).doubleValue()*to).floatValue());
			}
			else
			{
				x1=from*IMAGE_UNIT/(sequenceUnit);
				x2=to*IMAGE_UNIT/(sequenceUnit);
			}
			// Successive amplicons alternate between two rows 10 pixels apart, because adjustor%2
			// flips between 0 and 1.
			graphics2D.draw3DRect(x1,bufferedImage.getHeight()-AMPLICON_POSITION-(adjustor%2)*AMPLICON_SHIFT_UNIT,x2-x1,IMAGE_AMPLICON_BAR_HEIGHT,true);
			graphics2D.fill3DRect(x1,bufferedImage.getHeight()-AMPLICON_POSITION-(adjustor%2)*AMPLICON_SHIFT_UNIT,x2-x1,IMAGE_AMPLICON_BAR_HEIGHT,true);
			adjustor++;
		}
	}
	/**
	 * Draws each intron or exon piece as a bar on one row, coloured cyan or light grey.
	 */
	private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO)
	{
		int length=geneAnnotationVO.getSequenceLength();
		int from;
		int to;
		int x1;
		int x2;
		graphics2D.setColor(Color.CYAN);
		graphics2D.draw3DRect(30,INTRON_EXON_NOTE,50,INTRON_EXON_BAR_HEIGHT,true);
		graphics2D.fill3DRect(30,INTRON_EXON_NOTE,50,INTRON_EXON_BAR_HEIGHT,true);
		graphics2D.setColor(Color.BLACK);
		graphics2D.drawString("Exon",90,INTRON_EXON_NOTE+10);
		for(SequencePiece sequencePiece : geneAnnotationVO.getIntronExons())
		{
			// Names shorter than four characters after trimming make substring throw
			// StringIndexOutOfBoundsException.
			if(sequencePiece.getName().trim().substring(0,4).equalsIgnoreCase("Exon"))
				graphics2D.setColor(Color.CYAN);
			else
				graphics2D.setColor(Color.LIGHT_GRAY);
			from=sequencePiece.getStart();
			to=sequencePiece.getEnd();
			x1=0;
			x2=0;
			if(useDefault==true)
			{
				x1=Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()/new Double(length).doubleValue()*from).floatValue());
				x2=Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()/new Double(length).doubleValue()*to).floatValue());
			}
			else
			{
				x1=from*IMAGE_UNIT/(sequenceUnit);
				x2=to*IMAGE_UNIT/(sequenceUnit);
			}
			graphics2D.draw3DRect(x1,bufferedImage.getHeight()-INTRON_EXON_POSITION,x2-x1,INTRON_EXON_BAR_HEIGHT,true);
			graphics2D.fill3DRect(x1,bufferedImage.getHeight()-INTRON_EXON_POSITION,x2-x1,INTRON_EXON_BAR_HEIGHT,true);
		}
	}
	/**
	 * Creates one empty position-to-count map per species key. populateMap looks each one up with
	 * get, so all five keys must exist.
	 */
	private static Map<String,Map<Integer,Integer>> initMap()
	{
		Map<String,Map<Integer,Integer>> spicesMap=new HashMap<String,Map<Integer,Integer>>();
		spicesMap.put(ARBO,new HashMap<Integer,Integer>());
		spicesMap.put(CYNO,new HashMap<Integer,Integer>());
		spicesMap.put(RHESUS_MACQUE,new HashMap<Integer,Integer>());
		spicesMap.put(CHINESE_RHESUS,new HashMap<Integer,Integer>());
		spicesMap.put(PIGTAIL_RHESUS,new HashMap<Integer,Integer>());
		return spicesMap;
	}
	private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image,File primerFile, File snpDir)
	{
		Map<String,Map<Integer,Integer>> spicesMap=initMap();
		Map<String,Integer> temp=new HashMap<String,Integer>();
		initializeBufferedImage(geneAnnotationVO);
		initializeGraphics2D(geneAnnotationVO);
		drawSequence(geneAnnotationVO);
		// Each primer line is read as amplicon name, then a comma, then an integer position; a
		// line without a second field, or with a non-numeric one, throws.
		String[] primers=FileManager.readTextFile(primerFile).split("\n");
		String amplicon=null;
		String[] info=null;
		for(String line : primers)
		{
			info=line.split(",");
			amplicon=info[0].trim(); 
			Integer position=new Integer(info[1].trim());
			// Amplicons without a CSV in the SNP directory are reported and contribute no marker.
			if(new File(snpDir,amplicon+".csv").exists())
			populateMap(new File(snpDir,amplicon+".csv"),position,spicesMap);
			else
			System.out.println("No file "+amplicon);	
		}
		drawSnpSatistics(spicesMap,geneAnnotationVO.getSequenceLength()); 
		writeImageToFile(image);
	}
	private static void populateMap(File file, Integer position,Map<String,Map<Integer,Integer>> spicesMap)
	{
		String[] data; 
		int arbo=0;
		int cyno=0;
		int chineseRhesus=0;
		int pigtailRhesus=0;
		int rhesusMacque=0;
		data=FileManager.readTextFile(file).split("\n");
		if(data.length==10)
		{
			 arbo=getHtCount(data[5],data[2],"ARBO",file.getName());
			 cyno=getHtCount(data[6],data[2],"CYNO",file.getName());
			 chineseRhesus=getHtCount(data[7],data[2],"Chinese-Rhesus",file.getName());
			 pigtailRhesus=getHtCount(data[8],data[2],"Pigtail-Rhesus",file.getName());
			 rhesusMacque=getHtCount(data[9],data[2],"Rhesus-Macque",file.getName());
		}
		else
		{
			System.out.println("no snp : "+file.getName());	
		}
		// A count of -1 means every call was N, and that position is left out for that species.
		if(arbo>=0)
			spicesMap.get(ARBO).put(position,arbo);
		if(cyno>=0)
			spicesMap.get(CYNO).put(position,cyno);
		if(chineseRhesus>=0)
			spicesMap.get(CHINESE_RHESUS).put(position,chineseRhesus);
		if(pigtailRhesus>=0)
			spicesMap.get(PIGTAIL_RHESUS).put(position,pigtailRhesus);
		if(rhesusMacque>=0)
			spicesMap.get(RHESUS_MACQUE).put(position,rhesusMacque);
		System.out.println(file.getName()+" : "+position);
		System.out.println("Human : "+arbo);
		System.out.println("CYNO : "+cyno);
		System.out.println("Chinese-Rhesus : "+chineseRhesus);
		System.out.println("Pigtail-Rhesus : "+pigtailRhesus);
		System.out.println("Rhesus-Macque : "+rhesusMacque);
		
	}
	/**
	 * Counts columns from index 1 on whose call contains "/" after its first character and whose
	 * confidence, the text after the first ":" in the same column of conf, is at least 15.
	 * Example: calls "X,A/G,N,C/T" with confidences 20, 30 and 10 give 1. A mismatched label is
	 * only reported and counting goes on. conf needs at least as many columns as data.
	 */
	private static int getHtCount(String data, String conf,String cellLine,String filename)
	{
		int count=0;
		String[] calls; 
		String[] confs;
		calls=data.trim().split(",");
		confs=conf.trim().split(",");
		if(!calls[0].trim().equals(cellLine))
		{
			System.out.println("wrong cellline order "+filename);
			
		}
		boolean allN=true;
		int c;
		for(int i=1;i<calls.length;i++)
		{
			c=new Integer(confs[i].split(":")[1].trim());
			if(!calls[i].trim().startsWith("N"))
				allN=false;
			if(c>=15 && calls[i].indexOf("/")>0)
			{
				count++;
			}
		}
		// The result is also -1 when the line has no columns after the label, since allN then
		// stays true.
		return (allN)?-1:count;
	}
	/**
	 * Only IOException is caught. If no writer exists for the format, next() throws
	 * NoSuchElementException. The finally block closes the stream before disposing the writer.
	 */
	private static void writeImageToFile(File imageFile)
	{
		FileImageOutputStream fileImageOutputStream = null;
		ImageWriter imageWriter = null;
		try
		{
			fileImageOutputStream = new FileImageOutputStream(imageFile);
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
			if (fileImageOutputStream != null)
			{
				try
				{
					fileImageOutputStream.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			if (imageWriter != null)
			{
				imageWriter.dispose();
			}
		}
	}
	/**
	 * Gives each species a horizontal line and a label. The species are visited in HashMap key
	 * order, each 100 pixels higher than the last, so with height 600 the fifth line sits near y
	 * 103.
	 */
	private static void drawSnpSatistics(Map<String,Map<Integer,Integer>> temp,int length)
	{
		graphics2D.setColor(Color.ORANGE);
		int offSet=100;
		Map<Integer,Integer> positionCount=null;
		for (String spice : temp.keySet())
		{
			if(spice.equals(ARBO))
			{
				graphics2D.setColor(Color.BLACK);
				graphics2D.drawString("Human",10,bufferedImage.getHeight()-offSet+20);
			}
			else if(spice.equals(CYNO))
			{
				graphics2D.setColor(Color.BLUE);
				graphics2D.drawString("CYNO",10,bufferedImage.getHeight()-offSet+20);
			}
			else if(spice.equals(CHINESE_RHESUS))
			{
				graphics2D.setColor(Color.CYAN);
				graphics2D.drawString("Chinese-Rhesus",10,bufferedImage.getHeight()-offSet+20);
			}
			else if(spice.equals(PIGTAIL_RHESUS))
			{
				graphics2D.setColor(Color.GRAY);
				graphics2D.drawString("Pigtail-Rhesus",10,bufferedImage.getHeight()-offSet+20);
			}
			else if(spice.equals(RHESUS_MACQUE))
			{
				graphics2D.setColor(Color.GREEN);
				graphics2D.drawString("Rhesus-Macque",10,bufferedImage.getHeight()-offSet+20);
			}
			positionCount=temp.get(spice);
			graphics2D.drawLine(0,bufferedImage.getHeight()-offSet+3,bufferedImage.getWidth(),bufferedImage.getHeight()-offSet+3);
			for (Integer pos : positionCount.keySet())
			{
				int x=0; 
				if(useDefault==true)
				{
					x=Math.round(new Float(new Double(IMAGE_WIDTH).doubleValue()/new Double(length).doubleValue()*pos).floatValue());
				}
				else
				{
					x=pos*IMAGE_UNIT/(sequenceUnit);
				}
				// The marker rises 7 pixels per count, capped at 70. A count of 3 places its top
				// 21 pixels above y = height - offSet.
				int recYStart=bufferedImage.getHeight()-offSet-Math.min(positionCount.get(pos)*SNP_COUNT_UNIT,70);
				graphics2D.drawRect(x,recYStart,SNP_POINT_WIDTH,SNP_MARKER_HEIGHT);
				graphics2D.fillRect(x,recYStart,SNP_POINT_WIDTH,SNP_MARKER_HEIGHT);
			}
			offSet=offSet+SNP_NOTE+30;
		}
	}
	/**
	 * Returns a tick spacing that yields roughly five to ten ticks. For 3456: it divides by 10
	 * until the value is at most 10, giving 3.456 at 1000; that is not above 5, and 3.456*2
	 * reaches 5, so the result is 1000/2 = 500. For 7000 the value is 7, which gives 1000.
	 */
	private static double getUnit(int length)
	{
		double num=length;
		int i=0;
		if(length<=MIN_NUMBER)
			return 1;
		while(num>MAX_NUMBER)
		{
			i++;
			num=new Double(length/Math.pow(10,i));
		}
		if(num>MIN_NUMBER)
			return Math.pow(10,i);
		int j=1;
		// Grows j until num*j*2 reaches 5. For 12 bases: num is 1.2, j reaches 3 and the result is
		// 10/6.
		while(num*j*2<MIN_NUMBER)
			j++;
		return Math.pow(10,i)/(new Double(j*2));
	}
}
