/*
 * Swaps in Lines as the renderer, which records each drawn line by its y and counts every byte as
 * 6 pixels wide. On the 60-pixel screen a line then holds at most 10 characters. Each test writes
 * its text to a/doc.txt and opens it as the current document. It runs a PageReader forward or
 * backward, waits until its state returns to 0, and reads the lines in order of y. The options are
 * cleared before every test so each one turns on only the layout rule it checks.
 */
import static org.junit.Assert.*;

import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** PageReader's layout of a page: wrapping, joined lines and words, hyphenation, justification, sentence breaks, EOF. */
public class PageLayoutTest
{
  /** Records the lines PageReader draws, by their y; every byte is 6 pixels wide, a line 10 high. */
  static class Lines extends TextRenderer
  {
    /**
     * Lines are keyed by y, so a line drawn again at the same y replaces the earlier one, and the
     * TreeMap returns them top to bottom.
     */
    TreeMap< Integer, String > drawn = new TreeMap< Integer, String >( );

    Lines( ) throws Exception
    {
      lineHeight = 10;
    }

    public void drawText( Graphics g, int x, int y, String text )
    {
      drawn.put( y, text );
    }

    public void drawBytes( Graphics g, int x, int y, byte[ ] bytes, int offset, int length, boolean reverse )
    {
      // Empty lines leave no entry in drawn.
      if( length == 0 )
        return;
      StringBuffer line = new StringBuffer( new String( bytes, offset, length ) );
      // Reverse-drawn bytes are flipped, and '\r' shows as '|' so carriage returns stay visible in
      // the expected strings.
      drawn.put( y, ( reverse ? line.reverse( ) : line ).toString( ).replace( '\r', '|' ) );
    }

    public int measureBytes( byte[ ] bytes, int length )
    {
      return 6 * length;
    }

    public int measureText( String text )
    {
      return 6 * text.length( );
    }

    public int measureChar( byte character )
    {
      return 6;
    }
  }

  private Lines lines;
  private PageReader reader;

  @BeforeClass
  public static void device( ) throws Exception
  {
    Phone.device( );
  }

  @Before
  public void options( ) throws Exception
  {
    ReaderCanvas.screenWidth = 60;
    ReaderCanvas.screenHeight = 49;
    ReaderCanvas.statusPosition = 0;
    ReaderCanvas.optionScrollBar = ReaderCanvas.optionLeftMargin = ReaderCanvas.optionTopMargin = false;
    ReaderCanvas.optionJoinLines = ReaderCanvas.optionOneSpace = ReaderCanvas.optionJoinHyphens = false;
    ReaderCanvas.optionHyphenate = ReaderCanvas.optionJustify = ReaderCanvas.optionSentences = false;
    lines = new Lines( );
  }

  /** Renders the page at from (forward) or the page that ends at from (backward); returns its lines. */
  private String page( String text, int from, boolean forward ) throws Exception
  {
    // ISO-8859-1 maps each character to one byte, so string indexes equal file offsets.
    java.nio.file.Files.write( new java.io.File( Phone.root, "a/doc.txt" ).toPath( ), text.getBytes( "ISO-8859-1" ) );
    ReaderCanvas.currentDocument = new FileStream( "a:\\doc.txt" );
    reader = new PageReader( null, lines, 60, 49 );
    lines.drawn.clear( );
    if( forward )
      reader.scrollForward( from );
    else
      reader.scrollBackward( from );
    // The reader lays out the page on its own thread, and state 0 means it has finished.
    while( reader.state != 0 )
      Thread.sleep( 10 );
    StringBuffer shown = new StringBuffer( );
    for( String line : lines.drawn.values( ) )
      shown.append( line ).append( '/' );
    return shown.toString( );
  }

  private int start( )
  {
    // The start and end offsets of the page on screen are kept in slot arrays at slotIndex.
    return reader.slotPage[ reader.slotIndex ];
  }

  private int end( )
  {
    return reader.slotPosition[ reader.slotIndex ];
  }

  private static final String TEXT = "The quick brown fox jumps over the lazy dog.\r\nA new line here.\r\nThird line of text\r\n";

  @Test
  public void wrapsAtSpacesForwardAndBackward( ) throws Exception
  {
    assertEquals( "The quick/brown fox/jumps over/the lazy/dog./", page( TEXT, 0, true ) );
    assertEquals( 0, start( ) );
    // "dog." ends at 43 and its carriage return sits at 44, so the page ends at 45.
    assertEquals( 45, end( ) );
    // Offset 12 is inside "brown", so the page starts mid-word. It ends at 57, the start of
    // "here.".
    assertEquals( "own fox/jumps over/the lazy/dog./A new line/", page( TEXT, 12, true ) );
    assertEquals( 57, end( ) );
    assertEquals( "fox jumps/over the/lazy dog./A ne/", page( TEXT, 50, false ) );
    // Going backward from 50, after "A ne", the page starts at 15, the space before "fox", and
    // that leading space is not drawn.
    assertEquals( 15, start( ) );
    assertEquals( 50, end( ) );
  }

  @Test
  public void joinsLinesAndKeepsSingleSpaces( ) throws Exception
  {
    ReaderCanvas.optionJoinLines = true;
    assertEquals( "The quick/brown fox/jumps over/the lazy/dog. A new/", page( TEXT, 0, true ) );
    ReaderCanvas.optionJoinLines = false;
    ReaderCanvas.optionOneSpace = true;
    // Runs of spaces collapse to one.
    assertEquals( "one two/three four/five six/", page( "one    two   three  four five six", 0, true ) );
  }

  @Test
  public void joinsHyphenatedWordsAndHyphenatesLongOnes( ) throws Exception
  {
    ReaderCanvas.optionJoinHyphens = true;
    // "exam-" at the end of a line joins "ple" on the next line into one word.
    assertEquals( "an/example of/it/", page( "an exam-\r\nple of it\r\n", 0, true ) );
    ReaderCanvas.optionJoinHyphens = false;
    ReaderCanvas.optionHyphenate = true;
    // The 20-letter word is broken with a hyphen across three lines.
    assertEquals( "superca-/lifragi-/listic/word/", page( "supercalifragilistic word", 0, true ) );
  }

  @Test
  public void justifiesAllButTheLastLine( ) throws Exception
  {
    ReaderCanvas.optionJustify = true;
    // "aa bb cc" has 8 characters and is widened to the full 10 by doubling both gaps. The last
    // line, "jj", stays as it is.
    assertEquals( "aa  bb  cc/dd  ee  ff/gg  hh  ii/jj/", page( "aa bb cc dd ee ff gg hh ii jj", 0, true ) );
  }

  @Test
  public void breaksAfterSentencesButNotInNumbers( ) throws Exception
  {
    ReaderCanvas.optionSentences = true;
    // A line breaks after "It ends." and after "more.", but not at the point inside 3.5.
    assertEquals( "It ends./ Then 3.5/more./ Next/ /", page( "It ends. Then 3.5 more.\r\nNext\r\n", 0, true ) );
  }

  @Test
  public void pastTheEndShowsEOF( ) throws Exception
  {
    // Offset 500 lies past the end of the text, so the page shows only "EOF" and starts at the
    // text length.
    assertEquals( "EOF/", page( TEXT, 500, true ) );
    assertEquals( TEXT.length( ), start( ) );
  }
}
