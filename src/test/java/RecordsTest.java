/*
 * Plants an options.dat of 70 bytes with a zero first byte, idle exit 5 and the name BOOK.TXT at
 * offset 21. It also plants an rmhelp.idx whose first byte is 0x31. On start the headers don't
 * match, so the defaults stay and the help text opens. Both files are then rewritten, with first
 * bytes 0x36 and 0x32 and position 0.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ReaderCanvas's options.dat and .idx records: a wrong header keeps the defaults, and the record is written anew. */
public class RecordsTest
{
  @Test
  public void wrongHeadersKeepTheDefaults( ) throws Exception
  {
    Phone.put( "BOOK.TXT", "A book.\r\n" );
    byte[ ] options = new byte[ 70 ];
    options[ 1 ] = 5;
    options[ 17 ] = 8;
    System.arraycopy( "BOOK.TXT".getBytes( ), 0, options, 21, 8 );
    Files.write( new File( Phone.storage, "options.dat" ).toPath( ), options );
    byte[ ] idx = new byte[ 30 ];
    idx[ 0 ] = 0x31;
    idx[ 2 ] = 2;
    Files.write( new File( Phone.storage, "rmhelp.idx" ).toPath( ), idx );
    Phone.start( );
    byte[ ] saved = Phone.read( "options.dat" );
    assertEquals( 0x36, saved[ 0 ] );
    assertEquals( "idle exit default", 10, saved[ 1 ] );
    assertEquals( "vibration default", 30, saved[ 2 ] );
    assertEquals( "status bar default", 2, saved[ 16 ] );
    assertEquals( "the help text", "resource:res/rmhelp.txt", new String( saved, 21, 23 ) );
    assertEquals( 0x32, Phone.read( "rmhelp.idx" )[ 0 ] );
    assertEquals( 0, Phone.position( "rmhelp.idx" ) );
  }
}
