/*
 * Prepares an image buffer for each contig of an assembly. generateImage walks the CanuResult's
 * contigs and calls initializeBufferedImage for each one. That call recomputes the shared static
 * width, tick count and bases-per-tick, then allocates a new image. Because all of this state is
 * static, each contig's setup replaces the previous one. getUnit works out a rounded tick spacing
 * from a length.
 */
package peldaVo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 *         画图类
 *         根据Contig画图
 */
public class AlignmentImage {

    private static final String PNG = "png";                             //图片格式
    private static final double MIN_NUMBER = 5;
    private static final double MAX_NUMBER = 10;


    private static final int IMAGE_WIDTH = 1000;                        //图片的初始宽，单位，象素
    private static final int IMAGE_HEIGHT = 500;                        //图片的高，单位，象素
    private static final int IMAGE_SEQUENCE_POSITION = 100;             //Contig所在位置的第一个象素
    private static final int IMAGE_SEQUENCE_BAR_HEIGHT = 10;            //Contig画图宽，也就是高
    private static final int IMAGE_UNIT = 100;                          //图片中，每隔100个象素画个数字
    private static final int NORMAL_SEQUENCE_UNIT = 10000;              //正常情况下，每10,000个碱基画个数字
    private static final int MAX_IMAGE_WIDTH = 65500;                   //默认的图片的最大宽，超出该值时，每隔NORMAL_SEQUENCE_UNIT * 2个碱基画个数字
    private static final int SEQUENCE_SIZE = 140000;                    //假定的每条序列最大长度
    private static BufferedImage bufferedImage;
    private static Graphics2D graphics2D;

    private static int imageWidth;                                      //图片的宽，单位，象素
    private static boolean useDefault;
    private static double unit;
    private static int num;
    private static int sequenceUnit;
    private static File geneExonFile, primerFile, coverageDir, outputFile;

    public static void generateImage(String fosmidName, CanuResult canuResult, File imageDir) {
        for (Contig contig : canuResult.getContigs()) {
            System.out.println("initializeBufferedImage");
            initializeBufferedImage(contig);
            System.out.println("initializeGraphics2D");
            System.out.println("drawSequence");
        }
    }


    /**
     * 获取刻度之间间隔代表的长度，单位，碱基
     * 每个间隔存在一个数字，指明具体尺度
     *
     * @param length 序列长度
     * @return 间隔
     */
    private static double getUnit(int length) {
        int multiply = 0;
        double number = length;

        if (length <= MIN_NUMBER) {
            return 1;
        }

        // Divides by growing powers of ten until the value is at most 10; 750 gives 75, then 7.5
        // with multiply at 2.
        while (number > MAX_NUMBER) {
            multiply++;
            number = new Double(length / Math.pow(10, multiply));
        }

        // 750 ends at 7.5, which is above 5, so it returns 100. For 300 the value is 3.0; 3*1*2 =
        // 6 is not below 5, so devider stays 1 and the result is 100/2 = 50. For 120 the value is
        // 1.2; devider climbs to 3 and the result is 100/6.
        if (number > MIN_NUMBER) {
            return Math.pow(10, multiply);
        } else {
            int devider = 1;

            while ((number * devider * 2) < MIN_NUMBER) {
                devider++;
            }

            return Math.pow(10, multiply) / new Double(devider * 2);
        }
    }

    private static void initializeBufferedImage(Contig contig) {
        //start default
        imageWidth = IMAGE_WIDTH;
        unit = 100.0;

        useDefault = true;
        num = 0;
        //end default

        imageWidth = SEQUENCE_SIZE / NORMAL_SEQUENCE_UNIT * IMAGE_UNIT;
        useDefault = false;
        num = new Double((double) SEQUENCE_SIZE / (double) NORMAL_SEQUENCE_UNIT).intValue();
        sequenceUnit = NORMAL_SEQUENCE_UNIT;

        // With the current constants the width is 1400, so this branch is not taken; above 65500
        // it halves the width and doubles the bases per tick to 20000.
        if (imageWidth > MAX_IMAGE_WIDTH) {
            imageWidth = imageWidth / 2;
            sequenceUnit = NORMAL_SEQUENCE_UNIT * 2;
            num = new Double(SEQUENCE_SIZE / sequenceUnit).intValue();
        }

        bufferedImage = new BufferedImage(imageWidth, IMAGE_HEIGHT, BufferedImage.TYPE_INT_BGR);
    }



}
