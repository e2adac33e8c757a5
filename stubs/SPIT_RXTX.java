// Stand-in for SPIT_RXTX.jar, the other program that the launcher's start script runs. It is not
// part of this project and can't be had here. It records what it was really started with, its
// working folder and the JVM options it was given, in SPIT_RXTX.log in that folder, and exits.

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;

public class SPIT_RXTX 
{
    public static void main(String[] args) throws Exception
    {
        String stringWorkingDirectory = new File( "" ).getAbsolutePath();
        StringBuilder o_StringBuilder = new StringBuilder();
        o_StringBuilder.append( "working folder: " + stringWorkingDirectory );
        o_StringBuilder.append( System.lineSeparator() );
        o_StringBuilder.append( "JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments() );
        o_StringBuilder.append( System.lineSeparator() );
        File o_File = new File( stringWorkingDirectory, "SPIT_RXTX.log" );
        OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter( new FileOutputStream( o_File ), "UTF-8" );
        o_OutputStreamWriter.write( o_StringBuilder.toString() );
        o_OutputStreamWriter.close();
    };

}
