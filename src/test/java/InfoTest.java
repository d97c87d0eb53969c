/*
 * Turns a page and presses '5', then checks mode 12 and that the top 160 pixel rows changed. Any
 * following key, DOWN here, must return to mode 0 with the same position and the same pixels
 * rather than turn a page.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: '5' shows the info screen, any key returns to the same page. */
public class InfoTest
{
  @Test
  public void fiveShowsInfoAndAnyKeyReturns( ) throws Exception
  {
    Phone.start( );
    Phone.key( Phone.DOWN );
    int position = Phone.position( "rmhelp.idx" );
    int[ ] page = Phone.rows( Phone.screen( ), 0, 160 );
    Phone.key( '5' );
    assertEquals( 12, ( ( Integer )Phone.state( "mode" ) ).intValue( ) );
    assertFalse( Arrays.equals( page, Phone.rows( Phone.screen( ), 0, 160 ) ) );
    Phone.key( Phone.DOWN );
    assertEquals( 0, ( ( Integer )Phone.state( "mode" ) ).intValue( ) );
    assertEquals( position, Phone.position( "rmhelp.idx" ) );
    assertArrayEquals( page, Phone.rows( Phone.screen( ), 0, 160 ) );
  }
}
