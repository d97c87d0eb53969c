/*
 * Decodes Cyrillic text written in four code pages through MIDlet1's TextDecoder and compares it
 * with the original string. It also checks the upper-case format, the reversed decode and
 * normalizeChars.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextDecoder with the tables of res/cp.bin: the encodings' remap, capitals, normalizeChars. */
public class TextDecoderTest
{
  @BeforeClass
  public static void device( ) throws Exception
  {
    Phone.device( );
  }

  private static byte[ ] bytes( String text, String charset ) throws Exception
  {
    return text.getBytes( charset );
  }

  @Test
  public void decodesThePhoneCodePageAndRemapsTheOtherEncodings( ) throws Exception
  {
    String word = "\u041a\u043d\u0438\u0433\u0430 book";
    byte[ ] phone = bytes( word, "windows-1251" );
    // The arguments are format, encoding index, bytes, offset, length and a flag. Encoding 0 is
    // windows-1251.
    assertEquals( word, MIDlet1.textDecoder.decode( 0, ( byte )0, phone, 0, phone.length, false ) );
    String[ ] others = { "KOI8-R", "IBM866", "ISO-8859-5" };
    for( int i = 0; i < 3; i++ )
    {
      byte[ ] other = bytes( word, others[ i ] );
      // Indexes 1 to 3 stand for KOI8-R, IBM866 and ISO-8859-5; each must give the same string
      // back.
      assertEquals( others[ i ], word, MIDlet1.textDecoder.decode( 0, ( byte )( i + 1 ), other, 0, other.length, false ) );
    }
    // Bytes 6 to 9 hold "book"; with the last flag true the result comes out reversed, as "koob".
    assertEquals( "koob", MIDlet1.textDecoder.decode( 0, ( byte )0, phone, 6, 4, true ) );
  }

  @Test
  public void controlBytesBecomeSpacesAndFormatOneGivesCapitals( ) throws Exception
  {
    byte[ ] phone = bytes( "\u043a\u043d\u0438\u0433\u0430\tbook\r\n", "windows-1251" );
    // Format 1 capitalises the letters, and the tab, CR and LF each become one space, so the
    // result ends in two spaces.
    assertEquals( "\u041a\u041d\u0418\u0413\u0410 BOOK  ", MIDlet1.textDecoder.decode( 1, ( byte )0, phone, 0, phone.length, false ) );
  }

  @Test
  public void normalizeCharsGivesTheCapitalsThatSearchCompares( ) throws Exception
  {
    // Lower-case Cyrillic and Latin letters both map to capitals, the form that search compares.
    assertEquals( "\u0401\u0416 ABC", MIDlet1.textDecoder.normalizeChars( "\u0451\u0436 abc" ) );
  }
}
