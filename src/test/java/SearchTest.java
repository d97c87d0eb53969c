/*
 * Opens the help text, searches for "menu" twice with '4', then searches for a phrase that does
 * not occur. Each time it compares the position saved in rmhelp.idx with offsets found in the
 * upper-cased help file.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Job 10: '4' finds the next match case-insensitively, '4' again the one after; no match keeps the page. */
public class SearchTest
{
  @Test
  public void findsMatchesInTurnAndKeepsPageWhenNotFound( ) throws Exception
  {
    // The file is upper-cased so that indexOf finds the same matches as the case-insensitive
    // search.
    String help = new String( Files.readAllBytes( Paths.get( "src/main/resources/res/rmhelp.txt" ) ) ).toUpperCase( );
    Phone.start( );
    Phone.key( '4' );
    Phone.answer( "menu" );
    int first = help.indexOf( "MENU" );
    assertEquals( first, Phone.position( "rmhelp.idx" ) );
    Phone.key( '4' );
    int second = help.indexOf( "MENU", first + 1 );
    assertEquals( second, Phone.position( "rmhelp.idx" ) );
    // These keys reach the search prompt through the menu rather than through '4'.
    Phone.key( Phone.BACK );
    Phone.key( Phone.DOWN );
    Phone.key( Phone.SELECT );
    Phone.answer( "no such words" );
    assertEquals( second, Phone.position( "rmhelp.idx" ) );
  }
}
