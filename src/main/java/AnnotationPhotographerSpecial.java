/*
 * Renders a gene's annotation track as a PNG image. Sequence length from a FASTA file,
 * repeat-masked spans, amplicons, SNPs and four intron/exon tables are read from text files into a
 * GeneAnnotationVO, then painted onto one canvas. main takes nine positional paths,
 * prepDataForGraph parses them, and generateImage sizes the canvas, draws each layer in order and
 * writes the file. The canvas, its Graphics2D and the scale values (imageWidth, useDefault, unit,
 * num, sequenceUnit) are static state set by initializeBufferedImage and initializeGraphics2D,
 * which must run before any draw method. Each draw method maps a base position to an x pixel
 * either by ratio to a 1000-pixel width or by a fixed pixels-per-bases step, chosen by useDefault.
 */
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

import misc.FileManager;
import misc.GeneAnnotationVO;
import misc.SequencePiece;
import misc.Snp;

public class AnnotationPhotographerSpecial {
 
    private static final String PNG = "png";
    /**
     * Bounds used by getUnit to pick a tick spacing, so that a short sequence gets roughly five to
     * ten ruler marks.
     */
    private static final double MIN_NUMBER = 5;
    private static final double MAX_NUMBER = 10;
 
    //image parameter
    private static final int IMAGE_WIDTH = 1000;
    private static final int IMAGE_HEIGHT = 500;
    /**
     * Vertical positions below are distances up from the bottom edge, each drawn at y = image
     * height minus the constant, so on the 500-pixel canvas the sequence bar starts at y 400.
     */
    private static final int IMAGE_SEQUENCE_POSITION = 100;//from bottem to top
    private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;
    private static final int IMAGE_AMPLICON_BAR_HEIGHT = 5;
    private static final int INTRON_EXON_BAR_HEIGHT = 5;
    private static final int AMPLICON_SHIFT_UNIT = 10;
    private static final int MARKER_HEIGHT = 8;
    /**
     * SNP markers are three times the legend marker height, 24 pixels.
     */
    private static final int SNP_MARKER_HEIGHT = MARKER_HEIGHT * 3;
    private static final int INDEX_SPACE = 16;
    /**
     * Ruler label baseline at y 426 on the 500-pixel canvas, just under the sequence bar, which
     * ends at y 410.
     */
    private static final int INDEX_POSITION = 74;
    
    /**
     * Approximate pixel width of one digit, used to right-align the end label of the ruler.
     */
    private static final int LETTER_WIDTH = 8;
    //feature
    private static final int MASKED_SEQUENCE_POSITION = IMAGE_SEQUENCE_POSITION;
    private static final int INTRON_EXON_POSITION = MASKED_SEQUENCE_POSITION + 60;
    private static final int AMPLICON_POSITION = INTRON_EXON_POSITION + 25;
    /**
     * Intron/exon rows sit above the bar at y 340 and amplicons at y 315, while SNP markers start
     * at y 440, below the bar.
     */
    private static final int SNP_POSITION = MASKED_SEQUENCE_POSITION - 40;
    //feature explanation
    private static final int MASKED_SEQUENCE_NOTE = MASKED_SEQUENCE_POSITION - 50;
    /**
     * Legend rows use absolute y values from the top; AMPLICON_NOTE is also reused as the x of the
     * amplicon legend text.
     */
    private static final int AMPLICON_NOTE = 90;
    private static final int SNP_NOTE = SNP_POSITION + 10;
    private static final int INTRON_EXON_NOTE = INTRON_EXON_POSITION - 50;

    private static final int SNP_POINT_WIDTH = 1;
    
    //converted
    private static final int IMAGE_UNIT = 100;
    /**
     * In wide mode every IMAGE_UNIT (100) pixels stand for NORMAL_SEQUENCE_UNIT (1000) bases;
     * sequences under ten times this length keep the 1000-pixel default width.
     */
    private static final int NORMAL_SEQUENCE_UNIT = IMAGE_WIDTH;
    /**
     * Upper limit on the computed width, beyond which the scale is halved.
     */
    private static final int MAX_IMAGE_WIDTH = 65500;
    
    //parameter
    private static BufferedImage bufferedImage;//image
    private static Graphics2D graphics2D;//image control
    private static int imageWidth;//final width(length) of the image after conversion adjustment
    /**
     * True for sequences under 10000 bases, where positions scale by ratio to a 1000-pixel width;
     * false in wide mode, where ticks are IMAGE_UNIT pixels apart.
     */
    private static boolean useDefault;//flag for image width
    /**
     * Tick spacing in bases, used only when useDefault is true.
     */
    private static double unit;//summary unit for sequence
    private static int num;//numbers of summary unit.
    /**
     * Bases per tick in wide mode, 1000 or 2000; it is assigned only in wide mode and read only
     * when useDefault is false.
     */
    private static int sequenceUnit;//summary unit for sequence
    
   
    /**
     * Expects nine paths in order: FASTA, repeat-mask log, primary intron/exon table, amplicons,
     * SNPs, output PNG, then three more intron/exon tables drawn as extra rows; fewer arguments
     * make the args indexing throw ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception{

        File fasta = new File(args[0]);
        File maskedFastaLog = new File(args[1]);
        File intronExons = new File(args[2]);
        File amplicons = new File(args[3]);
        File snps = new File(args[4]);
        File image = new File(args[5]);
        File intronExonsOffset1 = new File(args[6]);
        File intronExonsOffset2 = new File(args[7]);
        File intronExonsOffset3 = new File(args[8]);

        GeneAnnotationVO geneAnnotationVO = prepDataForGraph(fasta, maskedFastaLog, intronExons, amplicons, snps);
        generateImage(geneAnnotationVO, image, intronExonsOffset1, intronExonsOffset2, intronExonsOffset3);
    }
    
    /**
     * Turns on all four layers and fills the value object; only the first intron/exon file is read
     * here, the other three are loaded later inside generateImage.
     */
    private static GeneAnnotationVO prepDataForGraph (File fasta, File maskedFastaLog, File intronExons, File amplicons, File snps){
        GeneAnnotationVO geneAnnotationVO = new GeneAnnotationVO();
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
     * Skips the header line and parses each remaining line, split on runs of whitespace, into a
     * Snp; a line with fewer than four tokens makes parseSnp throw ArrayIndexOutOfBoundsException.
     */
    private static List<Snp> getSnps(File snps) {
        List<Snp> snpList = new ArrayList<Snp>();
        String[] lines = FileManager.readTextFile(snps).split("\n");
        for (int i = 1, lineCount = lines.length; i < lineCount; i++) {//the first line is the header
            String[] token = lines[i].split("\\s+");
            snpList.add(parseSnp(token));
        }
        return snpList;
    }

    private static Snp parseSnp(String[] item) {
        Snp snp = new Snp();
        //token indexes
        //0 BRAF_BRAF
        //1 140792766
        //2 rs1267622
        //3 C
        //4 20080817
        //5 356
        //6 -0.42
        snp.setLocalName(item[0].trim());
        // Throws NumberFormatException if the position column is not an integer.
        snp.setPosition(new Integer(item[1]));
        snp.setRs(item[2].trim());
        // Token 3 is a rare/common flag: "r" or "R" marks rare, "c" or "C" common; any other value
        // is only printed, and the rare flag is left as the new Snp had it.
        if(item[3].trim().equalsIgnoreCase("r")){
            snp.setRare(true);
        }else if(item[3].trim().equalsIgnoreCase("c")){
            snp.setRare(false);
        }else{
            System.out.println("unknow MAF : " + item[3]);
        }
        return snp;
    }
    
    /**
     * Parses each line after the header through parseAmplicon, the same name/start/end reader the
     * amplicon table uses; trimming before the tab split drops leading whitespace and a trailing
     * carriage return.
     */
    private static List<SequencePiece> getIntronExons(File intronExons) {
        List<SequencePiece> intronExonList = new ArrayList<SequencePiece>();
        String[] lines = FileManager.readTextFile(intronExons).split("\n");
        for (int i = 1, lineCount = lines.length; i < lineCount; i++) {//the first line is the header
            //name, start and end are taken from the first three tab-separated columns
            String[] token = lines[i].trim().split("\t");
            
            intronExonList.add(parseAmplicon(token));
        }  
        return intronExonList;
    }

    /**
     * Only the first three whitespace-separated tokens are used and the primer columns are
     * ignored; the line is not trimmed, so leading whitespace would make token 0 empty and shift
     * the columns.
     */
    private static List<SequencePiece> getAmplicons(File amplicons) {
        List<SequencePiece> ampliconList = new ArrayList<SequencePiece>();
        String[] lines = FileManager.readTextFile(amplicons).split("\n");
        for (int i = 1, lineCount = lines.length; i < lineCount; i++) {//the first line is the header
            //token indexes
            //0 amplicon_name
            //1 taq_start_no
            //2 taq_end_no
            //3 forward4_5primer_seq
            //4 reverse4_5primer_seq
            String[] token = lines[i].split("\\s+");
            ampliconList.add(parseAmplicon(token));
        }     
        return ampliconList;
    }

    /**
     * A log whose only line starts with "No" yields an empty list; otherwise every line, the first
     * included, is parsed with no header skipped, so each line needs at least seven
     * whitespace-separated tokens.
     */
    private static List<SequencePiece> getRepeatMasked(File maskedFastaLog) {
        List<SequencePiece> repeatMaskPositionList = new ArrayList<SequencePiece>();
        String matches[] = FileManager.readTextFile(maskedFastaLog).split("\n");
        if (matches.length == 1 && matches[0].startsWith("No")) {
            //there are no repeats
        } else {
            for (int i = 0; i < matches.length; i++) {
                //start and end are taken from tokens 5 and 6
                String[] token = matches[i].split("\\s+");
                repeatMaskPositionList.add(parseMatch(token));
            }
        }
        return repeatMaskPositionList;
    }

    /**
     * Shared by amplicon and intron/exon parsing: token 0 is the name, tokens 1 and 2 the start
     * and end, parsed as integers.
     */
    private static SequencePiece parseAmplicon(String[] item) {
        SequencePiece sequencePiece = new SequencePiece();
        sequencePiece.setName(item[0].trim());
        sequencePiece.setStart(new Integer(item[1]));
        sequencePiece.setEnd(new Integer(item[2]));
        return sequencePiece;
    }
    
    /**
     * Sets no name; drawRepeatMasker reads only the start and end.
     */
    private static SequencePiece parseMatch(String[] item) {
        SequencePiece sequencePiece = new SequencePiece();
        sequencePiece.setStart(new Integer(item[5]));
        sequencePiece.setEnd(new Integer(item[6]));
        return sequencePiece;
    }

    /**
     * Counts residues by dropping the first (header) line and joining the trimmed remaining lines:
     * a header plus the lines "ACGT" and "AC" give length 6.
     */
    private static int getSequenceLength(File fasta) {
        String[] lines = FileManager.readTextFile(fasta).split("\n");
        StringBuilder builder = new StringBuilder();
        StringBuilder seq = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {//ignore the first line
            seq.append(lines[i].trim());
        }
        return seq.toString().length();//make sure the length is not over-reported becuase of white space which we have removed
    }
    
    /**
     * Chooses the scale for all later drawing. Under 10000 bases the width stays 1000 and getUnit
     * picks the tick spacing: 3000 bases give unit 500 and num 6. From 10000 bases up the width is
     * length / 10 with one tick per 1000 bases: 25000 bases give width 2500 and 25 ticks.
     */
    private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO){
        imageWidth = IMAGE_WIDTH;//initialize with default width
        unit = IMAGE_UNIT;
        useDefault = true;
        num = 0;
        if(geneAnnotationVO.getSequenceLength() < NORMAL_SEQUENCE_UNIT * 10){
            unit = getUnit(geneAnnotationVO.getSequenceLength());
            num = new Double(geneAnnotationVO.getSequenceLength() / unit).intValue();//mark length
        }else{//over standard size
            imageWidth = geneAnnotationVO.getSequenceLength() * IMAGE_UNIT / NORMAL_SEQUENCE_UNIT;//redefined image width
            useDefault = false;
            num = new Double(geneAnnotationVO.getSequenceLength() / NORMAL_SEQUENCE_UNIT).intValue();//mark length
            sequenceUnit = NORMAL_SEQUENCE_UNIT;
            // Past 65500 pixels the width is halved and each tick covers 2000 bases: 800000 bases
            // first give 80000 pixels, then 40000 pixels and 400 ticks.
            if(imageWidth > MAX_IMAGE_WIDTH){//avoid out of boundary
                imageWidth = imageWidth / 2;
                sequenceUnit = NORMAL_SEQUENCE_UNIT * 2;
                num = new Double(geneAnnotationVO.getSequenceLength() / sequenceUnit).intValue();//mark length
            }
        }
        // TYPE_USHORT_555_RGB stores 5 bits per colour channel with no alpha.
        bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
    }
    
    /**
     * Must follow initializeBufferedImage because it draws on the current bufferedImage; clearing
     * with the white background fills the whole canvas before any layer is painted.
     */
    private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO){
        graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.white);
        graphics2D.clearRect( 0, 0 , bufferedImage.getWidth() , bufferedImage.getHeight() );
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }    
    
    /**
     * Draws the light gray sequence bar across the full width at y = height - 100, an end tick on
     * each side labelled 1 and the length, and num intermediate ticks.
     */
    private static void drawSequence(GeneAnnotationVO geneAnnotationVO){
        int length = geneAnnotationVO.getSequenceLength();
        //set background color and style
        graphics2D.setColor(Color.lightGray);
        graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
        graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
        //line on edge
        graphics2D.setColor(Color.black);
        graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
        //start
        graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);
        //end
        graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
        // The end label is right-aligned by moving left 8 pixels per digit: length 3000 is drawn
        // at x 968.
        graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, bufferedImage.getHeight() - INDEX_POSITION);
        //middle
        int x = 0;
        String index = null;
        for(int i = 1 ; i <= num ;i++){
            if(useDefault){
                // Default mode places ticks every unit bases, scaled by imageWidth / length: with
                // 3000 bases and unit 500, tick 2 lands at round(1000 / 3000 * 1000) = 333 and is
                // labelled 1000.
                x = Math.round(new Float((new Double(imageWidth).doubleValue() / new Double(length).doubleValue()) * unit * i).floatValue());//convert the actural location to location in image
                index = new Double(unit * i).intValue() + "";
            }else{
                // Wide mode places ticks exactly IMAGE_UNIT pixels apart, each worth sequenceUnit
                // bases, which matches how imageWidth was derived.
                x = IMAGE_UNIT * i;//convert the actural location to location in image
                index = (sequenceUnit * i) + "";
            }
            graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);        
            // The last tick is labelled only if at least half a unit of sequence remains after it,
            // so it does not crowd the end label: with 3000 bases and unit 500 the remainder is 0,
            // so tick 6 at x 1000 stays bare, and 25000 bases in wide mode likewise leave tick 25
            // bare.
            if( i < num || (i == num && ((length - (unit * num)) >= (unit / 2) && useDefault) || ((length - (sequenceUnit * num)) >= (sequenceUnit / 2) && (!useDefault)))){//to avoid over-marked because of length
                graphics2D.drawString(index, x, bufferedImage.getHeight() - INDEX_POSITION);
            }
        }
    }
    
    /**
     * Draws a green legend swatch and label, then each amplicon as a bar at y = height - 185,
     * which is 315 on the 500-pixel canvas.
     */
    private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO){
        int length = geneAnnotationVO.getSequenceLength();
        graphics2D.setColor(Color.green);
        graphics2D.draw3DRect(30,AMPLICON_NOTE,50,IMAGE_AMPLICON_BAR_HEIGHT,true);
        graphics2D.fill3DRect(30,AMPLICON_NOTE,50,IMAGE_AMPLICON_BAR_HEIGHT,true);
        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString("Amplicon", AMPLICON_NOTE, AMPLICON_NOTE + IMAGE_AMPLICON_BAR_HEIGHT + 5);
        graphics2D.setColor(Color.green);        
        int adjustor = 0;//used to avoid overlap 
        for(SequencePiece sequencePiece : geneAnnotationVO.getAmplicons()){
            int from = sequencePiece.getStart();
            int to = sequencePiece.getEnd();
            int x1 = 0;
            int x2 = 0;
            if(useDefault){
                // In default mode the scale uses a literal 1000, equal to imageWidth there: with
                // 5000 bases, position 2500 maps to x 500.
                x1 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * from).floatValue());//convert the actual location to location in image
                x2 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * to).floatValue());
            }else{
                // Wide mode uses integer division, which truncates: position 12345 with
                // sequenceUnit 1000 maps to x 1234.
                x1 = from * IMAGE_UNIT / sequenceUnit;
                x2 = to * IMAGE_UNIT / sequenceUnit;
            }
            // adjustor alternates between 0 and 1, so every second amplicon sits 10 pixels higher
            // and adjacent amplicons fall on two rows; the bar width is x2 - x1.
            graphics2D.draw3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - ((adjustor % 2) * AMPLICON_SHIFT_UNIT), x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
            graphics2D.fill3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - ((adjustor % 2) * AMPLICON_SHIFT_UNIT), x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
            adjustor++;
        }
    }
    
    /**
     * Draws one set of intron/exon pieces; offset moves the row down from y = height - 160, so
     * offsets -15, -30 and -45 put the extra sets at y 355, 370 and 385, above the sequence bar at
     * 400. The legend is redrawn in the same place on each call.
     */
    private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO, int offset){
        int length = geneAnnotationVO.getSequenceLength();
        graphics2D.setColor(Color.cyan);
        graphics2D.draw3DRect(30,INTRON_EXON_NOTE,50,INTRON_EXON_BAR_HEIGHT,true);
        graphics2D.fill3DRect(30,INTRON_EXON_NOTE,50,INTRON_EXON_BAR_HEIGHT,true);
        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString("Exon", 90, INTRON_EXON_NOTE + INTRON_EXON_BAR_HEIGHT + 5);
        for(SequencePiece sequencePiece : geneAnnotationVO.getIntronExons()){
            // Pieces whose name starts with "Exon" in any case are cyan and the others light gray;
            // names shorter than four characters make substring throw
            // StringIndexOutOfBoundsException.
            if(sequencePiece.getName().trim().substring(0, 4).equalsIgnoreCase("Exon")){
                graphics2D.setColor(Color.cyan);
            }else{
                graphics2D.setColor(Color.lightGray);
            }
            int from = sequencePiece.getStart();
            int to = sequencePiece.getEnd();
            int x1 = 0;
            int x2 = 0;
            if(useDefault){
                // Same 1000-pixel ratio mapping as the amplicon layer.
                x1 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * from).floatValue());//convert the actual location to location in image
                x2 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * to).floatValue());
            }else{
                x1 = from * IMAGE_UNIT / sequenceUnit;
                x2 = to * IMAGE_UNIT / sequenceUnit;
            }
            graphics2D.draw3DRect(x1, (bufferedImage.getHeight() - INTRON_EXON_POSITION - offset), x2 - x1, INTRON_EXON_BAR_HEIGHT, true);
            graphics2D.fill3DRect(x1, (bufferedImage.getHeight() - INTRON_EXON_POSITION - offset), x2 - x1, INTRON_EXON_BAR_HEIGHT, true);
        }        
    }      
    
    /**
     * Layers are painted in order, so later ones cover earlier ones; repeat-masked spans share the
     * sequence bar's position and must come after it to be visible.
     */
    private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image, File intronExonsOffset1, File intronExonsOffset2, File intronExonsOffset3){
        
        initializeBufferedImage(geneAnnotationVO);
        
        initializeGraphics2D(geneAnnotationVO);
        
        //draw sequence line
        drawSequence(geneAnnotationVO);
        //draw masked sequence
        if(geneAnnotationVO.isDrawRepeatMask()){
            drawRepeatMasker(geneAnnotationVO);
        }        

        //draw amplicons
        if(geneAnnotationVO.isDrawAmplicon()){
            drawAmplicon(geneAnnotationVO);
        }
        
        //draw snps
        if(geneAnnotationVO.isDrawSnp()){
            drawDnSnp(geneAnnotationVO);
        }        
        
        //draw intron/exon
        if(geneAnnotationVO.isDrawIntronExon()){
            drawIntronExon(geneAnnotationVO, 0);
            //draw other isoforms if pass them
            //isoform1
            geneAnnotationVO.setIntronExons(getIntronExons(intronExonsOffset1));
            drawIntronExon(geneAnnotationVO, -15);
            //isoform2
            geneAnnotationVO.setIntronExons(getIntronExons(intronExonsOffset2));
            drawIntronExon(geneAnnotationVO, -30);            
            //isoform3
            geneAnnotationVO.setIntronExons(getIntronExons(intronExonsOffset3));
            drawIntronExon(geneAnnotationVO, -45);
        }
        //write image into file
        writeImageToFile(image);

    }

     /**
      * Writes the canvas with the first registered PNG writer. An IOException is printed and not
      * rethrown, so main ends normally even if no file was written; the stream is closed and the
      * writer disposed in either case.
      */
     private static void writeImageToFile(File imageFile) {
        FileImageOutputStream fileImageOutputStream = null;
        ImageWriter imageWriter = null;
        try{
            fileImageOutputStream = new FileImageOutputStream(imageFile);
            imageWriter = ImageIO.getImageWritersByFormatName(PNG).next();
            imageWriter.setOutput(fileImageOutputStream);
            imageWriter.write(bufferedImage);
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(fileImageOutputStream != null){
                try {
                    fileImageOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if(imageWriter != null){
                imageWriter.dispose();
            }
        }
    }
    
    /**
     * Draws a legend with red (rare) and black (common) samples, then one 1-pixel-wide,
     * 24-pixel-tall marker per SNP at y = height - 60, below the sequence bar.
     */
    private static void drawDnSnp(GeneAnnotationVO geneAnnotationVO) {
        int length = geneAnnotationVO.getSequenceLength();
        //draw example line
        graphics2D.setColor(Color.red);
        graphics2D.drawRect(30, SNP_NOTE, SNP_POINT_WIDTH * 2, MARKER_HEIGHT);
        graphics2D.fillRect(30, SNP_NOTE, SNP_POINT_WIDTH * 2, MARKER_HEIGHT);
        graphics2D.setColor(Color.black);
        graphics2D.drawRect(100, SNP_NOTE, SNP_POINT_WIDTH * 2, MARKER_HEIGHT);
        graphics2D.fillRect(100, SNP_NOTE, SNP_POINT_WIDTH * 2, MARKER_HEIGHT);
        //draw example text
        graphics2D.setColor(Color.black);
        graphics2D.drawString("Rare Snp", 42, 78);
        graphics2D.drawString("Common Snp", 112, 78);
        graphics2D.setColor(Color.orange);
        for (Snp snp : geneAnnotationVO.getSnps()) {
            if (snp.isRare()) {
                graphics2D.setColor(Color.red);
            }else{
                graphics2D.setColor(Color.black);
            }
            int snpPosition = snp.getPosition();
            int x = 0;
            if(useDefault){
                // Same position mapping as the other layers; the literal 1000 equals imageWidth in
                // default mode.
                x = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * snpPosition).floatValue());//convert the actural location to location in image
            }else{
                x = snpPosition * IMAGE_UNIT / sequenceUnit;
            }
            int recYStart = bufferedImage.getHeight() - SNP_POSITION;
            graphics2D.drawRect(x, recYStart, SNP_POINT_WIDTH, SNP_MARKER_HEIGHT);
            graphics2D.fillRect(x, recYStart, SNP_POINT_WIDTH, SNP_MARKER_HEIGHT);
            //if rare, draw arrow for mark
            if (snp.isRare()) {
                // Rare SNPs also get a caret whose apex spans x to x + 1 at the marker's top, with
                // arms running 5 pixels down to x - 3 and x + 4.
                int ARROW_X[] = new int[]{x - 3, x, x + 1, x + 4};
                int ARROW_Y[] = new int[]{recYStart + 5, recYStart, recYStart, recYStart + 5};
                graphics2D.drawPolyline(ARROW_X, ARROW_Y, 4);
            }
        }
    }
    
    /**
     * Draws the legend swatch at y 50, then paints each masked span dark gray over the sequence
     * bar at the same y and height, hiding the light gray bar beneath it.
     */
    private static void drawRepeatMasker(GeneAnnotationVO geneAnnotationVO){
        int length = geneAnnotationVO.getSequenceLength();
        //set background color and style
        graphics2D.setColor(Color.darkGray);
        graphics2D.draw3DRect(30,MASKED_SEQUENCE_NOTE,50,IMAGE_SEQUENCE_BAR_HEIGHT,true);
        graphics2D.fill3DRect(30,MASKED_SEQUENCE_NOTE,50,IMAGE_SEQUENCE_BAR_HEIGHT,true);
        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString("RepeatMasked", 90, MASKED_SEQUENCE_NOTE + IMAGE_SEQUENCE_BAR_HEIGHT);
        graphics2D.setColor(Color.darkGray);        
        for(SequencePiece sequencePiece : geneAnnotationVO.getRepeatMasked()){
            int from = sequencePiece.getStart();
            int to = sequencePiece.getEnd();
            int x1 = 0;
            int x2 = 0;
            if(useDefault){
                x1 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * from).floatValue());//convert the actual location to location in image
                x2 = Math.round(new Float((new Double(1000).doubleValue() / new Double(length).doubleValue()) * to).floatValue());
            }else{
                x1 = from * IMAGE_UNIT / sequenceUnit;
                x2 = to * IMAGE_UNIT / sequenceUnit;
            }
            graphics2D.draw3DRect(x1, bufferedImage.getHeight() - MASKED_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);//should not under background
            graphics2D.fill3DRect(x1, bufferedImage.getHeight() - MASKED_SEQUENCE_POSITION, x2 - x1, IMAGE_SEQUENCE_BAR_HEIGHT, true);//should not under background
        }//for each repeat masked piece
    } 
    
    /**
     * Picks a tick spacing so that length / spacing falls roughly between 5 and 10. The loop
     * divides by powers of ten until the value is at most 10; if it is above 5, that power is the
     * spacing (7000 gives 7 and spacing 1000). Otherwise the power is divided by 2m for the
     * smallest m reaching 5: 3000 gives 3, m = 1 and spacing 500. Lengths up to 10 give spacing 1.
     */
    private static double getUnit(int length){
        double num = length;
        int multi = 0;
        if(length <= MIN_NUMBER){
            return 1;
        }
        while(num > MAX_NUMBER){
            multi++;
            // length / Math.pow is floating division, so num keeps its fraction.
            num = new Double(length / Math.pow(10, multi));
        }
        if(num > MIN_NUMBER){
            return Math.pow(10, multi);
        }
        int m = 1;
        // Example with length 12: the loop leaves 1.2, m climbs to 3 (1.2 * 6 = 7.2), and the
        // spacing is 10 / 6, about 1.67.
        while(num * m * 2 < MIN_NUMBER){
            m++;
        }
        return Math.pow(10, multi) / new Double(m * 2);
    }     
}
