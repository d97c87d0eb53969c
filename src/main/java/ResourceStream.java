/*
 * Read-only Stream over a resource that Connector opens by URL. No connection stays open: the
 * constructor opens the URL once to find the length, and each refill opens it again, skips to the
 * window start and reads up to 1024 bytes. The read methods use the same cache window scheme as
 * FileStream. Every write method throws IOException, and close only drops the buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class ResourceStream extends Stream
{
  private static int BUFFER_SIZE = 1024;

  private byte buffer[ ] = new byte[ ResourceStream.BUFFER_SIZE ];

  private int bufferStart;
  private int bufferLength;

  /**
   * The URL is kept because every refill reopens the resource from its start.
   */
  private String url;

  public ResourceStream( String path ) throws IOException
  {
    super( );

    this.url = path;

    this.position = 0;
    this.bufferStart = 0;
    this.bufferLength = 0;

    int count;

    System.gc( );
    
    InputStream is = Connector.openInputStream( path );

    // available may report 0 even for a non-empty resource, which the loop below handles.
    this.length = is.available( );

    // When the size is not reported, count it by reading the whole resource
    if( this.length == 0 )
    {
      // Stops at the end of the resource, where read gives -1. The bytes read here are not
      // cached, because bufferLength stays 0.
      do
      {
        count = is.read( this.buffer, 0, ResourceStream.BUFFER_SIZE );

        // A read returning 0 also ends the count, and -1 is never added.
        if( count > 0 )
          this.length += count;
      } while( count > 0 );

    }

    // The connection is closed here; later reads open their own.
    is.close( );
  }

  /**
   * Same window rule as FileStream with 1024 bytes, e.g. a reverse fill at position 2000 gives
   * bufferStart 977 and window 977..2000.
   */
  private void fillBuffer( boolean inReverse ) throws IOException
  {
    if( inReverse )
    {
      this.bufferStart = this.position - ResourceStream.BUFFER_SIZE + 1;
      
      if( this.bufferStart < 0 )
        this.bufferStart = 0;
    }
    else
      this.bufferStart = this.position;

    this.bufferLength = this.length - this.bufferStart;

    if( this.bufferLength > ResourceStream.BUFFER_SIZE )
      this.bufferLength = ResourceStream.BUFFER_SIZE;

    if( this.bufferLength > 0 )
    {
      // Each refill reads the resource from the beginning up to bufferStart, so refills far into a
      // large resource cost more.
      DataInputStream is = Connector.openDataInputStream( this.url );
      
      if( this.bufferStart > 0 )
        is.skip( this.bufferStart );
      
      // readFully waits for bufferLength bytes, or throws if the resource ends first.
      is.readFully( this.buffer, 0, this.bufferLength );
      is.close( );
    }
  }

  /**
   * Nothing is held open, so close only releases the buffer; any later read that touches the
   * buffer throws.
   */
  public void close( )
  {
    this.buffer = null;
  }

  /**
   * Clamps to the bytes left and serves from the cache. A short cache is copied out, then refilled
   * at the new position, and the rest is read recursively, e.g. with window 0..1023, position 1020
   * and length 8 it copies 4, refills at 1024 and reads 4 more.
   */
  public int read( byte b[ ], int offset, int length ) throws IOException
  {
    if( ( this.position + length ) > this.length )
      length = this.length - this.position;

    if( length == 0 )
      return 0;

    if( this.position >= this.bufferStart &&
        this.position < ( this.bufferStart + this.bufferLength ) )
    {
      int bufferRemaining = ( this.bufferStart + this.bufferLength ) - this.position;
      
      if( bufferRemaining >= length )
      {
        System.arraycopy( this.buffer, this.position - this.bufferStart, b, offset, length );
        this.position += length;
        return length;
      }
      else
      {
        System.arraycopy( this.buffer, this.position - this.bufferStart, b, offset, bufferRemaining );
        this.position += bufferRemaining;

        this.fillBuffer( false );
        
        return bufferRemaining + this.read( b, offset + bufferRemaining, length - bufferRemaining );
      }
    }
    else
    {
      this.fillBuffer( false );
      return this.read( b, offset, length );
    }
  }

  /**
   * Returns false at the end; otherwise stores one byte and advances.
   */
  public boolean readByteInto( byte b[ ], int offset ) throws IOException
  {
    if( this.position >= this.length )
      return false;
    else
    {
      if( this.position < this.bufferStart ||
          this.position >= ( this.bufferStart + this.bufferLength ) )
        this.fillBuffer( false );

      b[ offset ] = this.buffer[ this.position - this.bufferStart ];
      this.position++;
      return true;
    }
  }

  /**
   * Steps back first and then reads, so position ends on the returned byte. A reverse refill keeps
   * the preceding bytes cached.
   */
  public boolean readBackByte( byte b[ ], int offset ) throws IOException
  {
    if( this.position == 0 )
      return false;
    else
    {
      this.position--;

      if( this.position < this.bufferStart ||
          this.position >= ( this.bufferStart + this.bufferLength ) )
        this.fillBuffer( true );

      b[ offset ] = this.buffer[ this.position - this.bufferStart ];
      return true;
    }
  }

  /**
   * Returns 0 at the end, the same value as a stored zero byte.
   */
  public byte readByte( ) throws IOException
  {
    if( this.position >= this.length )
      return 0;
    
    if( this.position < this.bufferStart || 
        this.position >= ( this.bufferStart + this.bufferLength ) )
      this.fillBuffer( false );

    byte value = this.buffer[ this.position - this.bufferStart ];
    this.position++;
    return value;
  }

  /**
   * Resources cannot be written, so this and the other write methods always throw.
   */
  public int write( byte b[ ], int offset, int length ) throws IOException
  {
    throw new IOException( );
  }

  public void writeInt( int writeValue ) throws IOException
  {
    throw new IOException( );
  }

  public void writeBoolean( boolean value ) throws IOException
  {
    throw new IOException( );
  }

  public void writeByte( byte value ) throws IOException
  {
    throw new IOException( );
  }

  public void writeLine( String text ) throws IOException
  {
    throw new IOException( );
  }

  /**
   * Moves position back by offset, clamped at 0.
   */
  public void skip( int offset )
  {
    if( this.position >= offset )
      this.position -= offset;
    else
      this.position = 0;
  }

}
