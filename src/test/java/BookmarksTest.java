/*
 * Turns a page and stores it in bookmark slot 1, which rmhelp.idx keeps at offset 10. The test
 * then reads two more pages. Finally it restores the slot and goes to the furthest page, comparing
 * each time the position the .idx keeps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: select stores the page in slot 1, the back key restores it; "furthest page" jumps there. */
public class BookmarksTest
{
  @Test
  public void storeRestoreAndFurthestPage( ) throws Exception
  {
    Phone.start( );
    Phone.key( Phone.DOWN );
    int stored = Phone.position( "rmhelp.idx" );
    Phone.key( Phone.BACK );
    Phone.keys( Phone.DOWN, 2 );
    Phone.key( Phone.SELECT );
    assertEquals( stored, Phone.intAt( "rmhelp.idx", 10 ) );
    Phone.keys( Phone.DOWN, 2 );
    int furthest = Phone.position( "rmhelp.idx" );
    Phone.key( Phone.BACK );
    Phone.keys( Phone.DOWN, 2 );
    Phone.key( Phone.BACK );
    assertEquals( stored, Phone.position( "rmhelp.idx" ) );
    Phone.key( Phone.BACK );
    // The back key on row 7 of this menu takes the reader back to the page two past the stored
    // one, the furthest read.
    Phone.keys( Phone.DOWN, 7 );
    Phone.key( Phone.BACK );
    assertEquals( furthest, Phone.position( "rmhelp.idx" ) );
  }
}
