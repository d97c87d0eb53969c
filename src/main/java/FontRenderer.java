import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws with a system font. Bytes are decoded to a String on every draw or measure call.
 */
public class FontRenderer extends TextRenderer
{
  
  private Font font;
  
  public FontRenderer( int size, int style, int encoding, byte codePage, byte caseMode, boolean grayscale ) throws Exception
  {
    super( );

    super.style = TextRenderer.MODE_NORMAL;
    super.caseMode = caseMode;
    super.codePage = codePage;
    super.grayscale = grayscale;
    // The encoding argument is kept in spacing.
    super.spacing = encoding;
    
    this.font = Font.getFont( Font.FACE_SYSTEM, size, style );
    super.lineHeight = ( byte )this.font.getHeight( );

  }

  public void drawText( Graphics g, int x, int y, String text )
  {
    drawBytes( g, x, y, text.getBytes( ), 0, text.length( ), false );
  }

  public void drawBytes( Graphics g, int x, int y, byte[ ] bytes, int offset, int length, boolean reverse )
  {
    if( length == 0 )
      return;
    
    g.setFont( this.font );

    // A true grayscale value draws at level 255, false at 0.
    if( super.grayscale )
      g.setGrayScale( 255 );
    else
      g.setGrayScale( 0 );
    
    // codePage is passed as decode's format, which picks the char table and case. caseMode is
    // passed as the byte remap table index.
    g.drawString( MIDlet1.textDecoder.decode( super.codePage, super.caseMode, bytes, offset, length, reverse ), x, y, Graphics.TOP | Graphics.LEFT );
  }
  
  public int measureBytes( byte[ ] bytes, int length )
  {
    if( length == 0 )
      return 0;
    
    int fontWidth = this.font.stringWidth( MIDlet1.textDecoder.decode( super.codePage, super.caseMode, bytes, 0, length, false ) );

    return fontWidth;
  }

  public int measureText( String s )
  {
    if( s.length( ) == 0 )
      return 0;
    
    int fontWidth = this.font.stringWidth( MIDlet1.textDecoder.decode( super.codePage, super.caseMode, s.getBytes( ), 0, s.length( ), false ) );

    return fontWidth;
  }

  public int measureChar( byte character )
  {
    int fontWidth = 0;
    byte b[ ] = new byte[ 1 ];
    b[ 0 ] = character;
    // Width of one byte after the same decoding that drawBytes applies.
    fontWidth = this.font.stringWidth( MIDlet1.textDecoder.decode( super.codePage, super.caseMode, b, 0, 1, false ) );
    return fontWidth;
  }

}
