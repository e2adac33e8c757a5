package OS;

public class OSChecker 
{
    /**
     * 1 = Windows, 2 = Linux, 3 = Mac. Any other OS gives 0, which no case of the launcher's
     * switch takes, so nothing is launched.
     */
    public static int getOSGroupFlag()
    {
        // Read at each call, so that a changed os.name is seen.
        String stringOSName = System.getProperty( "os.name", "" ).toLowerCase();
        if( stringOSName.startsWith( "windows" ) )
        {
            return 1;
        };
        if( stringOSName.startsWith( "linux" ) )
        {
            return 2;
        };
        // Older Java versions name it "Mac OS", newer ones "Mac OS X".
        if( stringOSName.startsWith( "mac" ) )
        {
            return 3;
        };
        return 0;
    };

    public static String getPathUserHomeDirectory()
    {
        return System.getProperty( "user.home" );
    };

    public static String getOSArchitecture()
    {
        return System.getProperty( "os.arch" );
    };

}
