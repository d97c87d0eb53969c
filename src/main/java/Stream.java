/*
 * Abstract base for the two byte sources. Subclasses keep position and length up to date and
 * provide byte reads, writes and close. The base builds readInt, readBoolean, readLine, seek and
 * atEnd from those calls. openSource picks the subclass from the URL prefix.
 */
import java.io.IOException;

public abstract class Stream
{

  public int position;
  public int length;

  public abstract int read( byte b[ ], int offset, int length ) throws IOException;
  public abstract boolean readByteInto( byte b[ ], int offset ) throws IOException;
  public abstract boolean readBackByte( byte b[ ], int offset ) throws IOException;
  public abstract byte readByte( ) throws IOException;

  /**
   * Combines four bytes low byte first, matching FileStream.writeInt. If read returns fewer than
   * four bytes at the end, the missing high bytes stay 0.
   */
  public int readInt( ) throws IOException
  {
   byte a[ ] = new byte[ 4 ];
   a[ 0 ] = a[ 1 ] = a[ 2 ] = a[ 3 ] = 0;
   this.read( a, 0, 4 );
   return ( FileBrowser.toUnsigned( a[ 0 ] )
           + ( FileBrowser.toUnsigned( a[ 1 ] ) << 8 )
           + ( FileBrowser.toUnsigned( a[ 2 ] ) << 16 )
           + ( FileBrowser.toUnsigned( a[ 3 ] ) << 24 ) );
  }

  /**
   * Any nonzero byte is true; at the end readByte gives 0, so the result is false.
   */
  public boolean readBoolean( ) throws IOException
  {
    byte value = this.readByte( );
    return ( value != 0 );
  }

  public abstract int write( byte b[ ], int offset, int length ) throws IOException;
  public abstract void writeInt( int value ) throws IOException;
  public abstract void writeBoolean( boolean value ) throws IOException;
  public abstract void writeByte( byte value ) throws IOException;
  public abstract void writeLine( String text ) throws IOException;


  public Stream( ) throws IOException { }

  public abstract void close( );

  /**
   * Clamps offset to 0..length and only moves position; caches are checked on the next read.
   */
  public void seek( int offset ) throws IOException
  {
    if( offset > this.length )
      offset = this.length;

    if( offset < 0 )
      offset = 0;

    this.position = offset;
  }

  /**
   * True when position >= length, so it is always true for an empty stream.
   */
  public boolean atEnd( )
  {
    return ( this.position > ( this.length - 1 ) );
  }

  /**
   * Reads one byte at a time into a 255-byte array and stops after a CR, at the end, or after 255
   * bytes, then drops a trailing CR. An LF is never counted because the next byte overwrites it.
   * For example, "ab\r\n" gives "ab" and leaves the LF to be skipped by the next call, while
   * "ab\ncd" gives "abcd".
   */
  public String readLine( ) throws IOException
  {
    byte b[ ] = new byte[ 255 ];

    int i = 0;

    do
    {
      this.read( b, i, 1 );

      if( b[ i ] != '\n' )
        i++;
    } while( !this.atEnd( ) &&
             i != 255 &&
             ( i == 0 ||
               b[ i - 1 ] != '\r' ) );

    if( i > 0 && b[ i - 1 ] == '\r' )
      i--;

    return new String( b, 0, i );
  }

  // Moves the position back by the given number of bytes, not below zero
  public abstract void skip( int numberOfBytes );

  /**
   * Only a "resource:" prefix selects ResourceStream; any other string is opened as a file path.
   */
  static Stream openSource( String url ) throws Exception
  {
    if( url.startsWith( "resource:" ) )
      return new ResourceStream( url );
    else
      return new FileStream( url );
  }
}
