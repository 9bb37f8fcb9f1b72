/*
 * Writes a lookup table to the file named by the first argument. Each row is one combination of
 * the maxDown, ratio3, ratio7, standardDev and aveHeight values, separated by commas and followed
 * by two zero columns.
 */
import java.io.File;

public class makeLookupTable {
	
	public static final int maxDownMin = -10;
	public static final double [] maxDown = {-10,-8,-7,-6,-5,-4,-3,-2,-1,0};
	
	public static final double ratio3Min = 0.06;
	public static final double [] ratio3 = {0.06,0.1,0.15,0.2,0.25,0.3,0.35,0.4,0.45,0.5,0.6,0.7,0.8,0.9,1,1.25,1.6,2,2.5,100,1000};
	
	public static final double ratio7Min = 0.1;
	public static final double [] ratio7 = {0.1,0.3,0.5,0.8,1,1.25,1.6,2,2.5,100,1000};
	
	public static final double stdMin = 0.6;
	public static final double [] standardDev = {0.6,0.8,1,1.2,1.5,1.75,2,2.33,2.66,3,3.33,3.66,4,100};
	
	public static final double [] aveHeight = {-10,-8,-6,-5,-4};
	
	public static void main(String[] args) throws Exception {
		
		File outputFile = new File(args[0]);
		
	    StringBuilder builder = new StringBuilder();
		for(int i = 0; i<maxDown.length; i++){
			double down = maxDown[i];
			for(int j = 0; j<ratio3.length; j++){
				double ratioThree = ratio3[j];
				for(int sevenIndex = 0; sevenIndex<ratio7.length; sevenIndex++){
					double ratioSeven = ratio7[sevenIndex];
					// Pairs whose ratio7 value is below the ratio3 value are dropped. That keeps
					// 157 of the 231 pairs and gives 10 × 157 × 14 × 5 = 109,900 rows.
					if(ratioSeven<ratioThree){
						continue;
					}
					for(int devIndex =0; devIndex<standardDev.length; devIndex++){
						double std = standardDev[devIndex];
						for(int heightIndex = 0; heightIndex<aveHeight.length; heightIndex++){
							double height = aveHeight[heightIndex];
							builder.append(down).append(", ");
							builder.append(ratioThree).append(", ");
							builder.append(ratioSeven).append(", ");
							builder.append(std).append(", ");
							builder.append(height).append(", ");
							builder.append(0).append(", ");
							// Each row ends with a newline followed by a space, so every row after
							// the first begins with a space. Doubles print with a decimal point,
							// such as -10.0.
							builder.append(0).append("\n ");
						}
					}
				}
			}			
		}	  
		FileManager.writeTextFile( outputFile, builder.toString(), true );
	}

}
