package fonts;

import com.siemens.mp.io.File;

/**
 * Stand-in for the firmware's file search. findFiles reads a zero-ended pattern at buf[432] (a
 * folder and a last part with * and ?, matched case-insensitively; an empty last part matches
 * every entry), writes there the names of the matching entries, each ended by a zero byte (a
 * folder with a trailing '\'; for a mask, "." and ".." first), and returns the offset after the
 * last.
 */
public class FontBase
{
  private static final int PATTERN = 432;

  public static boolean create( boolean load )
  {
    return true;
  }

  public static int findFiles( byte[ ] unused, int flags, byte[ ] buf, int length )
  {
    int end = PATTERN;
    while( buf[ end ] != 0 )
      end++;
    String pattern = new String( buf, PATTERN, end - PATTERN );
    int slash = pattern.lastIndexOf( '\\' );
    String folder = pattern.substring( 0, slash + 1 );
    String mask = pattern.substring( slash + 1 ).toUpperCase( );
    java.io.File host = File.hostFile( folder );
    String[ ] names = host.list( );
    if( names == null )
      return PATTERN;
    // "." and ".." come first, as a wildcard listing gives them; the bare folder lists its entries alone.
    int dots = mask.length( ) == 0 ? 0 : 2;
    String[ ] all = new String[ names.length + dots ];
    if( dots > 0 )
    {
      all[ 0 ] = ".\\";
      all[ 1 ] = "..\\";
    }
    for( int i = 0; i < names.length; i++ )
      all[ i + dots ] = new java.io.File( host, names[ i ] ).isDirectory( ) ? names[ i ] + "\\" : names[ i ];
    int offset = PATTERN;
    for( int i = 0; i < all.length; i++ )
    {
      String name = all[ i ].endsWith( "\\" ) ? all[ i ].substring( 0, all[ i ].length( ) - 1 ) : all[ i ];
      byte[ ] bytes = all[ i ].getBytes( );
      if( ( mask.length( ) == 0 || matches( mask, 0, name.toUpperCase( ), 0 ) ) && offset + bytes.length < length )
      {
        System.arraycopy( bytes, 0, buf, offset, bytes.length );
        offset += bytes.length;
        buf[ offset++ ] = 0;
      }
    }
    return offset;
  }

  private static boolean matches( String mask, int m, String name, int n )
  {
    if( m == mask.length( ) )
      return n == name.length( );
    if( mask.charAt( m ) == '*' )
      return matches( mask, m + 1, name, n ) || ( n < name.length( ) && matches( mask, m, name, n + 1 ) );
    return n < name.length( ) && ( mask.charAt( m ) == '?' || mask.charAt( m ) == name.charAt( n ) ) && matches( mask, m + 1, name, n + 1 );
  }
}
