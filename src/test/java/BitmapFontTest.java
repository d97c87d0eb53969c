/*
 * Builds two small font files in the phone folder, one in each format, and draws bytes with
 * BitmapFont into a 32x16 one-bit image. The test then compares the packed pixel bytes. The remap
 * test instead compares drawings of res/Small.fnt under the capitals and encoding options against
 * the plain font. device() runs first so that the UI strings and code-page tables are loaded.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.siemens.mp.game.ExtendedImage;

/** BitmapFont: both file formats, and the capitals and encoding remaps over the tables of res/cp.bin. */
public class BitmapFontTest
{
  @BeforeClass
  public static void device( ) throws Exception
  {
    Phone.device( );
  }

  /** A font file: glyph 'A' 3 pixels wide and all ink, 'B' 4 wide with ink in its last column. */
  private static String fontFile( boolean extended ) throws Exception
  {
    // The atlas is black (ink) at columns 0-2 and at column 6, and white elsewhere. So 'A' covers
    // columns 0-2, and 'B' covers columns 3-6 with ink only in its last column.
    BufferedImage atlas = new BufferedImage( 200, 5, BufferedImage.TYPE_INT_RGB );
    for( int x = 0; x < 200; x++ )
      for( int y = 0; y < 5; y++ )
        atlas.setRGB( x, y, x < 3 || x == 6 ? 0 : 0xFFFFFF );
    ByteArrayOutputStream png = new ByteArrayOutputStream( );
    ImageIO.write( atlas, "png", png );
    ByteArrayOutputStream file = new ByteArrayOutputStream( );
    // The extended format starts with an extra byte of -1 and stores three bytes per glyph instead
    // of one. For 'A' the first and third bytes, 1 and 2, raise its advance from 3 to 6, as the
    // measureChar assertion expects.
    if( extended )
      file.write( -1 );
    file.write( 5 );
    for( int glyph = 0; glyph < 256; glyph++ )
    {
      int width = glyph == 'A' ? 3 : glyph == 'B' ? 4 : 0;
      if( extended )
        file.write( new byte[ ] { ( byte )( glyph == 'A' ? 1 : 0 ), ( byte )width, ( byte )( glyph == 'A' ? 2 : 0 ) } );
      else
        file.write( width );
    }
    int length = png.size( );
    // The PNG length is written little-endian in four bytes, and only the low two are filled,
    // which holds while the PNG stays under 65536 bytes.
    file.write( new byte[ ] { ( byte )length, ( byte )( length >> 8 ), 0, 0 } );
    png.writeTo( file );
    String name = extended ? "ext.fnt" : "plain.fnt";
    Files.write( new File( Phone.root, "a/" + name ).toPath( ), file.toByteArray( ) );
    return "a:\\" + name;
  }

  private static byte[ ] draw( TextRenderer font, int... bytes )
  {
    return draw( font, 0, false, bytes );
  }

  private static byte[ ] draw( TextRenderer font, int offset, boolean reversed, int... bytes )
  {
    // A 32-pixel row packs into 4 bytes with the leftmost pixel in the high bit, so bits[0] holds
    // columns 0-7 of the top row. For example, ink at 0-2 gives 0xE0.
    Image image = Image.createImage( 32, 16 );
    ExtendedImage pixels = new ExtendedImage( image );
    pixels.clear( ( byte )0 );
    byte[ ] text = new byte[ bytes.length ];
    for( int i = 0; i < bytes.length; i++ )
      text[ i ] = ( byte )bytes[ i ];
    Graphics g = image.getGraphics( );
    // Draws only the bytes from offset to the end of the text.
    font.drawBytes( g, 0, 0, text, offset, text.length - offset, reversed );
    byte[ ] bits = new byte[ 4 * 16 ];
    pixels.getPixelBytes( bits, 0, 0, 32, 16 );
    return bits;
  }

  @Test
  public void readsBothFormats( ) throws Exception
  {
    BitmapFont plain = new BitmapFont( fontFile( false ), ( byte )0, ( byte )0, false );
    assertEquals( 5, plain.lineHeight );
    assertEquals( 7, plain.measureText( "AB" ) );
    byte[ ] bits = draw( plain, 'A', 'B' );
    // Plain widths advance 3 then 4, so 'B' starts at column 3 and its ink lands on column 6,
    // giving 0xE0 | 0x02.
    assertEquals( "A at 0-2, the ink of B at 6", ( byte )0xE2, bits[ 0 ] );
    // Reversed from offset 1, only 'A' is drawn.
    assertEquals( "backward, only the range from offset 1", ( byte )0xE0, draw( plain, 1, true, 'B', 'A' )[ 0 ] );
    BitmapFont extended = new BitmapFont( fontFile( true ), ( byte )0, ( byte )0, false );
    assertEquals( 5, extended.lineHeight );
    assertEquals( 6, extended.measureChar( ( byte )'A' ) );
    assertEquals( 10, extended.measureText( "AB" ) );
    bits = draw( extended, 'A', 'B' );
    assertEquals( "A at 0-2", ( byte )0xE0, bits[ 0 ] );
    // 'B' starts at the advance 6 of 'A', so its ink column is 6 + 3 = 9, which is bit 0x40 of the
    // second byte.
    assertEquals( "B after the advance of A, its ink at 9", ( byte )0x40, bits[ 1 ] );
  }

  @Test
  public void remapsCapitalsAndEncodings( ) throws Exception
  {
    BitmapFont plain = new BitmapFont( "resource:res/Small.fnt", ( byte )0, ( byte )0, false );
    BitmapFont capitals = new BitmapFont( "resource:res/Small.fnt", ( byte )1, ( byte )0, false );
    BitmapFont koi8 = new BitmapFont( "resource:res/Small.fnt", ( byte )0, ( byte )1, false );
    assertArrayEquals( draw( plain, 'A', 0xC0 ), draw( capitals, 'a', 0xE0 ) );
    // Makes sure 'a' and 'A' differ in this font, so the capitals equality above is not trivial.
    assertFalse( java.util.Arrays.equals( draw( plain, 'a' ), draw( plain, 'A' ) ) );
    assertArrayEquals( "KOI8-R small a is the phone's 0xE0", draw( plain, 0xE0 ), draw( koi8, 0xC1 ) );
    assertArrayEquals( "KOI8-R without capitals keeps small Latin letters", draw( plain, 'a' ), draw( koi8, 'a' ) );
  }
}
