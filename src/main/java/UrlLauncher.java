// Opens the default system handler for an HTTP URL, then closes the app
final class UrlLauncher extends Thread
{
    private final String url;

    UrlLauncher( String url )
    {
        this.url = url;
    }

    public final void run()
    {
        try
        {
            // url is passed without a scheme; the app exits whether or not the request succeeds.
            GameScreen.mainMidlet.platformRequest( "http://" + url );
            GameScreen.mainMidlet.exit();
        }
        catch ( Exception e )
        {
            GameScreen.mainMidlet.exit();
        }
    }
}
