import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: '6' asks for a page number; page 3 is offset 256. */
public class GoToPageTest
{
  @Test
  public void pageThreeShowsOffset256( ) throws Exception
  {
    Phone.start( );
    Phone.key( '6' );
    Phone.answer( "3" );
    assertEquals( 256, Phone.position( "rmhelp.idx" ) );
  }
}
