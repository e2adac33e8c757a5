/*
 * Tests the launcher's start-script writers against a temporary folder used as the user's home.
 * Before each test user.home is pointed at that folder, and after each test it is restored, so
 * every script lands under .SPIT_RXTX there and the real home is left alone. Each test calls one
 * writer, then compares the returned File and its lines with what it rebuilds from
 * getWorkingDirectory and the other values the launcher exposes.
 */
package RunPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Run_SPIT_RXTXTest 
{
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so scripts written
     * by one test never reach the next.
     */
    @Rule
    public TemporaryFolder o_TemporaryFolder = new TemporaryFolder();

    /**
     * The real user.home is saved in setup so that teardown can restore it even when a test fails.
     */
    private String stringUserHome;

    @Before
    public void pointUserHomeAtTemporaryFolder()
    {
        stringUserHome = System.getProperty( "user.home" );
        System.setProperty( "user.home", o_TemporaryFolder.getRoot().getPath() );
    };

    @After
    public void restoreUserHome()
    {
        System.setProperty( "user.home", stringUserHome );
    };

    /**
     * Builds the path a writer is expected to return: the .SPIT_RXTX folder inside the temporary
     * home, then the script name.
     */
    private File getStartFile( String stringFileName )
    {
        return new File( new File( o_TemporaryFolder.getRoot(), ".SPIT_RXTX" ), stringFileName );
    };

    private static List<String> readLines( File p_File ) throws Exception
    {
        return Files.readAllLines( p_File.toPath(), StandardCharsets.UTF_8 );
    };

    @Test
    public void mainWritesAndStartsTheLinuxStartFile() throws Exception
    {
        Run_SPIT_RXTX.main( new String[0] );
        // main does its work on the event queue, so the test waits for it to empty.
        EventQueue.invokeAndWait( new Runnable()
        {
            @Override
            public void run()
            {
            };
        });
        File o_File = getStartFile( "Run_SPIT_RXTX_Linux.sh" );
        assertTrue( o_File.isFile() );
        assertTrue( o_File.canExecute() );
    };

    @Test
    public void linuxStartFileGetsHeapSizesFromPhysicalMemory() throws Exception
    {
        // Both fields start at 1, so the later assertions pass only if writing the Linux file
        // overwrote them.
        Run_SPIT_RXTX.s_MinMemory = 1;
        Run_SPIT_RXTX.s_MaxMemory = 1;
        String stringOSArchitecture = System.getProperty( "os.arch" );
        try
        {
            // Fixing os.arch to amd64 makes the first script take the G1 line on any host.
            System.setProperty( "os.arch", "amd64" );
            File o_File = Run_SPIT_RXTX.writeLinuxStartFile();
            assertEquals( getStartFile( "Run_SPIT_RXTX_Linux.sh" ), o_File );
            // The rule: 900 and 900 below 2,500,000,000 bytes, else 30% and 40% in MB, at least 1500.
            long longTotalMemory = Run_SPIT_RXTX.getTotalPhysicalMemorySize();
            long longMin = 900;
            long longMax = 900;
            // For 8,000,000,000 bytes: 8e9 × 0.30 / 1,048,576 gives 2288 and × 0.40 gives 3051,
            // both above 1500. For 3,000,000,000 bytes the results are about 858 and 1144, so both
            // become 1500.
            if( longTotalMemory >= 2500000000L )
            {
                longMin = Math.max( 1500, (long)( longTotalMemory * 0.30f / ( 1024f * 1024f ) ) );
                longMax = Math.max( 1500, (long)( longTotalMemory * 0.40f / ( 1024f * 1024f ) ) );
            };
            assertEquals( longMin, Run_SPIT_RXTX.s_MinMemory );
            assertEquals( longMax, Run_SPIT_RXTX.s_MaxMemory );
            String stringWorkingDirectory = Run_SPIT_RXTX.getWorkingDirectory();
            String stringJar = " -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\" &";
            String stringHeap = "java -Xms" + longMin + "m -Xmx" + longMax + "m";
            // The whole script is compared as three lines: the shebang, a cd into the working
            // folder, then java started in the background with the heap sizes.
            assertEquals( Arrays.asList( "#!/bin/bash", "cd \"" + stringWorkingDirectory + "\"",
                stringHeap + " -XX:+UseG1GC -XX:MaxNewSize=128m" + stringJar ), readLines( o_File ) );
            // An architecture that names arm gets CMS instead of G1.
            System.setProperty( "os.arch", "arm" );
            // The script is written again under the new architecture, and only its third line is
            // compared.
            assertEquals( stringHeap + " -XX:+UseConcMarkSweepGC" + stringJar, readLines( Run_SPIT_RXTX.writeLinuxStartFile() ).get( 2 ) );
        }
        finally
        {
            System.setProperty( "os.arch", stringOSArchitecture );
        };
    };

    @Test
    public void windowsStartFileStartsTheJarBesideTheLauncher() throws Exception
    {
        File o_File = Run_SPIT_RXTX.writeWindowsStartFile();
        assertEquals( getStartFile( "Run_SPIT_RXTX_Windows.bat" ), o_File );
        // The jar path is absolute, so this script has no cd line. The two spaces after javaw.exe
        // are part of the expected line.
        String stringJar = Run_SPIT_RXTX.getWorkingDirectory() + File.separator + "SPIT_RXTX.jar";
        assertEquals( Arrays.asList( "chcp 65001",
            "start \"\" \"javaw.exe\"  -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringJar + "\"", "exit" ), readLines( o_File ) );
    };

    @Test
    public void macStartFileStartsTheJarInItsFolder() throws Exception
    {
        File o_File = Run_SPIT_RXTX.writeMacStartFile();
        assertEquals( getStartFile( "Run_SPIT_RXTX_Mac.command" ), o_File );
        String stringWorkingDirectory = Run_SPIT_RXTX.getWorkingDirectory();
        // Unlike the Linux script, this one sets no heap sizes, and it ends by closing Terminal
        // and exiting.
        assertEquals( Arrays.asList( "#!/bin/bash", "cd \"" + stringWorkingDirectory + "\"",
            "java -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\" &",
            "killall Terminal", "exit" ), readLines( o_File ) );
    };

    @Test
    public void workingDirectoryIsTheFolderAboveTheClasses() throws Exception
    {
        // Resolves where the launcher class was loaded from and expects the working directory to
        // be the parent of that location.
        File o_ClassesFolder = new File( Run_SPIT_RXTX.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        assertEquals( o_ClassesFolder.getParent(), Run_SPIT_RXTX.getWorkingDirectory() );
    };

    @Test
    public void startFileWriterReturnsNullWhenTheFolderIsAFile() throws Exception
    {
        // A plain file where the .SPIT_RXTX folder belongs makes the script unwritable.
        assertTrue( new File( o_TemporaryFolder.getRoot(), ".SPIT_RXTX" ).createNewFile() );
        // The writer must return null here rather than throw.
        assertNull( Run_SPIT_RXTX.writeMacStartFile() );
    };

    @Test
    public void setPermissionExecuteLeavesOnlyOthersExecute() throws Exception
    {
        File o_File = o_TemporaryFolder.newFile( "script.sh" );
        Run_SPIT_RXTX.setPermission_Execute( o_File );
        // Set equality means every other bit, including the owner's read and write, must be
        // cleared. getPosixFilePermissions throws on file systems without POSIX attributes.
        assertEquals( Collections.singleton( PosixFilePermission.OTHERS_EXECUTE ), Files.getPosixFilePermissions( o_File.toPath() ) );
    };

}
