/*
 * Turns single-byte text into Strings using tables loaded from resource res/cp.bin. The file holds
 * two rows of 128 two-byte chars, followed by four 128-byte remap tables. The tables are static,
 * so each constructor call reloads them for every user. decode optionally remaps high bytes, maps
 * them through a char row, and applies capitals and reversal. normalizeChars maps chars from the
 * plain row to the capitals row.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;

public class TextDecoder
{

  /**
   * Each charTable row maps codes 0x80..0xFF to chars, one row plain and one in capitals.
   * byteTables remap high bytes before that lookup.
   */
  private static char[ ][ ] charTable = new char[ 2 ][ 0x80 ];
  public static byte[ ][ ] byteTables = new byte[ 4 ][ 0x80 ];
  
  TextDecoder( ) throws Exception
  {
    int tableIndex = 0;
    byte[ ] buf = new byte[ 2 * 128 ];

    DataInputStream is = Connector.openDataInputStream( "resource:res/cp.bin" );

    for( int i = 0; i < 2; i++ )
    {
      is.readFully( buf, 0, 2 * 128 );

      tableIndex = 0;

      for( int j = 0; j < 0x80; j++ )
      {
        // Each char is stored low byte first, e.g. bytes 0x10 0x04 give 0x0410.
        charTable[ i ][ j ] = ( char )
                              ( FileBrowser.toUnsigned( buf[ tableIndex ] ) +
                                ( FileBrowser.toUnsigned( buf[ tableIndex + 1 ] ) << 8 ) );
        tableIndex += 2;
      }
    }

    for( int i = 0; i < 4; i++ )
      is.readFully( byteTables[ i ], 0, 0x80 );

    is.close( );
  }

  /**
   * capitals indexes charTable directly, so it must be 0 or 1. encoding must be 0..4.
   */
  public String decode( int capitals, byte encoding, byte[ ] bytes, int offset, int length, boolean reverse )
  {
    StringBuffer stringBuf = new StringBuffer( length );

    int end = offset + length;
    byte[ ] table = null;

    // encoding 0 means no remap; values 1..4 select byteTables[0..3].
    if( encoding > 0 )
       table = byteTables[ encoding - 1 ];

    char[ ] cp = charTable[ capitals ];

    for( int i = offset; i != end; i++ )
    {
      int code = FileBrowser.toUnsigned( bytes[ i ] );

      if( encoding > 0 && code >= 0x80 )
        code = FileBrowser.toUnsigned( table[ code - 0x80 ] );

      if( code <= 0x7F )
      {
        // Codes 0x00..0x20, including control bytes, all become a space.
        if( code <= 0x20 )
          stringBuf.append( ' ' );
        else
        {
          // Shifts ASCII lower case by 0x20, e.g. 'a' 0x61 becomes 'A' 0x41.
          if( capitals != TextRenderer.MODE_NORMAL && code >= 'a' && code <= 'z' )
            code -= 0x20;

          stringBuf.append( ( char )code );
        }
      }
      else
        stringBuf.append( cp[ code - 0x80 ] );
    }

    // Reverses the finished string, for text that was read backwards.
    if( reverse )
      stringBuf.reverse( );
    
    if( capitals != TextRenderer.MODE_NORMAL )
      return stringBuf.toString( ).toUpperCase( );
    else
      return stringBuf.toString( );
  }

  /**
   * Upper-cases s, then replaces each char above 0x80 that is found in row 0 with the char at the
   * same index in row 1. When a char appears more than once in row 0, the last match wins.
   */
  public String normalizeChars( String s )
  {
    StringBuffer sb = new StringBuffer( s.toUpperCase( ) );
    int length = s.length( );

    for( int i = 0; i < length; i++ )
    {
      char c = sb.charAt( i );

      if( c > 0x80 )
        for( int j = 0; j < 0x80; j++ )
          if( c == charTable[ 0 ][ j ] )
            sb.setCharAt( i, charTable[ 1 ][ j ] );
    }

    return sb.toString( );
  }

}
