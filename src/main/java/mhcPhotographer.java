/*
 * Draws a JPEG-style overview image for one sequence. It takes the sequence length from a FASTA
 * file, builds a scaled ruler, and reads a primer list of key and position pairs. For each key it
 * reads a matching CSV, counts confident heterozygous calls per species, and plots one marker row
 * per species. The static image, graphics, scale and tick fields are shared state:
 * initializeBufferedImage must run first, then initializeGraphics2D, before any draw method or
 * writeImageToFile reads them.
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

public class mhcPhotographer {
    /**
     * Format name passed to ImageIO when choosing the writer in writeImageToFile.
     */
    private static final String      PNG                           = "jpg";
    /**
     * Bounds used by getUnit: it picks a tick step that leaves between MIN_NUMBER and MAX_NUMBER
     * ticks on short sequences.
     */
    private static final double      MIN_NUMBER                    = 5.0;
    private static final double      MAX_NUMBER                    = 10.0;
    /**
     * Canvas width for sequences under 10000 bases; longer ones get a width computed in
     * initializeBufferedImage.
     */
    private static final int         IMAGE_WIDTH                   = 1000;

    private static final int         IMAGE_HEIGHT                  = 600;
    private static final int         IMAGE_SEQUENCE_POSITION       = 50;
    private static final int         IMAGE_SEQUENCE_BAR_HEIGHT     = 10;
    private static final int         IMAGE_AMPLICON_BAR_HEIGHT     = 5;

    private static final int         INTRON_EXON_BAR_HEIGHT        = 5;

    private static final int         AMPLICON_SHIFT_UNIT           = 10;

    private static final int         MARKER_HEIGHT                 = 8;

    private static final int         SNP_MARKER_HEIGHT             = 6;
    private static final int         INDEX_SPACE                   = 16;
    private static final int         INDEX_POSITION                = 24;
    private static final int         LETTER_WIDTH                  = 8;
    private static final int         MASKED_SEQUENCE_POSITION      = 50;
    private static final int         INTRON_EXON_POSITION          = 75;
    private static final int         AMPLICON_POSITION             = 150;
    private static final int         SNP_POSITION                  = 125;
    private static final int         MASKED_SEQUENCE_NOTE          = 50;
    private static final int         AMPLICON_NOTE                 = 90;
    private static final int         SNP_NOTE                      = 70;
    private static final int         INTRON_EXON_NOTE              = 110;
    private static final int         SNP_POINT_WIDTH               = 1;

    /**
     * In the wide layout, each tick is IMAGE_UNIT pixels apart and stands for sequenceUnit bases
     * (NORMAL_SEQUENCE_UNIT at first). MAX_IMAGE_WIDTH caps the computed canvas width.
     */
    private static final int         IMAGE_UNIT                    = 100;
    private static final int         NORMAL_SEQUENCE_UNIT          = 1000;
    private static final int         MAX_IMAGE_WIDTH               = 65500;
    // species
    private static final String      ARBO                          = "Human";
    private static final String      CYNO                          = "CYNO";
    private static final String      CHINESE_RHESUS                = "Chinese-Rhesus";
    private static final String      PIGTAIL_RHESUS                = "Pigtail-Rhesus";
    private static final String      RHESUS_MACQUE                 = "Rhesus-Macque";


    /**
     * Pixels a SNP marker rises per heterozygous call; drawSnpSatistics caps the rise at 70
     * pixels, i.e. ten calls.
     */
    private static final int         SNP_COUNT_UNIT                = 7;


    /**
     * Canvas and pen shared by every draw method; both are created by the two initialize methods.
     */
    private static BufferedImage     bufferedImage;
    private static Graphics2D        graphics2D;
    private static int               imageWidth;
    /**
     * True for the fixed 1000-pixel layout with a tick step from getUnit; false for the wide
     * layout, where ticks are IMAGE_UNIT pixels apart and sequenceUnit bases each.
     */
    private static boolean           useDefault;
    private static double            unit;
    /**
     * Number of ruler ticks drawn after position 1.
     */
    private static int               num;
    private static int               sequenceUnit;


    

    /**
     * Arguments are the FASTA file, the primer list, the SNP CSV directory and the output image
     * path, in that order; fewer than four throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        File fasta      = new File(args[0]);
        File primerFile = new File(args[1]);
        File snpDir     = new File(args[2]);
        File image      = new File(args[3]);


        GeneAnnotationVO geneAnnotationVO = prepDataForGraph(fasta);
        generateImage(geneAnnotationVO, image, primerFile, snpDir);


    }


    /**
     * Only the sequence length is filled in; generateImage reads nothing else from the returned
     * object.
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


    /**
     * Assumes a single record: every line after the first is trimmed and counted. Trimming also
     * strips a trailing carriage return, so CRLF files give the same length.
     */
    private static int getSequenceLength(File fasta) {        
        String[] lines = FileManager.readTextFile(fasta).split("\n");
        
        new StringBuilder();
        StringBuilder seq = new StringBuilder();
        
        // skip the FASTA header line
        for (int i=1; i<lines.length; i++) {
            seq.append(lines[i].trim());
        }
        
        return seq.toString().length();
    }


    /**
     * Sets the scale for every later draw call. Short sequences keep the 1000-pixel width with a
     * step from getUnit. Longer ones get 100 pixels per 1000 bases, e.g. 25000 bases give width
     * 2500 and 25 ticks.
     */
    private static void initializeBufferedImage(GeneAnnotationVO geneAnnotationVO) {
        imageWidth = IMAGE_WIDTH;
        unit = IMAGE_UNIT;
        useDefault = true;
        num = 0;
        if (geneAnnotationVO.getSequenceLength() < 10000) {
            unit = getUnit(geneAnnotationVO.getSequenceLength());
            // unit is a double, so this divides in floating point and truncates. For example, 37
            // bases with unit 5 gives 7.4, so 7 ticks.
            num = new Double(geneAnnotationVO.getSequenceLength() / unit).intValue();
        } else {
            System.out.println("3.5");
            // The long cast keeps length times 100 from overflowing int for sequences above about
            // 21 million bases.
            imageWidth = (int) ((long) geneAnnotationVO.getSequenceLength() * IMAGE_UNIT / NORMAL_SEQUENCE_UNIT);
            useDefault = false;
            num = new Double(geneAnnotationVO.getSequenceLength() / NORMAL_SEQUENCE_UNIT).intValue();
            sequenceUnit = NORMAL_SEQUENCE_UNIT;
            System.out.println(imageWidth);
            // Past the cap, the width shrinks a hundredfold and each tick covers 100000 bases. For
            // example, 10,000,000 bases first give width 1,000,000, then 10000 with 100 ticks.
            if (imageWidth > MAX_IMAGE_WIDTH) {
                imageWidth = imageWidth / 100;
                sequenceUnit = NORMAL_SEQUENCE_UNIT * 100;
                num = new Double(geneAnnotationVO.getSequenceLength() / sequenceUnit).intValue();
            }
        }


        bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_USHORT_555_RGB);
    }


    private static void initializeGraphics2D(GeneAnnotationVO geneAnnotationVO) {
        // Clears to white; without it the new image would stay black where nothing is drawn.
        graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.white);
        graphics2D.clearRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setClip(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

        // for smoother lines
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }


    /**
     * Draws the ruler bar 50 pixels above the bottom, end marks labelled 1 and the length, then
     * num inner ticks placed with the scale set by initializeBufferedImage.
     */
    private static void drawSequence(GeneAnnotationVO geneAnnotationVO) {
        int length = geneAnnotationVO.getSequenceLength();

        // draw sequence bar
        graphics2D.setColor(Color.LIGHT_GRAY);
        graphics2D.draw3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);
        graphics2D.fill3DRect(0, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth(), IMAGE_SEQUENCE_BAR_HEIGHT, true);

        graphics2D.setColor(Color.BLACK);

        // draw 1
        graphics2D.drawLine(1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);
        graphics2D.drawString("1", 1, bufferedImage.getHeight() - INDEX_POSITION);

        // draw length
        graphics2D.drawLine(bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);       
        // Right-aligns the length label, estimating LETTER_WIDTH pixels per digit.
        graphics2D.drawString(new Integer(length).toString(), bufferedImage.getWidth() - new Integer(length).toString().length() * LETTER_WIDTH, 
                                                              bufferedImage.getHeight() - INDEX_POSITION);

        int x = 0;
        String index = null;
        
        for (int i=1; i<=num; i++) {
            if (useDefault) {
                // Default layout: pixel equals width / length * unit * i. For example, 1000 / 37 *
                // 5 * 1 is about 135.1, which rounds to 135, labelled "5".
                x = Math.round(new Float(new Double(imageWidth).doubleValue() / new Double(length).doubleValue() * unit * i).floatValue());
                index = new StringBuilder().append(new Double(unit * i).intValue()).toString();
            } else {
                // Wide layout: ticks sit every 100 pixels with labels 1000, 2000 and so on, or
                // multiples of 100000 after the cap.
                x = IMAGE_UNIT * i;
                index = new StringBuilder().append(sequenceUnit * i).toString();
            }
            
            graphics2D.drawLine(x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION, x, bufferedImage.getHeight() - IMAGE_SEQUENCE_POSITION + IMAGE_SEQUENCE_BAR_HEIGHT);

            // when the space left after the last index is under half a unit, skip drawing that index to avoid overlapping
            if (i < num || i == num && (length - unit * num >= unit / 2 && useDefault || length - sequenceUnit * num >= sequenceUnit / 2 && !useDefault)) {
                graphics2D.drawString(index, x, bufferedImage.getHeight() - INDEX_POSITION);
            }
        }
    }


    /**
     * Draws a legend swatch, then one green bar per amplicon scaled like the ruler.
     */
    private static void drawAmplicon(GeneAnnotationVO geneAnnotationVO) {
        int length = geneAnnotationVO.getSequenceLength();

        // legend
        graphics2D.setColor(Color.GREEN);
        graphics2D.draw3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);
        graphics2D.fill3DRect(30, AMPLICON_NOTE, 50, IMAGE_AMPLICON_BAR_HEIGHT, true);


        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString("Amplicon", AMPLICON_NOTE, AMPLICON_NOTE + 10);


        graphics2D.setColor(Color.GREEN);
        // Even-indexed amplicons sit on the base row and odd ones 10 pixels higher, so neighbours
        // that overlap stay visible.
        int adjustor = 0;
        for (SequencePiece sequencePiece: geneAnnotationVO.getAmplicons()) {
            int from  = sequencePiece.getStart();
            int to    = sequencePiece.getEnd();
            int x1    = 0;
            int x2    = 0;


            if (useDefault) {
                // In the default layout the width is 1000, equal to NORMAL_SEQUENCE_UNIT, so this
                // scale matches the ruler.
                x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue() / new Double(length).doubleValue() * from).floatValue());
                x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue() / new Double(length).doubleValue() * to).floatValue());
            } else {
                // Integer division truncates. For example, position 12345 with sequenceUnit 1000
                // maps to pixel 1234.
                x1 = from * IMAGE_UNIT / sequenceUnit;
                x2 = to * IMAGE_UNIT / sequenceUnit;
            }

            graphics2D.draw3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - adjustor % 2 * AMPLICON_SHIFT_UNIT, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
            graphics2D.fill3DRect(x1, bufferedImage.getHeight() - AMPLICON_POSITION - adjustor % 2 * AMPLICON_SHIFT_UNIT, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
            adjustor++;
        }
    }
    
    
    /**
     * Draws an exon legend, then each piece as a bar on one row: cyan when its name starts with
     * "Exon" in any case, light gray otherwise.
     */
    private static void drawIntronExon(GeneAnnotationVO geneAnnotationVO) {
        int length = geneAnnotationVO.getSequenceLength();

        // legend
        graphics2D.setColor(Color.CYAN);
        graphics2D.draw3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);
        graphics2D.fill3DRect(30, INTRON_EXON_NOTE, 50, INTRON_EXON_BAR_HEIGHT, true);


        graphics2D.setColor(Color.BLACK);
        graphics2D.drawString("Exon", AMPLICON_NOTE, INTRON_EXON_NOTE + 10);


        for (SequencePiece sequencePiece: geneAnnotationVO.getIntronExons()) {
            // draw intron or exon
            if (sequencePiece.getName().trim().substring(0, 4).equalsIgnoreCase("Exon")) {
                graphics2D.setColor(Color.CYAN);
            } else {
                graphics2D.setColor(Color.LIGHT_GRAY);
            }


            int from  = sequencePiece.getStart();
            int to    = sequencePiece.getEnd();
            int x1    = 0;
            int x2    = 0;


            if (useDefault) {
                x1 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue() / new Double(length).doubleValue() * from).floatValue());
                x2 = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue() / new Double(length).doubleValue() * to).floatValue());
            } else {
                x1 = from * IMAGE_UNIT / sequenceUnit;
                x2 = to * IMAGE_UNIT / sequenceUnit;
            }

            graphics2D.draw3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
            graphics2D.fill3DRect(x1, bufferedImage.getHeight() - INTRON_EXON_POSITION, x2 - x1, IMAGE_AMPLICON_BAR_HEIGHT, true);
        }

    }


    /**
     * One empty position-to-count map per species key. drawSnpSatistics follows this HashMap's
     * iteration order, not insertion order, when stacking rows.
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



    /**
     * Each primer line must hold a key and an integer position separated by a comma. A blank or
     * one-field line throws, and a non-numeric position throws NumberFormatException.
     */
    private static void generateImage(GeneAnnotationVO geneAnnotationVO, File image, File primerFile, File snpDir) {


        Map<String, Map<Integer, Integer>> spicesMap = initMap();
        new HashMap<Integer, String[]>();

        initializeBufferedImage(geneAnnotationVO);
        initializeGraphics2D(geneAnnotationVO);
        // The ruler is drawn before the SNP rows; amplicon and exon bars are not drawn here.
        drawSequence(geneAnnotationVO);

        String[]          primers     = FileManager.readTextFile(primerFile).split("\n");
        String            key         = null;        
        String[]          info        = null;
        int               position    = 0;
        

        for (String line : primers) {
            info = line.split(",");
            
            key = info[0].trim();
            position  = new Integer(info[1].trim());
            
            // Looks for <key>.csv in snpDir; a missing file is only reported and adds nothing to
            // the maps.
            if (new File(snpDir, new StringBuilder(key).append(".csv").toString()).exists()) {
                populateMap(new File(snpDir,  new StringBuilder().append(key).append(".csv").toString()), position, spicesMap);
            } else {
                System.out.println(new StringBuilder().append("No file ").append(key).toString());
            }
        }

        drawSnpSatistics(spicesMap, geneAnnotationVO.getSequenceLength());
        writeImageToFile(image);
    }

    
    private static void populateMap(File file, Integer position, Map<String, Map<Integer, Integer>> spicesMap) {
        int arbo                = 0;
        int cyno                = 0;
        int chineseRhesus       = 0;
        int pigtailRhesus       = 0;
        int rhesusMacque        = 0;
        
        String[] data = FileManager.readTextFile(file).split("\n");
        
        if (data.length == 10) {
               arbo = getHtCount(data[5], data[2], "ARBO", file.getName());
               cyno = getHtCount(data[6], data[2], CYNO, file.getName());
               chineseRhesus = getHtCount(data[7], data[2], CHINESE_RHESUS, file.getName());
               pigtailRhesus = getHtCount(data[8], data[2], PIGTAIL_RHESUS, file.getName());
               rhesusMacque = getHtCount(data[9], data[2], RHESUS_MACQUE, file.getName());

        } else {
            System.out.println(new StringBuilder().append("no snp : ").append(file.getName()).toString());
        }
        
        // getHtCount returns -1 when all calls are N; the check leaves that species without an
        // entry here. A repeated position overwrites the earlier count.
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
        

        System.out.println(new StringBuilder().append(file.getName()).append(" : ").append(position).toString());
        System.out.println(new StringBuilder().append(ARBO).append(" : ").append(arbo).toString());
        System.out.println(new StringBuilder().append(CYNO).append(" : ").append(cyno).toString());
        System.out.println(new StringBuilder().append(CHINESE_RHESUS).append(" : ").append(chineseRhesus).toString());
        System.out.println(new StringBuilder().append(PIGTAIL_RHESUS).append(" : ").append(pigtailRhesus).toString());
        System.out.println(new StringBuilder().append(RHESUS_MACQUE).append(" : ").append(rhesusMacque).toString());
    }
    
    
    // counts heterozygous calls with confidence >= 15; -1 when every call is N
    private static int getHtCount(String data, String conf, String cellLine, String filename) {
        // Field 0 of data is the cell-line label and later fields are calls. Each matching
        // confidence field needs a colon followed by an integer, and conf needs at least as many
        // fields as data, or parsing throws.
        int     count = 0;
        String[] calls = data.trim().split(",");
        String[] confs = conf.trim().split(",");
        
        // A label mismatch is only printed; counting still goes on.
        if (!calls[0].trim().equals(cellLine)) {
            System.out.println(new StringBuilder().append("wrong cellline order ").append(filename).toString());
        }
        
        boolean allN = true;
        for (int i=1; i<calls.length; i++) {
            int c1 = new Integer(confs[i].split(":")[1].trim());
            
            if (!calls[i].trim().startsWith("N")) {
                allN = false;
            }
            // A call counts only if a slash appears after its first character. For example, calls
            // "CYNO,A/G,N,C" with confidences "h,q:20,q:30,q:10" count one, since only the second
            // field has a slash with confidence 20.
            if (c1 >= 15 && calls[i].indexOf("/") > 0) {
                count++;
            }
        }
        
        if (allN) {
            return -1;
        }
        
        return count;
    }
    
    
    /**
     * Writes with the first ImageIO writer for the PNG format name; next() throws
     * NoSuchElementException if none exists. IOExceptions are printed and not rethrown, so the
     * caller cannot tell that writing failed.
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
            // The stream is closed before the writer is disposed, whether or not writing
            // succeeded.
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
     * Draws one row per species, moving 100 pixels up each time. On the 600-pixel canvas the
     * baselines fall at y 503, 403, 303, 203 and 103, each with its name 17 pixels below.
     */
    private static void drawSnpSatistics(Map<String, Map<Integer, Integer>> spicesMap, int length) {
        graphics2D.setColor(Color.ORANGE);        

        int offSet = IMAGE_HEIGHT - 500;
        Map<Integer, Integer> positionCount = null;
        
        for (String spice : spicesMap.keySet()) {
            if (spice.equals(ARBO)) {
                // The colour set with each species name is also used for that row's baseline and
                // markers.
                graphics2D.setColor(Color.BLACK);
                graphics2D.drawString(ARBO, 10, bufferedImage.getHeight() - offSet + 20);
            } else if (spice.equals(CYNO)) {
                graphics2D.setColor(Color.BLUE);
                graphics2D.drawString(CYNO, 10, bufferedImage.getHeight() - offSet + 20);
            } else if (spice.equals(CHINESE_RHESUS)) {
                graphics2D.setColor(Color.CYAN);
                graphics2D.drawString(CHINESE_RHESUS, 10, bufferedImage.getHeight() - offSet + 20);                
            } else if (spice.equals(PIGTAIL_RHESUS)) {
                graphics2D.setColor(Color.GRAY);
                graphics2D.drawString(PIGTAIL_RHESUS, 10, bufferedImage.getHeight() - offSet + 20);
            } else if (spice.equals(RHESUS_MACQUE)) {
                graphics2D.setColor(Color.GREEN);
                graphics2D.drawString(RHESUS_MACQUE, 10, bufferedImage.getHeight() - offSet + 20);
            } 

    
            positionCount = spicesMap.get(spice);
            graphics2D.drawLine(0, bufferedImage.getHeight() - offSet + 3, 
                                   bufferedImage.getWidth(), bufferedImage.getHeight() - offSet + 3);            
  
            // Markers use the same x scale as the ruler, so a SNP lines up with its sequence
            // position.
            for (Integer pos : positionCount.keySet()) {
                int x = 0;
                if (useDefault) {
                    x = Math.round(new Float(new Double(NORMAL_SEQUENCE_UNIT).doubleValue() / new Double(length).doubleValue() * pos).floatValue());
                } else {
                    x = pos * IMAGE_UNIT / sequenceUnit;
                }

                // Markers rise 7 pixels per call, capped at 70. For example, 3 calls put the top
                // 21 pixels above the row offset, and 12 calls stop at 70.
                int recYStart = bufferedImage.getHeight() - offSet - Math.min(positionCount.get(pos) * SNP_COUNT_UNIT, 70);
                graphics2D.drawRect(x, recYStart, SNP_POINT_WIDTH, SNP_MARKER_HEIGHT);
                graphics2D.fillRect(x, recYStart, SNP_POINT_WIDTH, SNP_MARKER_HEIGHT);
            }
            offSet += (SNP_NOTE + 30);
        }
    }

    /**
     * Returns a tick step that gives a readable tick count. Lengths up to 5 get step 1. Otherwise
     * it finds the power of ten that brings the length to 10 or under, then halves the step
     * further when too few ticks would remain.
     */
    private static double getUnit(int length) {
        double num = length;
        int i = 0;


        if (length <= MIN_NUMBER) {
            return 1;
        }

        // For 800 bases, num becomes 80 and then 8, and 8 is above 5, so the step is 100. For 37
        // bases, num becomes 3.7 and goes to the halving loop below.
        while(num > MAX_NUMBER) {
            i++;
            num = new Double(length / Math.pow(10, i));
        }

        if (num > MIN_NUMBER) {
            return Math.pow(10, i);
        }

        int j = 1;
        // j grows until 2 * j * num reaches 5. For 37 bases, j = 1 already gives 7.4, so the step
        // is 10 / 2 = 5. For 1200 bases, num is 1.2, so j becomes 3 and the step is 1000 / 6,
        // about 166.7.
        while (num * j * 2 < MIN_NUMBER) {
            j++;
        }


        return Math.pow(10, i) / new Double(j * 2);
    }
}
