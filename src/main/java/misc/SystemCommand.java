/*
 * Runs an external process through Runtime.exec and records its exit value and, optionally, its
 * standard output and error text. Constructors only store the command array, environment and
 * working directory; string commands are split on runs of whitespace. makeItSo starts the process,
 * drains both pipes on two StreamReaderThread instances so the child is not stalled on a full
 * pipe, and waits for it. In a finally block it joins the readers, closes the streams and copies
 * the buffers and exit value into the fields the getters return. destroy kills the process and
 * runs the same cleanup.
 */
package misc;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

public class SystemCommand implements Serializable {
	// constants
	private static final long serialVersionUID = -6057303895055874647L;
	/**
	 * One or more whitespace characters: "ls  -l" gives {"ls", "-l"}, but leading whitespace gives
	 * an empty first element.
	 */
	private static final String WHITESPACE = "\\s+";
	// fields
	private String standardError;
	/**
	 * Null when nothing was captured; see getOutput.
	 */
	private String standardOut;
	private String[] commandAndArguments;
	private String[] environmentVariables;
	private File workingDirectory;
	/**
	 * Stays 0 until makeItSo or destroy sets it; -1 when exec threw before any process existed.
	 */
	private int exitValue;
	private boolean isOutputCaptured;
	private Process process;
	private StreamReaderThread standardOutThread;
	private StreamReaderThread standardErrorThread;
	private InputStream inputStream;
	private InputStream errorStream;
	/**
	 * Filled by the reader threads and never cleared, so running makeItSo twice on one instance
	 * adds the second run's text after the first.
	 */
	private StringBuffer standardOutBuffer = new StringBuffer();
	private StringBuffer standardErrorBuffer = new StringBuffer();

	// constructor
	public SystemCommand(String command) {
		this.initialize(this.splitCommandAndArguments(command), null, null,
				false);
	}

	public SystemCommand(String command, boolean isOutputCaptured) {
		this.initialize(this.splitCommandAndArguments(command), null, null,
				isOutputCaptured);
	}

	public SystemCommand(String command, File workingDirectory,
			boolean isOutputCaptured) {
		this.initialize(this.splitCommandAndArguments(command), null,
				workingDirectory, isOutputCaptured);
	}

	public SystemCommand(String[] commandAndArguments,
			File workingDirectory, boolean isOutputCaptured) {
		this.initialize(commandAndArguments, null, workingDirectory,
				isOutputCaptured);
	}

	public SystemCommand(String command, String[] environmentVariables,
			File workingDirectory, boolean isOutputCaptured) {
		this.initialize(this.splitCommandAndArguments(command),
				environmentVariables, workingDirectory, isOutputCaptured);
	}

	public SystemCommand(String[] commandAndArguments,
			String[] environmentVariables, File workingDirectory,
			boolean isOutputCaptured) {
		this.initialize(commandAndArguments, environmentVariables,
				workingDirectory, isOutputCaptured);
	}

	/**
	 * Initialize fields
	 */
	private void initialize(String[] commandAndArgumentsArg,
			String[] environmentVariablesArg, File workingDirectoryArg,
			boolean isOutputCapturedArg) {
		// A null environment makes the child inherit this process's environment, and a null
		// directory runs it in the current working directory.
		this.commandAndArguments = commandAndArgumentsArg;
		this.environmentVariables = environmentVariablesArg;
		this.workingDirectory = workingDirectoryArg;
		this.isOutputCaptured = isOutputCapturedArg;
	}

	/**
	 * Runs the command.
	 */
	public void makeItSo() {
		try {
			this.process = Runtime.getRuntime().exec(
					this.getCommandAndArguments(),
					this.getEnvironmentVariables(),
					this.getWorkingDirectory());
			this.inputStream = this.process.getInputStream();
			this.errorStream = this.process.getErrorStream();
			// Both readers get the same capture flag; when it is false they still read to end of
			// stream and discard the bytes.
			this.standardOutThread = new StreamReaderThread(this.inputStream,
					this.standardOutBuffer, this.isOutputCaptured());
			this.standardErrorThread = new StreamReaderThread(this.errorStream,
					this.standardErrorBuffer, this.isOutputCaptured());
			this.standardOutThread.start();
			this.standardErrorThread.start();

			// The readers may still be taking the last output after the process exits, which is
			// why the finally block joins them before reading the buffers.
			this.process.waitFor();
		} catch (Exception ioException) {
			// The process is killed and awaited so that exitValue in the finally block does not
			// throw IllegalThreadStateException for a process still running.
			if (this.process != null) {
				this.process.destroy();
				try{
					this.process.waitFor();
				}catch(InterruptedException e) {
					//Can't do nothing
				}
			}
			if (this.process == null) {
				// The command never started, so report a non-zero exit value.
				this.setExitValue(-1);
			}
			ioException.printStackTrace();
		}finally {
			// Threads are null when exec threw, and joinThread skips them.
			this.joinThread(this.standardOutThread);
			this.joinThread(this.standardErrorThread);

			this.closeInputStream(this.inputStream);
			this.closeInputStream(this.errorStream);
			this.setStandardOut(this.getOutput(this.standardOutBuffer));
			this.setStandardError(this.getOutput(this.standardErrorBuffer));
			if (this.process != null) {
				// Valid here because the process has ended, either through waitFor above or
				// through destroy and waitFor in the catch block.
				this.setExitValue(this.process.exitValue());
			}
		}
	}

	/**
	 * Runs the same cleanup as makeItSo's finally block after killing the process; before any run,
	 * process and threads are null, so it only sets the outputs to null.
	 */
	public void destroy(){
		if(this.process != null) {
			this.process.destroy();
			try{
				this.process.waitFor();
			}catch (InterruptedException e){
				//Can't do nothing
			}
		}
		this.joinThread(this.standardOutThread);
		this.joinThread(this.standardErrorThread);

		this.closeInputStream(this.inputStream);
		this.closeInputStream(this.errorStream);
		this.setStandardOut(this.getOutput(this.standardOutBuffer));
		this.setStandardError(this.getOutput(this.standardErrorBuffer));
		if (this.process != null) {
			this.setExitValue(this.process.exitValue());
		}
	}

	private String getOutput(StringBuffer stringBuffer) {
		// An empty buffer becomes null, so when output is not captured the getters return null,
		// not "".
		return stringBuffer.length() > 0 ? stringBuffer.toString() : null;
	}

	private void joinThread(Thread thread) {
		if (thread != null) {
			try {
				// Blocks until the reader has hit end of stream and closed its wrapper.
				thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void closeInputStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits the command into the command array that can be passed in to
	 * Runtime.exec(String[] cmdarray).
	 */
	private String[] splitCommandAndArguments(String commandAndArgumentsArg) {
		return commandAndArgumentsArg.split(SystemCommand.WHITESPACE);
	}

	public int getExitValue() {
		return this.exitValue;
	}

	private void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

	private String[] getCommandAndArguments() {
		return this.commandAndArguments;
	}

	private String[] getEnvironmentVariables() {
		return this.environmentVariables;
	}

	private boolean isOutputCaptured() {
		return this.isOutputCaptured;
	}

	public String getStandardError() {
		return this.standardError;
	}

	private void setStandardError(String standardError) {
		this.standardError = standardError;
	}

	public String getStandardOut() {
		return this.standardOut;
	}

	private void setStandardOut(String standardOut) {
		this.standardOut = standardOut;
	}

	public File getWorkingDirectory() {
		return this.workingDirectory;
	}
	
	/**
	 * Arrays are shown through Arrays.asList, e.g. [ls, -l]; a null array prints as null.
	 */
	public String toString(){
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("CommandAndArguments=\"").append(this.commandAndArguments != null ? 
				Arrays.asList(this.commandAndArguments) : null);
		stringBuffer.append("\" EnvironmentVariables:=\"").append(this.environmentVariables != null ? 
				Arrays.asList(this.environmentVariables) : null);
		stringBuffer.append("\" WorkingDirectory:=\"").append(this.workingDirectory);
		stringBuffer.append("\" IsOutputCaptured:=\"").append(this.isOutputCaptured);
		stringBuffer.append("\" ExitValue:=\"").append(this.exitValue);
		stringBuffer.append("\" StandardOut:=\"").append(this.standardOut);
		stringBuffer.append("\" StandardError:=\"").append(this.standardError).append("\"");
		return stringBuffer.toString();
	}
}
