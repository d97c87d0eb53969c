/*
 * Checks the two Stream kinds with one helper that reads a known byte pattern forward, backward
 * and past its end. A separate test covers ints, lines and seek clamping on a new file.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileStream and ResourceStream: their windows forward and backward, readLine, readInt and writeInt, seek. */
public class StreamsTest
{
  /**
   * Filling with i * 7 makes neighbouring bytes differ, so a read from the wrong offset fails.
   */
  private static byte[ ] data = new byte[ 1500 ];

  @BeforeClass
  public static void device( ) throws Exception
  {
    Phone.device( );
    for( int i = 0; i < data.length; i++ )
      data[ i ] = ( byte )( i * 7 );
    Files.write( new File( Phone.root, "a/data.bin" ).toPath( ), data );
  }

  /**
   * Reads forward from 100 to the end, then back byte by byte to 0, then forward from 1300 to past
   * the end.
   */
  private static void readsEveryWindow( Stream stream, byte[ ] data ) throws Exception
  {
    assertEquals( data.length, stream.length );
    // Ten bytes longer than the data, so the read asks for more than is left; from 100 it must
    // return 1400.
    byte[ ] all = new byte[ data.length + 10 ];
    stream.seek( 100 );
    assertEquals( data.length - 100, stream.read( all, 0, all.length ) );
    for( int i = 0; i < data.length - 100; i++ )
      assertEquals( data[ 100 + i ], all[ i ] );
    assertTrue( stream.atEnd( ) );
    byte[ ] one = new byte[ 1 ];
    for( int i = data.length - 1; i >= 0; i-- )
    {
      assertTrue( stream.readBackByte( one, 0 ) );
      assertEquals( data[ i ], one[ 0 ] );
    }
    // At position 0 there is nothing to read back, so the call returns false.
    assertFalse( stream.readBackByte( one, 0 ) );
    stream.seek( 1300 );
    for( int i = 1300; i < data.length; i++ )
      assertEquals( data[ i ], stream.readByte( ) );
    // Reading past the end gives 0 rather than an exception; readByteInto reports the same case
    // with false.
    assertEquals( 0, stream.readByte( ) );
    assertFalse( stream.readByteInto( one, 0 ) );
  }

  @Test
  public void fileStreamWindowsForwardAndBackward( ) throws Exception
  {
    readsEveryWindow( new FileStream( "a:\\data.bin" ), data );
  }

  @Test
  public void resourceStreamWindowsForwardAndBackward( ) throws Exception
  {
    byte[ ] help = Files.readAllBytes( new File( "src/main/resources/res/rmhelp.txt" ).toPath( ) );
    readsEveryWindow( Stream.openSource( "resource:res/rmhelp.txt" ), help );
  }

  @Test
  public void anEmptyResourceHasNoBytes( ) throws Exception
  {
    Stream empty = Stream.openSource( "resource:res/empty.txt" );
    assertEquals( 0, empty.length );
    assertEquals( 0, empty.read( new byte[ 4 ], 0, 4 ) );
  }

  @Test
  public void writesAndReadsBackIntsLinesAndClampsSeek( ) throws Exception
  {
    Stream stream = new FileStream( "a:\\rw.dat" );
    stream.writeInt( 513 );
    stream.writeInt( -2 );
    stream.writeLine( "first line" );
    stream.writeLine( "second" );
    stream.close( );
    // 513 is 0x201; a first byte of 1 shows that writeInt stores the low byte first.
    assertEquals( 1, Files.readAllBytes( new File( Phone.root, "a/rw.dat" ).toPath( ) )[ 0 ] );
    // The upper-case name opens the same file, since the File stub matches names
    // case-insensitively.
    stream = new FileStream( "A:\\RW.DAT" );
    assertEquals( 513, stream.readInt( ) );
    assertEquals( -2, stream.readInt( ) );
    assertEquals( "first line", stream.readLine( ) );
    assertEquals( "second", stream.readLine( ) );
    assertFalse( "the last line feed is left", stream.atEnd( ) );
    assertEquals( "", stream.readLine( ) );
    assertTrue( stream.atEnd( ) );
    // Seek clamps to the range 0 to length: 1000 gives length, and -5 gives 0.
    stream.seek( 1000 );
    assertEquals( stream.length, stream.position );
    stream.seek( -5 );
    assertEquals( 0, stream.position );
    stream.skip( 3 );
    assertEquals( 0, stream.position );
  }
}
