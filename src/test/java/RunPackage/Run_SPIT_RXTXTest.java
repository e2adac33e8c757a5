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
    @Rule
    public TemporaryFolder o_TemporaryFolder = new TemporaryFolder();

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
    public void windowsStartFileStartsTheJarBesideTheLauncher() throws Exception
    {
        File o_File = Run_SPIT_RXTX.writeWindowsStartFile();
        assertEquals( getStartFile( "Run_SPIT_RXTX_Windows.bat" ), o_File );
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
        assertEquals( Arrays.asList( "#!/bin/bash", "cd \"" + stringWorkingDirectory + "\"",
            "java -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + stringWorkingDirectory + File.separator + "SPIT_RXTX.jar\" &",
            "killall Terminal", "exit" ), readLines( o_File ) );
    };

    @Test
    public void workingDirectoryIsTheFolderAboveTheClasses() throws Exception
    {
        File o_ClassesFolder = new File( Run_SPIT_RXTX.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        assertEquals( o_ClassesFolder.getParent(), Run_SPIT_RXTX.getWorkingDirectory() );
    };

    @Test
    public void startFileWriterReturnsNullWhenTheFolderIsAFile() throws Exception
    {
        // A plain file where the .SPIT_RXTX folder belongs makes the script unwritable.
        assertTrue( new File( o_TemporaryFolder.getRoot(), ".SPIT_RXTX" ).createNewFile() );
        assertNull( Run_SPIT_RXTX.writeMacStartFile() );
    };

    @Test
    public void setPermissionExecuteLeavesOnlyOthersExecute() throws Exception
    {
        File o_File = o_TemporaryFolder.newFile( "script.sh" );
        Run_SPIT_RXTX.setPermission_Execute( o_File );
        assertEquals( Collections.singleton( PosixFilePermission.OTHERS_EXECUTE ), Files.getPosixFilePermissions( o_File.toPath() ) );
    };

}
