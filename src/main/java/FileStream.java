/*
 * Wraps a file handle from the shared static File object as a Stream with a 256-byte read cache.
 * The constructor opens the file and records its length. Reads are served from a cache window that
 * fillBuffer loads forward or backward around position. Writes go straight to the file at position
 * and then empty the cache, so the next read reloads from disk. position, length, bufferStart and
 * bufferLength together decide whether a byte can come from the cache, and close releases the
 * handle.
 */
import com.siemens.mp.io.File;

import java.io.IOException;

public class FileStream extends Stream
{
  
  /**
   * One File object is shared by every FileStream; each instance keeps only its own handle into
   * it.
   */
  private static File file = new File( );
  private static int BUFFER_SIZE = 256;
  
  private byte buffer[ ] = new byte[ FileStream.BUFFER_SIZE ];
  private int handle;
  private int bufferStart;
  private int bufferLength;

  public FileStream( String path ) throws IOException
  {
    super( );

    // A negative handle means the open failed, so no stream is built.
    this.handle = file.open( path );

    if( this.handle < 0 )
      throw new IOException( );

    this.position = 0;
    this.bufferStart = 0;
    this.bufferLength = 0;
     
    // If the length cannot be read, the handle is closed before throwing so it is not left open.
    this.length = file.length( this.handle );

    if( this.length < 0 )
    {
      file.close( this.handle );
      throw new IOException( );
    }
  }

  public void close( )
  {
    try
    {
      file.close( this.handle );
    }
    catch( Exception e )
    {
      System.out.println( "Exception: " + e );
    }

  }

  /**
   * Loads the cache window for position. Forward, the window starts at position; in reverse it
   * ends at position, so later backward steps stay cached, e.g. position 300 gives bufferStart 300
   * - 256 + 1 = 45 and window 45..300.
   */
  private void fillBuffer( boolean inReverse ) throws IOException
  {
    if( inReverse )
    {
      this.bufferStart = this.position - FileStream.BUFFER_SIZE + 1;
      
      if( this.bufferStart < 0 )
        this.bufferStart = 0;
    }
    else
      this.bufferStart = this.position;

    // The window is capped by the bytes left in the file; at or past the end this is zero or less
    // and nothing is read.
    this.bufferLength = this.length - this.bufferStart;
    
    if( this.bufferLength > FileStream.BUFFER_SIZE )
      this.bufferLength = FileStream.BUFFER_SIZE;

    if( this.bufferLength > 0 )
    {
      // The seek is repeated on every refill because writes and earlier reads move the handle's
      // own offset.
      if( file.seek( this.handle, this.bufferStart ) < 0 )
        throw new IOException( );

      if( file.read( this.handle, this.buffer, 0, this.bufferLength ) < 0 )
        throw new IOException( );
    }
  }

  /**
   * Clamps length to the bytes left, copies what the cache holds, then refills at the new position
   * and recurses for the rest. For example, with cache 0..255, position 250 and length 10, it
   * copies 6 bytes, refills at 256, reads 4 more and returns 10.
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
      // After a forward refill at position, the recursive call finds position inside the window
      // and takes the copy branch.
      this.fillBuffer( false );
      return this.read( b, offset, length );
    }
  }

  /**
   * At the end it returns false and leaves b untouched; otherwise it stores one byte and advances.
   */
  public boolean readByteInto( byte b[ ], int offset ) throws IOException
  {
    if( this.position > ( this.length - 1 ) )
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
   * Steps back first and then reads the byte at the new position, so position ends on the byte
   * just returned. The refill is done in reverse so that further backward steps hit the cache.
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
   * At the end it returns 0, which callers cannot tell apart from a stored zero byte.
   */
  public byte readByte( ) throws IOException
  {
    if( ( this.position + 1 ) > this.length )
      return 0;

    if( this.position < this.bufferStart || 
        this.position >= ( this.bufferStart + this.bufferLength ) )
      this.fillBuffer( false );

    byte value = this.buffer[ this.position - this.bufferStart ];
    this.position++;
    return value;
  }

  public int write( byte b[ ], int offset, int length ) throws IOException
  {
    if( file.seek( this.handle, this.position ) < 0 )
      throw new IOException( );

    int count = file.write( this.handle, b, offset, length );

    if( count < 0 )
      throw new IOException( );
    
    // Length grows when the write runs past the end; overwrites inside the file keep it.
    if( ( this.position + length ) > this.length )
      this.length = this.position + length;

    // The cache is emptied because the written bytes may lie inside the cached window; the next
    // read reloads them.
    this.position += length;
    this.bufferStart = 0;
    this.bufferLength = 0;
    return count;
  }

  /**
   * Writes low byte first, e.g. 0x01020304 becomes 04 03 02 01, the order Stream.readInt expects.
   */
  public void writeInt( int writeValue ) throws IOException
  {
    byte b[ ] = new byte[ 4 ];
    b[ 0 ] = ( byte )( writeValue & 0xFF );
    b[ 1 ] = ( byte )( ( writeValue >> 8 ) & 0xFF );
    b[ 2 ] = ( byte )( ( writeValue >> 16 ) & 0xFF );
    b[ 3 ] = ( byte )( ( writeValue >> 24 ) & 0xFF );
    this.write( b, 0, 4 );
  }

  /**
   * Stores 1 or 0; readBoolean treats any nonzero byte as true.
   */
  public void writeBoolean( boolean value ) throws IOException
  {
    byte[ ] b = new byte[ 1 ];
    if( value == true )
      b[ 0 ] = 1;
    else
      b[ 0 ] = 0;

    this.write( b, 0, 1 );
  }

  public void writeByte( byte value ) throws IOException
  {
    byte[ ] b = new byte[ 1 ];
    b[ 0 ] = value;
    this.write( b, 0, 1 );
  }

  /**
   * Appends CR LF after the text bytes, writing text.length() + 2 bytes; Stream.readLine stops at
   * the CR and drops the LF.
   */
  public void writeLine( String text ) throws IOException
  {
    int strlen = text.length( );
    byte b[ ] = new byte[ strlen + 2 ];
    System.arraycopy( text.getBytes( ), 0, b, 0, strlen );

    b[ strlen++ ] = ( byte )'\r';
    b[ strlen++ ] = ( byte )'\n';

    this.write( b, 0, strlen );
  }

  /**
   * Moves position back by offset, stopping at 0; the cache is checked again on the next read.
   */
  public void skip( int offset )
  {
    if( this.position >= offset )
      this.position -= offset;
    else
      this.position = 0;
  }

}
