/*
 * Drives the running program through the Options menu to give auto-paging slot 1 a speed of 100.
 * It then checks that this value is saved at offset 49 of options.dat. Next, '1' turns pages on
 * its own for 3.5 seconds, and a second '1' must freeze the position that rmhelp.idx keeps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Options > Auto paging sets slot 1 to 100 ms a line; '1' turns pages by itself, '1' again stops. */
public class AutoPagingTest
{
  @Test
  public void slotOneTurnsPagesUntilPressedAgain( ) throws Exception
  {
    Phone.start( );
    Phone.menu( 1 );
    Phone.keys( Phone.DOWN, 4 );
    Phone.key( Phone.SELECT );
    // Each of the nine selects steps the value of the slot until the first row reads 100.
    Phone.keys( Phone.SELECT, 9 );
    assertEquals( "Speed 1: 100", Phone.rows( )[ 0 ] );
    Phone.keys( Phone.BACK, 3 );
    assertEquals( 100, Phone.intAt( "options.dat", 49 ) );
    Phone.key( '1' );
    Thread.sleep( 3500 );
    int turned = Phone.position( "rmhelp.idx" );
    assertTrue( "turned at least two pages: " + turned, turned > 200 );
    Phone.key( '1' );
    int stopped = Phone.position( "rmhelp.idx" );
    Thread.sleep( 2500 );
    assertEquals( stopped, Phone.position( "rmhelp.idx" ) );
  }
}
