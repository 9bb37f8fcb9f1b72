/*
 * For every '.fa' file in the first directory, concatenates it with the same-named file from the
 * second directory into the third, by running cat through bash.
 */
package fileOperation;

import java.io.File;

import misc.SystemCommand;

public class JoinFiles {

	public static void main(String[] args) throws Exception{
		File dir1=new File(args[0]);
		File dir2=new File(args[1]);
		File newDir=new File(args[2]);
		for(File file1:dir1.listFiles()){
			if(!file1.getName().endsWith("fa")){
				continue;
			}
			File file2=new File(dir2,file1.getName());
			File newFile=new File(newDir, file1.getName());
			//paths are passed as positional arguments so the shell does not interpret them
			String cmd="cat \"$1\" \"$2\">\"$3\"";
			// The 'bash' after the script fills $0, so the three paths become $1 to $3.
			String[] commandArray={"bash","-c",cmd,"bash",file1.getAbsolutePath(),file2.getAbsolutePath(),newFile.getAbsolutePath()};
			SystemCommand command=new SystemCommand(commandArray,null,true);
			command.makeItSo();
		}
	}
}
