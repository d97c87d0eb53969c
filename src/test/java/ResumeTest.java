import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Job 1: a start opens the last document at the page its .idx keeps, as an earlier run left them. */
public class ResumeTest
{
  @Test
  public void startOpensLastDocumentAtItsSavedPage( ) throws Exception
  {
    Phone.folder( );
    StringBuilder book = new StringBuilder( );
    for( int i = 0; i < 200; i++ )
      book.append( "Line " + i + " of the book.\r\n" );
    Phone.put( "BOOK.TXT", book.toString( ) );
    // options.dat as saveOptions writes it, naming BOOK.TXT; BOOK.idx as saveState writes it.
    ByteArrayOutputStream options = new ByteArrayOutputStream( );
    options.write( new byte[ ] { 0x36, 10, 30, 1, 0, 0, 3, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 8, 0, 0, 0 } );
    options.write( "BOOK.TXT".getBytes( ) );
    options.write( new byte[ ] { 0, 1, 0, 1, 1, (byte)0xB0, 4, 0, 0, (byte)0x84, 3, 0, 0, 88, 2, 0, 0 } );
    java.nio.file.Files.write( new java.io.File( Phone.storage, "options.dat" ).toPath( ), options.toByteArray( ) );
    byte[ ] idx = new byte[ 30 ];
    idx[ 0 ] = 0x32;
    idx[ 1 ] = ( byte )0x80;
    idx[ 2 ] = 2;
    idx[ 5 ] = ( byte )0x80;
    idx[ 6 ] = 2;
    java.nio.file.Files.write( new java.io.File( Phone.storage, "BOOK.idx" ).toPath( ), idx );
    Phone.start( );
    assertEquals( 640, ( ( Integer )Phone.state( "filePosition" ) ).intValue( ) );
    assertEquals( 640, Phone.position( "BOOK.idx" ) );
    assertFalse( new java.io.File( Phone.storage, "rmhelp.idx" ).exists( ) );
  }
}
