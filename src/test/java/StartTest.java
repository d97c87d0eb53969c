/*
 * On a first start, checks the saved state files and samples the screen to see that text and a
 * status bar are drawn.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 1: the first start shows the help text at page 1 with the status bar. */
public class StartTest
{
  @Test
  public void firstStartShowsHelpWithStatusBar( ) throws Exception
  {
    Phone.start( );
    assertEquals( 0x32, Phone.read( "rmhelp.idx" )[ 0 ] );
    assertEquals( 0, Phone.position( "rmhelp.idx" ) );
    // The document name is stored in options.dat from byte 21; here it takes 23 bytes.
    assertEquals( "resource:res/rmhelp.txt", new String( Phone.read( "options.dat" ), 21, 23 ) );
    BufferedImage screen = Phone.screen( );
    int ink = 0;
    // Counts dark pixels, by the low colour byte, in the 128 by 160 page area.
    for( int y = 0; y < 160; y++ )
      for( int x = 0; x < 128; x++ )
        if( ( screen.getRGB( x, y ) & 0xFF ) < 128 )
          ink++;
    assertTrue( "text on the page", ink > 300 );
    int bar = 0;
    // Row 170 lies below the page area, where the status bar is drawn.
    for( int x = 0; x < 132; x++ )
      if( ( screen.getRGB( x, 170 ) & 0xFF ) < 128 )
        bar++;
    assertTrue( "status bar at the bottom", bar > 60 );
  }
}
