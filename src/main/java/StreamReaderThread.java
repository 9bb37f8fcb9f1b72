import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drains one process stream on its own thread so the child never blocks on a full pipe; the stream
 * is always read to end of file and then closed.
 */
public class StreamReaderThread extends Thread {

	private BufferedInputStream bufferedInputStream;
	private StringBuffer outputBuffer;
	private boolean isOutputCaptured;

	/**
	 * The default constructor.
	 * 
	 * @param inputStream
	 *            The stream to read. Preferably buffered.
	 * @param stringBuffer
	 *            The populated stringbuffer.
	 * @param isOutputCaptured
	 *            True means capture output
	 */
	public StreamReaderThread(InputStream inputStream, StringBuffer stringBuffer, boolean isOutputCaptured) {
		this.bufferedInputStream = new BufferedInputStream(inputStream);
		this.outputBuffer = stringBuffer;
		this.isOutputCaptured = isOutputCaptured;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		int c = 0;		
		try {
			if (isOutputCaptured) {
				while (-1 != (c = this.bufferedInputStream.read())) {
					// Each byte becomes one char, so multi-byte characters are not decoded.
					this.outputBuffer.append((char) c);
				}
			} else {				
				while (-1 != (c = this.bufferedInputStream.read())) {
					// Capture no output.
				}			
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (this.bufferedInputStream != null) {
				try{
					this.bufferedInputStream.close();
					
				}catch(Exception ex){
					
				}
			}		
		}				
	}
}
