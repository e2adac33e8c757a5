/*
 * Checks that the OS flag follows os.name by setting the property to one name from each group and
 * reading the flag after each. A name outside the three groups passes whenever the flag is not 1,
 * 2 or 3. The original os.name is put back in finally, so later tests see the real value.
 */
package OS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OSCheckerTest 
{
    @Test
    public void getOSGroupFlagFollowsOSName()
    {
        String stringOSName = System.getProperty( "os.name" );
        try
        {
            System.setProperty( "os.name", "Windows 10" );
            assertEquals( 1, OSChecker.getOSGroupFlag() );
            System.setProperty( "os.name", "Linux" );
            assertEquals( 2, OSChecker.getOSGroupFlag() );
            System.setProperty( "os.name", "Mac OS X" );
            assertEquals( 3, OSChecker.getOSGroupFlag() );
            // No case of the launcher's switch takes the flag of another OS.
            System.setProperty( "os.name", "SunOS" );
            int intOSGroupFlag = OSChecker.getOSGroupFlag();
            assertEquals( true, intOSGroupFlag < 1 || intOSGroupFlag > 3 );
        }
        finally
        {
            System.setProperty( "os.name", stringOSName );
        };
    };

}
