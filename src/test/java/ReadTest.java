import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: down and up turn one page each; the .idx keeps the start of the page on screen; EOF. */
public class ReadTest
{
  @Test
  public void downAndUpTurnOnePageEach( ) throws Exception
  {
    Phone.start( );
    int[ ] first = Phone.rows( Phone.screen( ), 0, 160 );
    Phone.key( Phone.DOWN );
    int second = Phone.position( "rmhelp.idx" );
    assertTrue( second > 0 );
    assertFalse( java.util.Arrays.equals( first, Phone.rows( Phone.screen( ), 0, 160 ) ) );
    Phone.key( Phone.DOWN );
    int third = Phone.position( "rmhelp.idx" );
    assertTrue( third > second );
    Phone.key( Phone.UP );
    assertEquals( second, Phone.position( "rmhelp.idx" ) );
    Phone.key( Phone.UP );
    assertEquals( 0, Phone.position( "rmhelp.idx" ) );
    assertArrayEquals( first, Phone.rows( Phone.screen( ), 0, 160 ) );
    Phone.keys( '8', 20 );
    assertEquals( "past the end", 1262, Phone.position( "rmhelp.idx" ) );
    assertEquals( 1262, Phone.intAt( "rmhelp.idx", 5 ) );
  }
}
