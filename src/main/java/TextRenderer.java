/*
 * Abstract base for text output: holds the per-font settings that subclasses fill in and pass to
 * TextDecoder, and declares the draw and measure calls that each renderer provides.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer
{

  /**
   * These values serve both as style and as the capitals index into TextDecoder's char rows.
   */
  static final byte MODE_NORMAL = 0;
  static final byte MODE_REVERSED = 1;
  
  public byte lineHeight;
  /** Identifies the font: its code in FileBrowser.fontCodes. */
  public int fontCode;
  public byte style;
  
  public byte encoding;
  public byte capitals;
  public boolean inverted;

  public TextRenderer( ) throws Exception { }

  public abstract void drawText( Graphics g, int x, int y, String text );
  public abstract void drawBytes( Graphics g, int x, int y, byte[ ] bytes, int offset, int length, boolean reverse );
  
  public abstract int measureBytes( byte[ ] bytes, int length );
  public abstract int measureText( String text );
  public abstract int measureChar( byte character );

}
