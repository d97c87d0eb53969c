/*
 * Walks the Options menu by key presses to change font, join lines, status bar, vibration and
 * other settings. It then reads options.dat byte by byte and rmhelp.idx to check what was saved. A
 * final check compares the screen to show that the page was laid out anew.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 12: options change what they name and are kept in options.dat and the document's .idx. */
public class OptionsTest
{
  @Test
  public void optionsChangeThePageAndAreSaved( ) throws Exception
  {
    Phone.start( );
    int[ ] page = Phone.rows( Phone.screen( ), 0, 160 );
    Phone.menu( 1 );
    Phone.key( Phone.SELECT );
    // The fifth row names the current font.
    assertEquals( "Small", Phone.rows( )[ 4 ] );
    Phone.row( 4 );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.SELECT );
    assertEquals( "Join lines off", Phone.rows( )[ 0 ] );
    Phone.key( Phone.BACK );
    Phone.keys( Phone.DOWN, 2 );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    Phone.row( 2 );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    assertEquals( "Status off", Phone.rows( )[ 1 ] );
    Phone.key( Phone.BACK );
    Phone.keys( Phone.DOWN, 3 );
    Phone.keys( Phone.SELECT, 1 );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    assertEquals( "Vibrate 40", Phone.rows( )[ 7 ] );
    Phone.keys( Phone.BACK, 2 );
    byte[ ] options = Phone.read( "options.dat" );
    // The idle exit was raised from its default of 10, and vibration from 30.
    assertEquals( "idle exit", 15, options[ 1 ] );
    assertEquals( "vibration", 40, options[ 2 ] );
    assertEquals( "encoding", 1, options[ 4 ] );
    // The font is kept as a little-endian int at offset 6, so the test reads it with intAt rather
    // than as one byte.
    assertEquals( "font", 0, Phone.intAt( "options.dat", 6 ) );
    assertEquals( "light", 0, options[ 10 ] );
    assertEquals( "join lines", 0, options[ 11 ] );
    assertEquals( "status bar", 0, options[ 16 ] );
    // The encoding is written to byte 9 of the document's .idx as well as to options.dat.
    assertEquals( "encoding of the document", 1, Phone.read( "rmhelp.idx" )[ 9 ] );
    assertFalse( Arrays.equals( page, Phone.rows( Phone.screen( ), 0, 160 ) ) );
  }
}
