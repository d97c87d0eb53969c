/*
 * Draws and measures text with a platform system font. Bytes are decoded to a String through the
 * shared MIDlet1.textDecoder, using this renderer's capitals and encoding, and the result is
 * passed to the font and Graphics, so drawn and measured widths come from the same decoded string.
 * MIDlet1.textDecoder must be set before any draw or measure call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FontRenderer extends TextRenderer
{
  
  private Font font;
  
  public FontRenderer( int style, int size, int fontCode, byte capitals, byte encoding, boolean inverted ) throws Exception
  {
    super( );

    // The renderer's own style is always MODE_NORMAL; the style argument only chooses the font
    // style.
    super.style = TextRenderer.MODE_NORMAL;
    super.encoding = encoding;
    super.capitals = capitals;
    super.inverted = inverted;
    super.fontCode = fontCode;
    
    this.font = Font.getFont( Font.FACE_SYSTEM, style, size );
    // Line height comes from the font and is cast to a byte.
    super.lineHeight = ( byte )this.font.getHeight( );

  }

  public void drawText( Graphics g, int x, int y, String text )
  {
    drawBytes( g, x, y, text.getBytes( ), 0, text.length( ), false );
  }

  public void drawBytes( Graphics g, int x, int y, byte[ ] bytes, int offset, int length, boolean reverse )
  {
    // Empty input returns before the Graphics font or gray level is changed.
    if( length == 0 )
      return;
    
    g.setFont( this.font );

    // Inverted text draws at level 255, plain text at 0.
    if( super.inverted )
      g.setGrayScale( 255 );
    else
      g.setGrayScale( 0 );
    
    // The TOP | LEFT anchor makes x, y the top-left corner of the text.
    g.drawString( MIDlet1.textDecoder.decode( super.capitals, super.encoding, bytes, offset, length, reverse ), x, y, Graphics.TOP | Graphics.LEFT );
  }
  
  /**
   * Measures from index 0 only and decodes without reversing, since reversal does not change the
   * width.
   */
  public int measureBytes( byte[ ] bytes, int length )
  {
    if( length == 0 )
      return 0;
    
    return this.font.stringWidth( MIDlet1.textDecoder.decode( super.capitals, super.encoding, bytes, 0, length, false ) );
  }

  public int measureText( String s )
  {
    if( s.length( ) == 0 )
      return 0;
    
    return this.font.stringWidth( MIDlet1.textDecoder.decode( super.capitals, super.encoding, s.getBytes( ), 0, s.length( ), false ) );
  }

  /**
   * Wraps the single byte in an array so that it goes through the same decode path as full text.
   */
  public int measureChar( byte character )
  {
    byte b[ ] = new byte[ 1 ];
    b[ 0 ] = character;
    return this.font.stringWidth( MIDlet1.textDecoder.decode( super.capitals, super.encoding, b, 0, 1, false ) );
  }

}
