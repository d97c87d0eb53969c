import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a name typed without a dot gets ".txt", opens, and is written to filelist.dat. */
public class OpenByNameTest
{
  @Test
  public void typedNameOpensAndIsListed( ) throws Exception
  {
    Phone.put( "BOOK.TXT", "The first line of the book.\r\n" );
    Phone.start( );
    Phone.menu( 0 );
    Phone.row( 0 );
    Phone.key( Phone.SELECT );
    Phone.answer( "book" );
    assertEquals( "book.txt", new String( Phone.read( "options.dat" ), 21, 8 ) );
    assertEquals( 0x32, Phone.read( "book.idx" )[ 0 ] );
    assertTrue( new String( Phone.read( "filelist.dat" ) ).contains( "BOOK.TXT\r\n" ) );
    // A book whose .idx name is taken by a folder opens all the same, and so does the next one.
    Phone.put( "BAD.TXT", "A book without an index file.\r\n" );
    new java.io.File( Phone.storage, "BAD.IDX" ).mkdir( );
    Phone.menu( 0 );
    Phone.row( 0 );
    Phone.key( Phone.SELECT );
    Phone.answer( "bad" );
    assertEquals( 31, ReaderCanvas.currentDocument.length );
    Phone.menu( 3 );
    assertEquals( "resource:res/rmhelp.txt", Phone.state( "currentPath" ) );
  }
}
