import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the main menu's last row ends the program, which saves the options and the position. */
public class ExitTest
{
  @Test
  public void exitRowEndsProgramAndSaves( ) throws Exception
  {
    Phone.start( );
    Phone.key( Phone.DOWN );
    int position = Phone.position( "rmhelp.idx" );
    new java.io.File( Phone.storage, "options.dat" ).delete( );
    Phone.menu( 5 );
    for( int i = 0; i < 50 && MIDlet1.midlet != null; i++ )
      Thread.sleep( 100 );
    assertNull( MIDlet1.midlet );
    assertEquals( 0x36, Phone.read( "options.dat" )[ 0 ] );
    assertEquals( position, Phone.position( "rmhelp.idx" ) );
  }
}
