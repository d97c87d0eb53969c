import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: select opens the main menu with its six rows; its "back" row returns to reading. */
public class MainMenuTest
{
  @Test
  public void selectOpensMainMenuAndBackRowReturns( ) throws Exception
  {
    Phone.start( );
    Phone.key( Phone.SELECT );
    assertArrayEquals( new String[ ] { "File browser", "Options", "Bookmarks", "Help", "Back", "Exit" }, Phone.rows( ) );
    Phone.keys( Phone.DOWN, 4 );
    Phone.key( Phone.SELECT );
    assertEquals( 0, ( ( Integer )Phone.state( "mode" ) ).intValue( ) );
  }
}
