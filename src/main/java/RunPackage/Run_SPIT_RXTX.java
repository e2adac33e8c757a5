/*
 * Generates a platform-specific launcher script for SPIT_RXTX.jar in a per-user folder and runs
 * it, so that the jar starts in a new process with its own JVM options. main picks Windows, Linux
 * or Mac from OSChecker's group flag and calls the matching write method. That method deletes any
 * old script, builds the text from getWorkingDirectory (the folder holding this code) and writes
 * it as UTF-8 into the folder from getLiveShowUserPath. The Windows and Linux writers first call
 * calculateMemorySize, which stores heap sizes in the static s_MinMemory and s_MaxMemory fields
 * for the Linux script to read.
 */
package RunPackage;

import OS.OSChecker;

import com.sun.management.OperatingSystemMXBean;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class Run_SPIT_RXTX 
{
    /**
     * Heap floor in MB used when physical memory is at least the 2500000000-byte threshold in
     * calculateMemorySize.
     */
    public static long DEFAULTSIZE_MIN_MB = 1500;
    /**
     * Heap size in MB used for both -Xms and -Xmx on machines below that threshold, and the
     * starting value of both memory fields.
     */
    public static long DEFAULTSIZE_SMALLMIN_MB = 900;
    
    /**
     * Shares of total physical memory taken for the maximum and the initial heap; because max is
     * larger and both get the same floor, s_MaxMemory never ends up below s_MinMemory.
     */
    public static float DEFAULT_MAXPERCENTAGE = 0.40f;
    public static float DEFAULT_MINPERCENTAGE = 0.30f;
    
    /**
     * Shared results of calculateMemorySize in MB; they hold 900 until it runs.
     */
    public static long s_MaxMemory = Run_SPIT_RXTX.DEFAULTSIZE_SMALLMIN_MB;
    public static long s_MinMemory = Run_SPIT_RXTX.DEFAULTSIZE_SMALLMIN_MB;

    /**
     * Runs on the AWT event thread; the launcher only writes and starts a script and then returns,
     * leaving the jar to run in the spawned process.
     */
    public static void main(String[] args) 
    {
        EventQueue.invokeLater(new Runnable() 
        {
            @Override
            public void run() 
            {
                File o_RunFile = null;
                int intOSGroupFlag = OSChecker.getOSGroupFlag();
                // 1 = Windows, 2 = Linux, 3 = Mac
                switch( intOSGroupFlag )
                {
                    case 1:
                        o_RunFile = Run_SPIT_RXTX.writeWindowsStartFile();
                        break;
                    case 2:
                        o_RunFile = Run_SPIT_RXTX.writeLinuxStartFile();
                        break;
                    case 3:
                        o_RunFile = Run_SPIT_RXTX.writeMacStartFile();
                        break;
                    default:
                        break;
                };
                // An unrecognised OS flag, or a writer that failed or left no file, ends the
                // launch here without output.
                if( o_RunFile == null )
                {
                    return;
                };                   
                try
                {
                    // The false argument grants execute to everyone, not only the owner, so the
                    // script can be run directly by exec; any failure here or in exec is only
                    // printed.
                    o_RunFile.setExecutable( true, false );                    
                    Runtime.getRuntime().exec( new String[] { o_RunFile.getPath() } );
                }
                catch( Exception e )
                {
                    System.out.println( e );
                };                        
            }
        });
    };

    /**
     * Returns the parent folder of this code's location, which for a packaged jar is the folder
     * the jar sits in, so the scripts can find SPIT_RXTX.jar beside it.
     */
    public static String getWorkingDirectory()
    {
        URL urlWorkingDirectory = Run_SPIT_RXTX.class.getProtectionDomain().getCodeSource().getLocation();
        String stringWorkingDirectory = urlWorkingDirectory.getFile();
        try
        {
            // URLDecoder would turn a '+' into a space, but the location leaves '+' unencoded in
            // folder names, so it is escaped first. If decoding fails, the encoded string is kept.
            stringWorkingDirectory = URLDecoder.decode( stringWorkingDirectory.replace( "+", "%2B" ), "UTF-8" );
        }
        catch( Exception e ){};        
        // getFile keeps a leading slash on Windows paths, and File normalises it; getParent drops
        // the jar's own name.
        File o_RunFile = new File( stringWorkingDirectory );
        stringWorkingDirectory = o_RunFile.getParent();        
        return stringWorkingDirectory;
    };

    /**
     * Builds the home-directory path with a ".SPIT_RXTX" child and creates that folder if it is
     * missing. A failed mkdir is ignored and the path is still returned, so the later script write
     * is what fails.
     */
    public static String getLiveShowUserPath()
    {
        StringBuffer o_StringBuffer = new StringBuffer();
        o_StringBuffer.append( OSChecker.getPathUserHomeDirectory() );
        o_StringBuffer.append( File.separator );
        o_StringBuffer.append( ".SPIT_RXTX" );
        String stringLiveShowUserDirectory = o_StringBuffer.toString();
        File o_File = new File( stringLiveShowUserDirectory );
        if( !o_File.exists() )
        {
            try
            {
                o_File.mkdir();
            }
            catch( Exception e )
            {
            };
        };
        return stringLiveShowUserDirectory;
    };

    /**
     * Both memory readers cast to the com.sun.management bean, which is what exposes
     * physical-memory sizes; they return bytes.
     */
    public static long getTotalPhysicalMemorySize()
    {
        OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        return operatingSystemMXBean.getTotalPhysicalMemorySize();
    };

    public static long getFreePhysicalMemorySize()
    {
        OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        return operatingSystemMXBean.getFreePhysicalMemorySize();
    };

    /**
     * Example: 8589934592 bytes total gives 3276 MB max and 2457 MB min, both above the 1500
     * floor. For 4294967296 bytes it gives 1638 and 1228, and min is raised to 1500. Below
     * 2500000000 bytes both are forced to 900.
     */
    public static void calculateMemorySize()
    {
        float floatMB = 1024f * 1024f;
        long longTotalMemory = Run_SPIT_RXTX.getTotalPhysicalMemorySize();
        // The free-memory value is read but plays no part in the sizes worked out below.
        long longFreeMemory = Run_SPIT_RXTX.getFreePhysicalMemorySize();
        
        // Heap sizes in MB as a share of physical memory, bounded below by a minimum size
        Run_SPIT_RXTX.s_MaxMemory = (long)(longTotalMemory * Run_SPIT_RXTX.DEFAULT_MAXPERCENTAGE / floatMB );        
        Run_SPIT_RXTX.s_MinMemory = (long)(longTotalMemory * Run_SPIT_RXTX.DEFAULT_MINPERCENTAGE / floatMB );
        long longMinSize;
        // Below the threshold both shares are replaced outright by 900, so the percentage results
        // are not used at all.
        if( longTotalMemory < 2500000000L )
        {
            longMinSize = Run_SPIT_RXTX.DEFAULTSIZE_SMALLMIN_MB;
            Run_SPIT_RXTX.s_MinMemory = Run_SPIT_RXTX.DEFAULTSIZE_SMALLMIN_MB;
            Run_SPIT_RXTX.s_MaxMemory = Run_SPIT_RXTX.DEFAULTSIZE_SMALLMIN_MB;
        }
        else
        {
            longMinSize = Run_SPIT_RXTX.DEFAULTSIZE_MIN_MB;
        };        
        if( Run_SPIT_RXTX.s_MinMemory < longMinSize )
        {
            Run_SPIT_RXTX.s_MinMemory = longMinSize;
        };
        if( Run_SPIT_RXTX.s_MaxMemory < longMinSize )
        {
            Run_SPIT_RXTX.s_MaxMemory = longMinSize;
        };
    };

    /**
     * Files.setPosixFilePermissions replaces the whole permission set with the one given, here
     * only OTHERS_EXECUTE. On a file system without POSIX support it throws, and only the message
     * is printed.
     */
    public static void setPermission_Execute( File p_File )
    {        
        Set<PosixFilePermission> perms = new HashSet<>();       
        perms.add( PosixFilePermission.OTHERS_EXECUTE );
        try 
        {
            Files.setPosixFilePermissions( p_File.toPath(), perms );
        } 
        catch ( Exception e ) 
        {
            System.out.println(e.getMessage());
        };
    };

    /**
     * Writes a .bat file that starts javaw on the jar and exits. Returns null if writing throws or
     * the file is absent afterwards.
     */
    public static File writeWindowsStartFile()
    {
        String stringLiveShowUserPath = getLiveShowUserPath();
        String stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_RXTX_Windows.bat";
        File o_File = new File( stringFileName );
        // The old script is removed so each launch writes a fresh one with the current jar
        // location.
        if( o_File.exists() )
        {
            o_File.delete();
        };
        try
        {            
            // The computed heap sizes are not placed into this script's command line.
            Run_SPIT_RXTX.calculateMemorySize();            
            String stringWorkingDirectory = Run_SPIT_RXTX.getWorkingDirectory();
            StringBuilder o_StringBuilder = new StringBuilder();
            // Switching the console code page to UTF-8 matches the encoding the file is written
            // in, so a non-ASCII jar path is read correctly.
            o_StringBuilder.append( "chcp 65001" );
            o_StringBuilder.append( System.lineSeparator() );
            // start treats its first quoted argument as a window title, so the empty "" keeps the
            // quoted javaw.exe from being taken as the title.
            o_StringBuilder.append( "start \"\" \"javaw.exe\" " );
            o_StringBuilder.append( " -XX:+UseG1GC -XX:MaxNewSize=128m" ); 
            o_StringBuilder.append( " -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\"" );
            o_StringBuilder.append( System.lineSeparator() );
            o_StringBuilder.append( "exit" );            
            o_File.createNewFile();
            FileOutputStream o_FileOutputStream = new FileOutputStream( o_File );
            OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter( o_FileOutputStream, "UTF-8" );
            o_OutputStreamWriter.write( o_StringBuilder.toString() );
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();
        }
        catch( Exception e )
        {
            return null;
        };
        if( !o_File.exists() )
        {
            return null;
        };
        return o_File;
    };

    /**
     * Writes a .command script that cds into the jar folder, starts java in the background, then
     * runs killall Terminal so Terminal closes once the jar is started. It does not call
     * calculateMemorySize and sets no heap flags.
     */
    public static File writeMacStartFile()
    {        
        String stringLiveShowUserPath = getLiveShowUserPath();
        String stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_RXTX_Mac.command";
        File o_File = new File( stringFileName );
        if( o_File.exists() )
        {
            o_File.delete();
        };
        try
        {
            String stringWorkingDirectory = Run_SPIT_RXTX.getWorkingDirectory();
            StringBuilder o_StringBuilder = new StringBuilder();
            o_StringBuilder.append( "#!/bin/bash" );
            o_StringBuilder.append( System.lineSeparator() );            
            o_StringBuilder.append( "cd \"" + stringWorkingDirectory + "\"" );
            o_StringBuilder.append( System.lineSeparator() );
            o_StringBuilder.append( "java -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\"" );
            // The trailing & lets the script go on to killall and exit without waiting for the jar
            // to end.
            o_StringBuilder.append( " &" );
            o_StringBuilder.append( System.lineSeparator() );
            o_StringBuilder.append( "killall Terminal" );
            o_StringBuilder.append( System.lineSeparator() );
            o_StringBuilder.append( "exit" );            
            o_File.createNewFile();
            FileOutputStream o_FileOutputStream = new FileOutputStream( o_File );
            OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter( o_FileOutputStream, "UTF-8" );
            o_OutputStreamWriter.write( o_StringBuilder.toString() );
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();
        }
        catch( Exception e )
        {
            return null;
        };
        if( !o_File.exists() )
        {
            return null;
        };
        return o_File;
    };

    /**
     * Writes a bash script that cds into the jar folder and starts java in the background with
     * -Xms and -Xmx from calculateMemorySize. The collector is chosen by architecture, and nothing
     * follows the & line.
     */
    public static File writeLinuxStartFile()
    {        
        String stringLiveShowUserPath = getLiveShowUserPath();
        String stringFileName = stringLiveShowUserPath + File.separator + "Run_SPIT_RXTX_Linux.sh";
        File o_File = new File( stringFileName );
        if( o_File.exists() )
        {
            o_File.delete();
        };
        try
        {
            Run_SPIT_RXTX.calculateMemorySize();
            String stringWorkingDirectory = Run_SPIT_RXTX.getWorkingDirectory();
            StringBuilder o_StringBuilder = new StringBuilder();
            o_StringBuilder.append( "#!/bin/bash" );
            o_StringBuilder.append( System.lineSeparator() );            
            o_StringBuilder.append( "cd \"" );
            o_StringBuilder.append( stringWorkingDirectory );
            o_StringBuilder.append( "\"" );
            o_StringBuilder.append( System.lineSeparator() );
            String stringOSArchitecture = OSChecker.getOSArchitecture();
            // A case-insensitive "arm" match in the architecture string selects the concurrent
            // mark-sweep collector; every other architecture gets G1 with a 128 MB
            // young-generation cap.
            if( stringOSArchitecture.toLowerCase().contains( "arm" ))
            {
                // -Xms and -Xmx use s_MinMemory and s_MaxMemory, which calculateMemorySize has just
                // worked out from physical memory.
                o_StringBuilder.append( "java -Xms" + String.valueOf( Run_SPIT_RXTX.s_MinMemory ) + "m -Xmx" + String.valueOf( Run_SPIT_RXTX.s_MaxMemory ) + "m" + " -XX:+UseConcMarkSweepGC -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\"" );
            }
            else
            {
                o_StringBuilder.append( "java -Xms" + String.valueOf( Run_SPIT_RXTX.s_MinMemory ) + "m -Xmx" + String.valueOf( Run_SPIT_RXTX.s_MaxMemory ) + "m" + " -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\"" );
            };            
            o_StringBuilder.append( " &" );
            o_File.createNewFile();
            FileOutputStream o_FileOutputStream = new FileOutputStream( o_File );
            OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter( o_FileOutputStream, "UTF-8" );
            o_OutputStreamWriter.write( o_StringBuilder.toString() );
            o_OutputStreamWriter.flush();
            o_OutputStreamWriter.close();
            o_FileOutputStream.flush();
            o_FileOutputStream.close();
        }
        catch( Exception e )
        {
            return null;
        };
        if( !o_File.exists() )
        {
            return null;
        };
        return o_File;
    };

}
