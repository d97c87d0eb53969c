/*
 * Calls four static helpers of FileBrowser directly, on an emulator device with no running
 * program. They cover sorting entries, naming index files, inverting pixels and splitting a link
 * into the two input fields of ReaderCanvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.siemens.mp.game.ExtendedImage;

/** FileBrowser's helpers the jobs rest on: sortEntries, idxFileName, invertRegion, splitAndSetFields. */
public class FileBrowserRulesTest
{
  @BeforeClass
  public static void device( ) throws Exception
  {
    Phone.device( );
  }

  @Test
  public void sortsFoldersFirstThenByName( )
  {
    // Names that start with a backslash are folders and sort before files. Within each group
    // ordinary string order applies, so "\.." precedes "\ALPHA" because '.' comes before the
    // letters.
    FileBrowser.entries = new String[ ] { "B.TXT", "\\ZETA", "A.TXT", "\\..", "\\ALPHA" };
    FileBrowser.entryCount = 5;
    FileBrowser.sortEntries( );
    assertArrayEquals( new String[ ] { "\\..", "\\ALPHA", "\\ZETA", "A.TXT", "B.TXT" }, FileBrowser.entries );
  }

  @Test
  public void indexFileNameReplacesTheExtension( )
  {
    // Only the extension after the last dot is replaced. A name without a dot gets ".idx"
    // appended, and a resource path shrinks to its file name.
    assertEquals( "a:\\books\\war.and.peace.idx", FileBrowser.idxFileName( "a:\\books\\war.and.peace.txt" ) );
    assertEquals( "BOOK.idx", FileBrowser.idxFileName( "BOOK" ) );
    assertEquals( "rmhelp.idx", FileBrowser.idxFileName( "resource:res/rmhelp.txt" ) );
  }

  @Test
  public void invertsExactlyTheRegion( )
  {
    ExtendedImage image = new ExtendedImage( Image.createImage( 32, 4 ) );
    image.clear( ( byte )0 );
    // Arguments are x, y, width and height, so columns 3-20 of rows 1-2 flip from 0 to 1.
    FileBrowser.invertRegion( 3, 1, 18, 2, image );
    for( int y = 0; y < 4; y++ )
      for( int x = 0; x < 32; x++ )
        assertEquals( x + "," + y, x >= 3 && x < 21 && y >= 1 && y < 3 ? 1 : 0, image.getPixel( x, y ) );
    // Pixel (10,1) lies in both regions and flips back to 0, while (10,0) lies only in the second
    // and becomes 1.
    FileBrowser.invertRegion( 9, 0, 3, 4, image );
    assertEquals( 0, image.getPixel( 10, 1 ) );
    assertEquals( 1, image.getPixel( 10, 0 ) );
  }

  @Test
  public void splitsALinkAtItsLastExclamationMark( )
  {
    ReaderCanvas.inputField = new TextField( "", "", 100, TextField.ANY );
    ReaderCanvas.inputExtraField = new TextField( "", "", 100, TextField.NUMERIC );
    // The link splits at its last '!'. Without any '!', the whole text goes to the first field and
    // the number is "0".
    FileBrowser.splitAndSetFields( "host/a!b!1280" );
    assertEquals( "host/a!b", ReaderCanvas.inputField.getString( ) );
    assertEquals( "1280", ReaderCanvas.inputExtraField.getString( ) );
    FileBrowser.splitAndSetFields( "www.host.org/book.txt" );
    assertEquals( "www.host.org/book.txt", ReaderCanvas.inputField.getString( ) );
    assertEquals( "0", ReaderCanvas.inputExtraField.getString( ) );
  }
}
