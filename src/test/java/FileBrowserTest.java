import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the file browser lists the folder as its code filters it; a root entry and "\.." move between folders. */
public class FileBrowserTest
{
  @Test
  public void rootEntryAndUpEntryChangeTheFolder( ) throws Exception
  {
    Phone.put( "BOOK.TXT", "A book.\r\n" );
    Phone.start( );
    Phone.menu( 0 );
    String[ ] rows = Phone.rows( );
    assertEquals( "Open by name", rows[ 0 ] );
    assertEquals( "Download", rows[ 1 ] );
    assertEquals( FileBrowser.rootEntryName, rows[ 3 ] );
    Phone.key( Phone.SELECT );
    assertEquals( ".", FileBrowser.pathPrefix );
    assertEquals( "\\..", Phone.rows( )[ 3 ] );
    Phone.key( Phone.SELECT );
    assertEquals( "a:\\", FileBrowser.pathPrefix );
    Phone.key( Phone.BACK );
    assertEquals( "File browser", Phone.rows( )[ 0 ] );
  }
}
