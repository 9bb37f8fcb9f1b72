/*
 * Builds four CSV sheets (lab set-up, GeMS, seqMMCoord and association) from one AUS file and
 * three GeMS files, one per HLA type. main parses the AUS file into per-type maps of cell line to
 * AUS primers, and each GeMS file into a map of cell line to the header primers marked in its row.
 * It then merges the cell lines of each type. The A, B and C sections of each sheet are built in
 * that order, and a well index handed from one section to the next gives each cell line one plate
 * well that matches across sheets. Each row's PCR plate and coordinate come from a PostgreSQL
 * lookup, and the four buffers are written to the output directory only after every section is
 * built.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import misc.FileManager;

/**
 * All state is static constants; each run passes its maps, lists and StringBuilders through the
 * static methods as arguments.
 */
public class CreateAmbPrimerSetupFiles {
    /**
     * Written into the association sheet for any slot with no primer, including AUS entries of No
     * HARP.
     */
    private static final String EMPTY_AMPLICON = "EmptyAmplicon";
    /**
     * Filler primer name in the GeMS sheet for blank AUS entries and for padding a row up to four
     * slots.
     */
    private static final String EMPTY_PRIMER = "EmptyF";
    /**
     * Each amplicon name has three roles: a substring that routes AUS lines and filters GeMS rows,
     * the type column in the output, and the amplicon_name in the PCR lookup.
     */
    private static final String HLA_A = "HLA-A";
    private static final String HLA_B_SINGLE = "HLA-B-Single";
    private static final String HLAC = "HLAC";
    /**
     * Plate rows A to H and columns 01 to 12, which getCoordinates combines into 96 wells.
     */
    private static String[] COORDINATE_X = new String[]{"A", "B", "C", "D", "E", "F", "G", "H"};
    private static String[] COORDINATE_Y = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    /**
     * Number of primer slots per cell line, and also the number of Resolving sequencing plates in
     * the association sheet.
     */
    private static final int MAX_NUMBER = 4;
    /**
     * A GeMS cell equal to either of these values after trimming marks that column's primer as
     * present for the row; the match is case-sensitive.
     */
    private static final String GEMS_PRIMER_TRUE = "N";
    private static final String GEMS_PRIMER_TRUE2 = "A";
    /**
     * PCR protocol names used with the amplicon names to pick the PCR record for a cell line.
     */
    private static final String PROTOCOL_HLA_A = "HLA-A";
    private static final String PROTOCOL_HLA_B_SINGLE = "HLA-B (CG)";
    private static final String PROTOCOL_HLA_C = "HLA-C";
    /**
     * AUS value treated as an empty slot; compared case-insensitively.
     */
    private static final String NO_HARP = "No HARP";
    /**
     * Marks in the seqMMCoord sheet: PRIMER_AVAILABLE for a filled slot and EMPTY for an unused
     * one.
     */
    public static String PRIMER_AVAILABLE = "1";
    public static String EMPTY = "";

    /**
     * Expects six arguments in the order given by the usage note; with fewer, args throws
     * ArrayIndexOutOfBoundsException before any file is read.
     */
    public static void main(String[] args) {
        /**
         * USAGE: CreateAmbPrimerSetupFiles project_name aus_input gems_A_input gems_B_Input gems_C_Input output_directory
         */
        String projectName = args[0];

        //input files
        File ausFile = new File(args[1]);
        File gemsAFile = new File(args[2]);
        File gemsBFile = new File(args[3]);
        File gemsCFile = new File(args[4]);

        //output file
        File outputDir = new File(args[5]);
        // The four outputs share one directory and have fixed names.
        File labSetUpFile = new File(outputDir, "labSetUp.csv");
        File gemsFile = new File(outputDir, "GeMS.csv");
        File seqMMCoordFile = new File(outputDir, "seqMMCoord.csv");
        File associationFile = new File(outputDir, "association.csv");



        //read inputs
        String[] ausData = FileManager.readTextFile(ausFile).split("\n");
        // Each file is split on newline only, so a trailing carriage return stays on each line and
        // is removed by the trim calls in the parsers. Row 0 of each GeMS file is its header.
        String[] gemsAData = FileManager.readTextFile(gemsAFile).split("\n");
        String[] gemsBData = FileManager.readTextFile(gemsBFile).split("\n");
        String[] gemsCData = FileManager.readTextFile(gemsCFile).split("\n");

        // Insertion-ordered maps keep cell lines in file order, which fixes row order and
        // therefore the well each cell line gets.
        Map<String, List<String>> ausAMap = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> ausBMap = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> ausCMap = new LinkedHashMap<String, List<String>>();

        // Fills the three AUS maps in place; a line naming none of the three types goes into no
        // map.
        parseAUSData(ausData, ausAMap, ausBMap, ausCMap);
        int maxASize = getMaxPrimerSize(ausAMap);
        int maxBSize = getMaxPrimerSize(ausBMap);
        int maxCSize = getMaxPrimerSize(ausCMap);
        // One AUS column count is shared by all three sections, so the lab set-up sheet keeps its
        // columns aligned even when, for example, A rows have two AUS primers and C rows have
        // none.
        int maxAusSize =Math.max(maxASize, Math.max(maxBSize, maxCSize));

        //get the list of coordinates
        List<String> coordLists = getCoordinates();
        //parse gems data
        Map<String, List<String>> gemsAMap = parseGemsData(gemsAData, HLA_A);
        Map<String, List<String>> gemsBMap = parseGemsData(gemsBData, HLA_B_SINGLE);
        Map<String, List<String>> gemsCMap = parseGemsData(gemsCData, HLAC);

        // AUS cell lines come first, then GeMS-only lines are appended, each name once.
        List<String> allACellLinePresent = getAllCellLine(ausAMap, gemsAMap);
        List<String> allBCellLinePresent = getAllCellLine(ausBMap, gemsBMap);
        List<String> allCCellLinePresent = getAllCellLine(ausCMap, gemsCMap);

        // Only a warning; a cell line found in one source and not the other still gets a row.
        sizeCheck(ausAMap, gemsAMap, "A Type");
        sizeCheck(ausBMap, gemsBMap, "B Type");
        sizeCheck(ausCMap, gemsCMap, "C Type");


        // Primer names come from the same header row that parseGemsData reads, so their order
        // matches the GeMS columns.
        List<String> aPrimerList =getPrimerList(gemsAData[0]);
        List<String> bPrimerList = getPrimerList(gemsBData[0]);
        List<String> cPrimerList = getPrimerList(gemsCData[0]);

        // counter, counter2 and counter3 each start at 0, advance once per row and carry the next
        // well index from A into B and from B into C. A cell line therefore gets the same well in
        // every sheet.
        int counter;

        StringBuilder labSetUpData = new StringBuilder(); //f1
        StringBuilder gemsData = new StringBuilder(); //f2
        StringBuilder SeqMMCordData = new StringBuilder(); //f3
        StringBuilder associationData = new StringBuilder(); //f4

        //f1 labSetUp.csv
        counter = addLabSetUpAPart(allACellLinePresent, projectName, ausAMap, maxAusSize, coordLists, gemsAMap,
                aPrimerList, labSetUpData);

        //f2 gems.csv
        int counter2 = addGemsAPart(allACellLinePresent, projectName, ausAMap, maxAusSize, coordLists, gemsAMap,
                aPrimerList, gemsData);

        //f3 SeqMMCord
        int counter3 = addSeqCoordAPart(allACellLinePresent, projectName, ausAMap, maxAusSize, coordLists, gemsAMap,
                aPrimerList, SeqMMCordData);

        //B Part
        // f1
        counter = addLabSetUpBPart(allBCellLinePresent, projectName, ausBMap, maxAusSize, coordLists, gemsBMap,
                bPrimerList, labSetUpData, counter);
        //f2
        counter2 = addGemsBPart(allBCellLinePresent, projectName, ausBMap, maxAusSize, coordLists, gemsBMap,
                bPrimerList, gemsData, counter2);
        //f3
        counter3 = addSeqCoordBPart(allBCellLinePresent, projectName, ausBMap, maxAusSize, coordLists, gemsBMap,
                bPrimerList, SeqMMCordData, counter3);
        //C part
        //f1
        addLabSetUpCPart(allCCellLinePresent, projectName, ausCMap, maxAusSize, coordLists, gemsCMap,
                cPrimerList, labSetUpData, counter);
        //f2
        addGemsCPart(allCCellLinePresent, projectName, ausCMap, maxAusSize, coordLists, gemsCMap,
                cPrimerList, gemsData, counter2);
        //f3
        addSeqCoordCPart(allCCellLinePresent, projectName, ausCMap, maxAusSize, coordLists, gemsCMap,
                cPrimerList, SeqMMCordData, counter3);
        //f4 association
        buildAssociationData(allACellLinePresent, allBCellLinePresent, allCCellLinePresent, projectName, ausAMap, ausBMap, ausCMap,
                coordLists, gemsAMap, gemsBMap, gemsCMap, associationData);

        //write out four files
        FileManager.writeTextFile(labSetUpFile, labSetUpData.toString(), true);
        FileManager.writeTextFile(gemsFile, gemsData.toString(), true);
        FileManager.writeTextFile(seqMMCoordFile, SeqMMCordData.toString(), true);
        FileManager.writeTextFile(associationFile, associationData.toString(), true);

        System.out.println("done");

    }

    /**
     * Keeps the text before the first hyphen, so ABC-12 gives ABC; a name with no hyphen is
     * returned whole.
     */
    private static String fixName(String name) {
        return name.split("-")[0];
    }

    /**
     * Writes one row per cell line for each of the four Resolving plates, so every cell line
     * appears four times. Slot i of a row is the AUS primer at i, then GeMS primers after the AUS
     * list, then EmptyAmplicon. Each row makes its own database lookup, so each pass opens one
     * connection per cell line.
     */
    private static void buildAssociationData(List<String> allACellLinePresent, List<String> allBCellLinePresent,
                                             List<String> allCCellLinePresent,
                                             String projectName, Map<String, List<String>> ausAMap,
                                             Map<String, List<String>> ausBMap, Map<String, List<String>> ausCMap,
                                             List<String> coordLists, Map<String, List<String>> gemsAMap,
                                             Map<String, List<String>> gemsBMap, Map<String, List<String>> gemsCMap,
                                             StringBuilder associationData) {

        associationData.append("Cell Line,PCR Plate,PCR Coord,Sequencing Plate,Seq Coord,Lab Seq Primer\n");
        String plateName = null;
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        PcrPlateCoord pcrPlateCoord = null;

        for (int i = 0;i < MAX_NUMBER;i++) {
            // coord_index restarts on each pass and runs on through the A, B and C lines, so a
            // cell line gets the same well on all four plates and in the other sheets.
            int coord_index = 0;
            // For project ABC-12, pass 0 gives ABC-Resolving_1F and pass 3 gives ABC-Resolving_4F.
            plateName = fixName(projectName)+"-"+"Resolving"+"_"+(i+1)+"F";
            for (String cellLine : allACellLinePresent) {
                //get pcr coordinate
                pcrPlateCoord = getPCRCoordinate(projectName, cellLine, HLA_A, PROTOCOL_HLA_A);
                associationData.append(cellLine).append(",");
                associationData.append(pcrPlateCoord.getPlate()).append(",");
                associationData.append(pcrPlateCoord.getCoord()).append(",");
                associationData.append(plateName).append(",");
                associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
                ausPrimers = ausAMap.get(cellLine);
                // A cell line absent from AUS is treated as one No HARP slot. Its first plate gets
                // EmptyAmplicon and its GeMS primers start on the second plate, matching the
                // offset used in the lab set-up slot numbers.
                if (ausPrimers == null) {
                    ausPrimers = new ArrayList<String>();
                    ausPrimers.add(NO_HARP);
                }
                gemsPrimers = gemsAMap.get(cellLine);
                if (gemsPrimers == null) {
                    gemsPrimers = new ArrayList<String>();
                }
                // Worked example: AUS [P1] and GeMS [G1, G2] give P1, G1, G2, EmptyAmplicon over
                // passes 0 to 3. A GeMS-only line with [G1] gives EmptyAmplicon, G1,
                // EmptyAmplicon, EmptyAmplicon.
                int ausSize = ausPrimers.size();
                if (ausSize > i) {
                    associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP)?EMPTY_AMPLICON:ausPrimers.get(i)).append(",");
                }
                else if (ausSize + gemsPrimers.size() > i) {
                    associationData.append(gemsPrimers.get(i - ausSize)).append(",");
                }
                else {
                    associationData.append(EMPTY_AMPLICON).append(",");
                }
                // Each row ends with a trailing comma before the newline, as rows do in the other
                // sheets.
                associationData.append("\n");
                coord_index++;
            }
            // The B and C loops repeat the A logic with their own maps, amplicon name and
            // protocol.
            for (String cellLine : allBCellLinePresent) {
                pcrPlateCoord = getPCRCoordinate(projectName, cellLine, HLA_B_SINGLE, PROTOCOL_HLA_B_SINGLE);
                associationData.append(cellLine).append(",");
                associationData.append(pcrPlateCoord.getPlate()).append(",");
                associationData.append(pcrPlateCoord.getCoord()).append(",");
                associationData.append(plateName).append(",");
                associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
                ausPrimers = ausBMap.get(cellLine);
                if (ausPrimers == null) {
                    ausPrimers = new ArrayList<String>();
                    ausPrimers.add(NO_HARP);
                }
                gemsPrimers = gemsBMap.get(cellLine);
                if (gemsPrimers == null) {
                    gemsPrimers = new ArrayList<String>();
                }
                int ausSize = ausPrimers.size();
                if (ausSize > i) {
                    associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP)?EMPTY_AMPLICON:ausPrimers.get(i)).append(",");
                }
                else if (ausSize + gemsPrimers.size() > i) {
                    associationData.append(gemsPrimers.get(i - ausSize)).append(",");
                }
                else {
                    associationData.append(EMPTY_AMPLICON).append(",");
                }
                associationData.append("\n");
                coord_index++;
            }
            for (String cellLine : allCCellLinePresent) {
                pcrPlateCoord = getPCRCoordinate(projectName, cellLine, HLAC, PROTOCOL_HLA_C);
                associationData.append(cellLine).append(",");
                associationData.append(pcrPlateCoord.getPlate()).append(",");
                associationData.append(pcrPlateCoord.getCoord()).append(",");
                associationData.append(plateName).append(",");
                associationData.append(getThisCoordinate(coordLists,coord_index)).append(",");
                ausPrimers = ausCMap.get(cellLine);
                if (ausPrimers == null) {
                    ausPrimers = new ArrayList<String>();
                    ausPrimers.add(NO_HARP);
                }
                gemsPrimers = gemsCMap.get(cellLine);
                if (gemsPrimers == null) {
                    gemsPrimers = new ArrayList<String>();
                }
                int ausSize = ausPrimers.size();
                if (ausSize > i) {
                    associationData.append(ausPrimers.get(i).equalsIgnoreCase(NO_HARP)?EMPTY_AMPLICON:ausPrimers.get(i)).append(",");
                }
                else if (ausSize + gemsPrimers.size() > i) {
                    associationData.append(gemsPrimers.get(i - ausSize)).append(",");
                }
                else {
                    associationData.append(EMPTY_AMPLICON).append(",");
                }
                associationData.append("\n");
                coord_index++;
            }
        }

    }

    /**
     * Union of both key sets in first-seen order. This list drives row order and well numbering in
     * every sheet.
     */
    private static List<String> getAllCellLine(Map<String, List<String>> ausMap,
                                               Map<String, List<String>> gemsMap) {
        List<String> list = new ArrayList<String>();
        addToList(ausMap, list);
        addToList(gemsMap, list);
        return list;

    }

    private static void addToList(Map<String, List<String>> map,
                                  List<String> list) {
        Iterator<String> iter = map.keySet().iterator();
        String cellLine;
        while (iter.hasNext()) {
            cellLine = iter.next();
            // contains is a linear scan, so merging n names costs on the order of n squared
            // comparisons; duplicates are dropped.
            if (!list.contains(cellLine)) list.add(cellLine);
        }
    }

    /**
     * C rows of the seqMMCoord sheet, laid out as in addSeqCoordAPart and starting from the well
     * index left by the B section. It returns nothing; main builds no section after C.
     */
    private static void addSeqCoordCPart(List<String> allCCellLinePresent,
                                         String projectName, Map<String, List<String>> ausCMap, int maxAusSize,
                                         List<String> coordLists, Map<String, List<String>> gemsCMap,
                                         List<String> cPrimerList, StringBuilder seqCoordData,
                                         int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;

        for (String cellLine : allCCellLinePresent) {
            gemsPrimers = gemsCMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();

            }
            ausPrimers = ausCMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
            }
            for (String primer : ausPrimers) {
                // No HARP is matched case-insensitively here, while the GeMS sheet writes such
                // entries unchanged.
                if (primer.equalsIgnoreCase(NO_HARP) || primer.equalsIgnoreCase("")) {
                    seqCoordData.append(EMPTY).append(",");
                }
                else {
                    seqCoordData.append(PRIMER_AVAILABLE).append(",");
                }
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }

            // When AUS already holds four or more entries the bound is zero or negative and no
            // GeMS slot is written.
            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                seqCoordData.append(PRIMER_AVAILABLE).append(",");
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            // Pads with empty marks so that, when AUS has at most four entries, the row has
            // exactly four mark and well pairs.
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    seqCoordData.append(EMPTY).append(",");
                    seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            seqCoordData.append("\n");
            counter++;
        }
    }

    /**
     * C rows of the GeMS sheet, laid out as in addGemsAPart and continuing the well index from the
     * B section; only the A part writes the header row.
     */
    private static void addGemsCPart(List<String> allCCellLinePresent,
                                     String projectName, Map<String, List<String>> ausCMap, int maxAusSize,
                                     List<String> coordLists, Map<String, List<String>> gemsCMap,
                                     List<String> cPrimerList, StringBuilder gemsData,
                                     int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        for (String cellLine : allCCellLinePresent) {
            gemsPrimers = gemsCMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                // The Lab column is blank for a cell line with no GeMS row, and the AUS column
                // below follows the same rule for AUS.
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            ausPrimers = ausCMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            gemsData.append(cellLine).append(",");
            gemsData.append(HLAC).append(",");
            gemsData.append(getPCRCoordinate(projectName, cellLine, HLAC, PROTOCOL_HLA_C).getCoord()).append(",");


            for (String primer : ausPrimers) {
                // Blank AUS entries, including the one added for a cell line absent from AUS, are
                // written as EmptyF.
                gemsData.append(primer.equals("")? EMPTY_PRIMER:primer).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                gemsData.append(gemsPrimers.get(i)).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    gemsData.append(EMPTY_PRIMER).append(",");
                    gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            gemsData.append("\n");
            counter++;
        }
    }

    /**
     * Starts the C section with a spacer row that leaves the name columns and every AUS pair blank
     * and puts each C primer name in its primer column. It then writes one row per cell line as
     * addLabSetUpAPart does.
     */
    private static void addLabSetUpCPart(List<String> allCCellLinePresent,
                                         String projectName, Map<String, List<String>> ausCMap, int maxAusSize,
                                         List<String> coordLists, Map<String, List<String>> gemsCMap,
                                         List<String> cPrimerList,
                                         StringBuilder labSetUpData, int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        // Five empty cells line up with the Lab, AUS, Combined, type and PCR Coord columns.
        labSetUpData.append(",,,,,");
        for (int i = 0;i < maxAusSize;i++) {
            labSetUpData.append(",,");
        }
        for (String primer : cPrimerList) {
            labSetUpData.append(primer).append(",,");
        }
        labSetUpData.append("\n");

        for (String cellLine : allCCellLinePresent) {
            gemsPrimers = gemsCMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            ausPrimers = ausCMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            labSetUpData.append(cellLine).append(",");
            labSetUpData.append(HLAC).append(",");
            labSetUpData.append(getPCRCoordinate(projectName, cellLine, HLAC, PROTOCOL_HLA_C).getCoord()).append(",");

            for (int i = 0;i < maxAusSize;i++) {
                labSetUpData.append(ausPrimers.size() > i ? ausPrimers.get(i):"").append(",");
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            gemsPrimers = gemsCMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
            }
            for (String cPrimer : cPrimerList) {
                if (gemsPrimers.contains(cPrimer)) {
                    int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(cPrimer) + 1;
                    if (index > MAX_NUMBER) {
                        labSetUpData.append(",");
                    }
                    else {
                        labSetUpData.append(index).append(",");
                    }

                }
                else {
                    labSetUpData.append(",");
                }
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            labSetUpData.append("\n");
            counter++;
        }

    }

    /**
     * B rows of the seqMMCoord sheet, laid out as in addSeqCoordAPart; returns the well index
     * after the last B row so the C section continues from it.
     */
    private static int addSeqCoordBPart(List<String> allBCellLinePresent,
                                        String projectName, Map<String, List<String>> ausBMap, int maxAusSize,
                                        List<String> coordLists, Map<String, List<String>> gemsBMap,
                                        List<String> bPrimerList, StringBuilder seqCoordData,
                                        int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;

        for (String cellLine : allBCellLinePresent) {
            gemsPrimers = gemsBMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();

            }

            ausPrimers = ausBMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
            }
            for (String primer : ausPrimers) {
                if (primer.equalsIgnoreCase(NO_HARP) || primer.equalsIgnoreCase("")) {
                    seqCoordData.append(EMPTY).append(",");
                }
                else {
                    seqCoordData.append(PRIMER_AVAILABLE).append(",");
                }
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                seqCoordData.append(PRIMER_AVAILABLE).append(",");
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    seqCoordData.append(EMPTY).append(",");
                    seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            seqCoordData.append("\n");
            counter++;
        }
        return counter;
    }

    /**
     * B rows of the GeMS sheet, laid out as in addGemsAPart; returns the next well index for the C
     * section.
     */
    private static int addGemsBPart(List<String> allBCellLinePresent,
                                    String projectName, Map<String, List<String>> ausBMap, int maxAusSize,
                                    List<String> coordLists, Map<String, List<String>> gemsBMap,
                                    List<String> bPrimerList, StringBuilder gemsData,
                                    int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        for (String cellLine : allBCellLinePresent) {
            gemsPrimers = gemsBMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            ausPrimers = ausBMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            gemsData.append(cellLine).append(",");
            gemsData.append(HLA_B_SINGLE).append(",");
            gemsData.append(getPCRCoordinate(projectName, cellLine, HLA_B_SINGLE, PROTOCOL_HLA_B_SINGLE).getCoord()).append(",");
            for (String primer : ausPrimers) {
                gemsData.append(primer.equals("")? EMPTY_PRIMER:primer).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                gemsData.append(gemsPrimers.get(i)).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    gemsData.append(EMPTY_PRIMER).append(",");
                    gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            gemsData.append("\n");
            counter++;
        }
        return counter;
    }

    /**
     * B section of the lab set-up sheet: a spacer row naming the B primers in their columns, then
     * one row per cell line laid out as in addLabSetUpAPart. Returns the next well index for the C
     * section.
     */
    private static int addLabSetUpBPart(List<String> allBCellLinePresent,
                                        String projectName, Map<String, List<String>> ausBMap, int maxAusSize,
                                        List<String> coordLists, Map<String, List<String>> gemsBMap,
                                        List<String> bPrimerList,
                                        StringBuilder labSetUpData, int counter) {
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        // The spacer row has as many cells as a data row: five, then two per AUS slot, then a
        // primer name and a blank cell per B primer.
        labSetUpData.append(",,,,,");
        for (int i = 0;i < maxAusSize;i++) {
            labSetUpData.append(",,");
        }
        for (String primer : bPrimerList) {
            labSetUpData.append(primer).append(",,");
        }
        labSetUpData.append("\n");

        for (String cellLine : allBCellLinePresent) {
            gemsPrimers = gemsBMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            ausPrimers = ausBMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            labSetUpData.append(cellLine).append(",");
            labSetUpData.append(HLA_B_SINGLE).append(",");
            labSetUpData.append(getPCRCoordinate(projectName, cellLine, HLA_B_SINGLE, PROTOCOL_HLA_B_SINGLE).getCoord()).append(",");

            for (int i = 0;i < maxAusSize;i++) {
                labSetUpData.append(ausPrimers.size() > i ? ausPrimers.get(i):"").append(",");
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            for (String bPrimer : bPrimerList) {
                if (gemsPrimers.contains(bPrimer)) {
                    int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(bPrimer) + 1;
                    if (index > MAX_NUMBER) {
                        labSetUpData.append(",");
                    }
                    else {
                        labSetUpData.append(index).append(",");
                    }

                }
                else {
                    labSetUpData.append(",");
                }
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            labSetUpData.append("\n");
            counter++;
        }
        return counter;
    }

    /**
     * Starts the seqMMCoord sheet with a blank row and a plate title row. Each cell line then gets
     * four pairs of a mark and its well: 1 for a real AUS primer, empty for No HARP or a blank AUS
     * entry, 1 for each GeMS primer that fits, and empty padding. Rows carry no cell-line name, so
     * they line up with the other sheets by position only. Returns the row count as the next well
     * index.
     */
    private static int addSeqCoordAPart(List<String> allACellLinePresent,
                                        String projectName, Map<String, List<String>> ausAMap, int maxAusSize,
                                        List<String> coordLists, Map<String, List<String>> gemsAMap,
                                        List<String> aPrimerList, StringBuilder seqCoordData) {
        int counter;
        seqCoordData.append(",,,,,,,,\n");
        // Each plate title sits over a slot's well cell, one cell after that slot's mark.
        seqCoordData.append(",Plate1,,plate2,,Plate3,,Plate4,\n");
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        counter = 0;
        for (String cellLine : allACellLinePresent) {
            gemsPrimers = gemsAMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();

            }

            // A cell line missing from AUS gets one blank entry, so its first slot is empty and
            // its GeMS primers start at slot 2.
            ausPrimers = ausAMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
            }

            // An AUS entry whose cells were all blank gets no slot of its own, so its GeMS
            // primers start at the first slot, as in the other sheets.


            for (int i = 0;i < ausPrimers.size();i++) {
                // Example: AUS [P1, No HARP] with GeMS [G1, G2, G3] gives marks 1, empty, 1, 1,
                // all at the same well.
                if (ausPrimers.get(i).equalsIgnoreCase(NO_HARP) || ausPrimers.get(i).equalsIgnoreCase("")) {
                    seqCoordData.append(EMPTY).append(",");
                }
                else {
                    seqCoordData.append(PRIMER_AVAILABLE).append(",");
                }
                // Every slot in a row uses the row's single well; the well index changes per cell
                // line, not per slot.
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }

            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                seqCoordData.append(PRIMER_AVAILABLE).append(",");
                seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    seqCoordData.append(EMPTY).append(",");
                    seqCoordData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            seqCoordData.append("\n");
            counter++;
        }
        return counter;

    }

    /**
     * Writes the GeMS sheet header and the A rows. A row holds the Lab, AUS and Combined names,
     * the type and the PCR well. Then come up to four primer names, each followed by the row's
     * well: AUS primers first, then GeMS primers until four slots are used, then EmptyF padding.
     * Returns the next well index for the B section.
     */
    private static int addGemsAPart(List<String> allACellLinePresent,
                                    String projectName, Map<String, List<String>> ausAMap, int maxAusSize,
                                    List<String> coordLists, Map<String, List<String>> gemsAMap,
                                    List<String> aPrimerList, StringBuilder gemsData) {
        int counter;
        // The header gives four primer and Seq Coord pairs, matching the four slots in each row.
        gemsData.append("Lab,AUS,Combined,,PCR Coord,");
        for (int i = 0;i < MAX_NUMBER;i++) {
            gemsData.append(",Seq Coord,");
        }
        gemsData.append("\n");
        List<String> ausPrimers = null;
        List<String> gemsPrimers = null;
        String aPrimer = null;
        counter = 0;
        for (String cellLine : allACellLinePresent) {
            gemsPrimers = gemsAMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            ausPrimers = ausAMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                gemsData.append(",");
            }
            else {
                gemsData.append(cellLine).append(",");
            }
            gemsData.append(cellLine).append(",");
            gemsData.append(HLA_A).append(",");
            gemsData.append(getPCRCoordinate(projectName, cellLine, HLA_A, PROTOCOL_HLA_A).getCoord()).append(",");
            for (int i = 0;i < ausPrimers.size();i++) {
                // Only a blank entry becomes EmptyF; a No HARP entry is written as it stands.
                gemsData.append(ausPrimers.get(i).equals("")? EMPTY_PRIMER:ausPrimers.get(i)).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            // Example: AUS [P1] with GeMS [G1, G2, G3, G4] takes min(3, 4) = 3 GeMS primers,
            // giving P1, G1, G2, G3, and G4 is left out.
            for (int i = 0;i < Math.min(MAX_NUMBER - ausPrimers.size(), gemsPrimers.size());i++) {
                gemsData.append(gemsPrimers.get(i)).append(",");
                gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            // With AUS [P1] and GeMS [G1], 4 - 1 - 1 = 2 EmptyF slots follow.
            if (ausPrimers.size() + gemsPrimers.size() < MAX_NUMBER) {
                for (int i = 0;i < (MAX_NUMBER - ausPrimers.size() - gemsPrimers.size());i++) {
                    gemsData.append(EMPTY_PRIMER).append(",");
                    gemsData.append(getThisCoordinate(coordLists,counter)).append(",");
                }
            }
            gemsData.append("\n");
            counter++;

        }
        return counter;
    }

    /**
     * Writes the lab set-up header and A rows. A row has the name columns, the type and the PCR
     * well, then maxAusSize pairs of AUS primer and well. Then, for each GeMS header primer, it
     * gives the slot number that primer takes on the sequencing plates, followed by the well.
     * Returns the next well index.
     */
    private static int addLabSetUpAPart(List<String> allACellLinePresent,
                                        String projectName, Map<String, List<String>> ausAMap,
                                        int maxAusSize, List<String> coordLists, Map<String, List<String>> gemsAMap,
                                        List<String> aPrimerList, StringBuilder labSetUpData) {
        int counter;
        // Header cells match row cells one for one: five fixed cells, two per AUS slot and two per
        // GeMS primer.
        labSetUpData.append("Lab,AUS,Combined,,PCR Coord,");
        for (int i = 0;i < maxAusSize;i++) {
            labSetUpData.append(",Seq Coord,");
        }
        for (String primer : aPrimerList) {
            labSetUpData.append(primer).append(",Seq Coord,");
        }
        labSetUpData.append("\n");
        List<String> ausPrimers = null;

        List<String> gemsPrimers = null;

        counter = 0;
        for (String cellLine : allACellLinePresent) {
            gemsPrimers = gemsAMap.get(cellLine);
            if (gemsPrimers == null) {
                gemsPrimers = new ArrayList<String>();
                // The Lab column holds the name only when GeMS has the cell line, and the AUS
                // column only when AUS has it; Combined always holds it.
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            ausPrimers = ausAMap.get(cellLine);
            if (ausPrimers == null) {
                ausPrimers = new ArrayList<String>();
                ausPrimers.add("");
                labSetUpData.append(",");
            }
            else {
                labSetUpData.append(cellLine).append(",");
            }
            labSetUpData.append(cellLine).append(",");
            labSetUpData.append(HLA_A).append(",");
            labSetUpData.append(getPCRCoordinate(projectName, cellLine, HLA_A, PROTOCOL_HLA_A).getCoord()).append(",");
            // Rows with fewer AUS primers than maxAusSize get blank cells so that later columns
            // stay aligned.
            for (int i = 0;i < maxAusSize;i++) {
                labSetUpData.append(ausPrimers.size() > i ? ausPrimers.get(i):"").append(",");
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            for (String aPrimer : aPrimerList) {
                // A header primer not marked for this cell line leaves its number cell blank but
                // still gets the well.
                if (gemsPrimers.contains(aPrimer)) {
                    // The slot number is the AUS count plus the primer's position in the GeMS list
                    // plus one. With AUS [P1, P2] and GeMS [G1, G2, G3], G1 is 3 and G2 is 4; G3
                    // would be 5, past the four slots, so it stays blank. A line missing from AUS
                    // counts one blank entry, so its first GeMS primer is 2.
                    int index = getAusPrimerSize(ausPrimers) + gemsPrimers.indexOf(aPrimer) + 1;
                    if (index > MAX_NUMBER) {
                        labSetUpData.append(",");
                    }
                    else {
                        labSetUpData.append(index).append(",");
                    }

                }
                else {
                    labSetUpData.append(",");
                }
                labSetUpData.append(getThisCoordinate(coordLists,counter)).append(",");
            }
            labSetUpData.append("\n");
            counter++;
        }
        return counter;
    }

    /**
     * Maps a well index to a name from the 96-well list; an index of 96 or more gives Unknown
     * Coord instead of failing.
     */
    private static String getThisCoordinate(List<String> coordLists, int counter) {
        if (counter >= coordLists.size()) return "Unknown Coord";
        else
            return coordLists.get(counter);
    }

    /**
     * Returns the AUS slot count: a list holding only No HARP counts as one slot, and an empty
     * list as zero.
     */
    private static int getAusPrimerSize(List<String> primers) {
        if (primers.size() == 1 && primers.get(0).equalsIgnoreCase(NO_HARP)) return 1;
        else
            return primers.size();
    }

    /**
     * Wells run down each column first: index 0 is A01, 7 is H01, 8 is A02 and 95 is H12.
     */
    private static List<String> getCoordinates() {
        List<String> coordLists = new ArrayList<String>();
        for (String y : COORDINATE_Y) {
            for (String x : COORDINATE_X) {
                coordLists.add(x + y);
            }

        }
        return coordLists;
    }

    /**
     * Opens a new connection for every call, and it is called once per cell line per output row,
     * including again for each of the four association passes. A database failure is printed and
     * then thrown, so no output file is written from incomplete data.
     */
    private static PcrPlateCoord getPCRCoordinate(String projectName, String cellLine, String amplicon, String pcrProtocolName) {
        // The database URL can be overridden with the gems.db.url system property.
        String url = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
        // ilike matches the cell line case-insensitively, and any % or _ in the name acts as a
        // wildcard.
        String query1 = "select distinct parent_experiment_id, parent_coordinate_id from pcr.chromat_report_mv where cell_line_name ilike ? and project_name=? and amplicon_name=? and pcr_protocol_name=?";
        String query2 = "select plate_name from pcr.experiment where experiment_id=?";
        String query3 = "select coordinate from pcr.plate_coord where plate_coord_id = ?";

        PreparedStatement preparedStatement = null, preparedStatement2 = null, preparedStatement3 = null;
        ResultSet resultSet = null, resultSet2 = null, resultSet3 = null;
        PcrPlateCoord pcrPlateCoord = new PcrPlateCoord();
        try {
            // If the PostgreSQL driver class is not on the classpath, the resulting
            // ClassNotFoundException is rethrown as a RuntimeException.
            Class.forName("org.postgresql.Driver");
            // get connection
            Connection db = DriverManager.getConnection(url, "gems", "<DB_PASSWORD>");

            // get parent experiment id, parent coord id

            preparedStatement = db.prepareStatement(query1);
            preparedStatement.setString(1, cellLine);
            preparedStatement.setString(2, projectName);
            preparedStatement.setString(3, amplicon);
            preparedStatement.setString(4, pcrProtocolName);
            resultSet = preparedStatement.executeQuery();

            String parent_experiment_id = null;
            String parent_coordinate_id = null;

            // Only the first row is used; with no match the error is printed and the object is
            // returned as constructed, with no plate or coordinate set by this method.
            if (resultSet.next()) {
                parent_experiment_id = resultSet.getString(1);
                parent_coordinate_id = resultSet.getString(2);

                // get plate name from experiment table

                preparedStatement2 = db.prepareStatement(query2);
                preparedStatement2.setString(1, parent_experiment_id);
                resultSet2 = preparedStatement2.executeQuery();

                // get coordinate from plate_coord

                preparedStatement3 = db.prepareStatement(query3);
                preparedStatement3.setString(1, parent_coordinate_id);
                resultSet3 = preparedStatement3.executeQuery();
                // Plate and coordinate are each set only if their own lookup finds a row.
                if (resultSet2.next()) {

                    pcrPlateCoord.setPlate(resultSet2.getString(1));
                }
                if (resultSet3.next()) {
                    pcrPlateCoord.setCoord(resultSet3.getString(1));

                }

            }
            else {
                System.out.println("Error : no pcr coordinate record for " + cellLine + " " + amplicon);
            }

            // A second row from the first query only prints a message; the first row's values are
            // kept.
            if (resultSet.next()) {
                System.out.println("Error : multiple pcr coordinate record for " + cellLine + " " + amplicon);
            }

            // Result sets and statements are closed before the connection.
            closeResources(resultSet3, preparedStatement3, null);
            closeResources(resultSet2, preparedStatement2, null);
            closeResources(resultSet, preparedStatement, db);
        }
        catch (Exception e) {
            System.err.println("Got an exception! ");
            System.err.println(e.getMessage());
            throw new RuntimeException(e);
        }
        return pcrPlateCoord;
    }

    /**
     * Closes a result set, a statement and a connection in that order, skipping nulls. A failed
     * close does not stop the others and is not thrown; failures are chained onto a local
     * SQLException, and only one message is printed.
     */
    public static void closeResources(ResultSet resultSet,
                                      Statement statement, Connection connection) {
        SQLException sqlException = new SQLException();
        boolean isSQLExceptionEncountered = false;
        if (resultSet != null) {
            try {
                resultSet.close();
            }
            catch (SQLException e) {
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if (statement != null) {
            try {
                statement.close();
            }
            catch (SQLException e) {
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                sqlException.setNextException(e);
                isSQLExceptionEncountered = true;
            }
        }

        if (isSQLExceptionEncountered) System.out.println("error close resource");
    }

    /**
     * Compares only the number of cell lines in the two maps, not their names, and only prints a
     * warning.
     */
    private static void sizeCheck(Map<String, List<String>> map1,
                                  Map<String, List<String>> map2, String type) {
        if (map1.size() != map2.size()) {
            System.out.println("Warning: sample size different in " + type + " " + map1.size() + " : " + map2.size());
        }

    }

    /**
     * Returns every non-blank header cell, trimmed, in column order, including cells of the
     * leading columns.
     */
    private static List<String> getPrimerList(String headerLine) {
        List<String> primers = new ArrayList<String>();
        String[] info = headerLine.split(",");
        for (String primer : info) {
            if (primer.trim().length() > 0) primers.add(primer.trim());
        }
        return primers;
    }

    /**
     * Largest AUS list length in the map, or 0 for an empty map.
     */
    private static int getMaxPrimerSize(Map<String, List<String>> ausMap) {
        int max = 0;
        for (List<String> list : ausMap.values()) {
            if (list.size() > max) max = list.size();
        }
        return max;

    }

    /**
     * Routes each AUS line by the amplicon name it contains, checking HLA-A, then HLA-B-Single,
     * then HLAC, so a line is filed only under the first match. Blank lines are skipped silently;
     * lines with fewer than two fields, and lines naming none of the three types, are printed and
     * skipped.
     */
    private static void parseAUSData(String[] ausData,
                                     Map<String, List<String>> ausAMap, Map<String, List<String>> ausBMap,
                                     Map<String, List<String>> ausCMap) {
        String[] info;
        for (String line : ausData) {
            if (line.trim().length() == 0) continue;

            info = line.split(",");
            if (info.length < 2) {
                System.out.println("skip line in aus file: " + line);
                continue;
            }

            // indexOf must be above 0, so a name found only at the very start of the line does not
            // count.
            if (line.indexOf(HLA_A) > 0) {
                addAusEntry(info, ausAMap);
            }
            else {
                if (line.indexOf(HLA_B_SINGLE) > 0) {
                    addAusEntry(info, ausBMap);
                }
                else {
                    if (line.indexOf(HLAC) > 0) {
                        addAusEntry(info, ausCMap);
                    }
                    else {
                        System.out.println("Error : unknown HLA type > " + line.indexOf(HLA_B_SINGLE) + " " + line);
                    }

                }

            }


        }

    }

    /**
     * Keys the entry by the trimmed first field and keeps non-blank fields from the third on as
     * primers; the second field is not read. A repeated cell line replaces the earlier list. A
     * line with exactly two fields yields an empty list that still marks the cell line as present
     * in AUS. Example: X1,HLA-A,P1,,P2 gives X1 with [P1, P2].
     */
    private static void addAusEntry(String[] info, Map<String, List<String>> ausMap) {
        ausMap.put(info[0].trim(), new ArrayList<String>());
        if (info.length >= 3) {
            for (int i = 2;i < info.length;i++) {
                if (info[i].trim().length() > 0) ausMap.get(info[0].trim()).add(info[i].trim());
            }
        }
        else {
            return;

        }
    }

    /* get the data in map format
     * */
    private static Map<String, List<String>> parseGemsData(String[] gemsData,
                                                           String amplicon) {
        // Skips header row 0 and any row that does not contain the amplicon name. For a kept row,
        // the trimmed first field is the key, and each column from index 2 whose cell is N or A
        // adds that column's header name. Each row needs no more columns than the header has.
        // Example: header Cell,Type,P1,P2 and row X1,HLA-A,N give X1 with [P1].
        Map<String, List<String>> gemsMap = new LinkedHashMap<String, List<String>>();
        String[] header = gemsData[0].split(",");
        for (int i = 1;i < gemsData.length;i++) {
            if (gemsData[i].indexOf(amplicon) < 0) {
                System.out.println("Warning skip b/c no " + amplicon + " find " + gemsData[i]);
                continue;
            }
            String[] info = gemsData[i].split(",");
            gemsMap.put(info[0].trim(), new ArrayList<String>());
            for (int j = 2;j < info.length;j++) {
                if (info[j].trim().equals(GEMS_PRIMER_TRUE) || info[j].trim().equals(GEMS_PRIMER_TRUE2)) {
                    gemsMap.get(info[0].trim()).add(header[j].trim());
                }
            }
        }
        return gemsMap;
    }

}
