package misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReaderThread extends Thread {
	
	//fields
	private BufferedInputStream bufferedInputStream;
	private StringBuffer outputBuffer;
	private boolean isOutputCaptured;
	
	/**
	 * Each instance drains one process stream; with capture off it still reads to the end so the
	 * child never blocks on a full pipe.
	 */
	public StreamReaderThread(InputStream inputStream, StringBuffer stringBuffer, boolean isOutputCaptured) {
		bufferedInputStream = new BufferedInputStream(inputStream);
		outputBuffer = stringBuffer;
		this.isOutputCaptured = isOutputCaptured;
	}
	
	/**
	 * Reads the stream to its end, appending each character to the output
	 * buffer if output is captured, otherwise discarding it.
	 */
	public void run() {
		int character = 0;
		try{	
			if (isOutputCaptured) {
				while ((character=bufferedInputStream.read()) != -1) {
					// Each byte is cast to a char on its own, so multibyte encodings are not
					// decoded.
					outputBuffer.append((char)character);
				}
			}else{
				while (((character=bufferedInputStream.read())) != -1);
			}
		}catch (IOException ioException) {
			ioException.printStackTrace();
		}finally {
			if (bufferedInputStream != null) {
				try{
					bufferedInputStream.close();
				}catch(Exception e){
					// ignored
				}
			}
		}
	}

}
