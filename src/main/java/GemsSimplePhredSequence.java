/*
 * Holds a DNA string with its per-base quality array and reads both by 1-based position.
 * getQuality and getDNA return the stored objects themselves.
 */
import java.io.Serializable;

public class GemsSimplePhredSequence implements Serializable{
		
	private static final char N = 'n';
	private String dna;
	private int[] quality;
	
	public GemsSimplePhredSequence(String dna, int[] quality){
		this.dna = dna;
		this.quality = quality;
	}
	
	public int[] getQuality(){
		return this.quality;
	}
	
	public String getDNA(){
		return this.dna;
	}
	
	public int getQualityAt(int index){
		return this.quality[index - 1];
	}
	
	public char getDNAAt(int index){
		return this.dna.charAt(index - 1);
	}
	
	/**
	 * Only lower-case n counts as no call, so an upper-case N returns true.
	 */
	public boolean hasCallAt(int index) throws IndexOutOfBoundsException{
		if(this.getDNAAt(index) != GemsSimplePhredSequence.N){
			return true;
		}else{
			return false;
		}
	}
	
	public int length(){
		return dna.length();
	}
}
