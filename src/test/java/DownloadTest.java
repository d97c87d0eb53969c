/*
 * Serves a fixed HTML page from an HttpServer on a free loopback port and types its address into
 * the program's download form. It saves the page as book.txt and checks the header of the saved
 * text and the removal of tags and "&nbsp;". It also checks that the book became the current
 * document and that the download form then offers the page's own link.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 8: a page served on this machine is saved as text, tags become spaces, "&nbsp;" goes; the file opens and its link is offered. */
public class DownloadTest
{
  @Test
  public void pageIsSavedAsTextAndOpened( ) throws Exception
  {
    final byte[ ] page = "<html><body><p>Hello</p>&nbsp;world&nbsp;&nbsp;again<br>and the end of the page.</body></html>\r\n".getBytes( );
    // Port 0 lets the system pick a free port, which the test reads back to build the URL.
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/book.html", exchange -> {
      exchange.sendResponseHeaders( 200, page.length );
      exchange.getResponseBody( ).write( page );
      exchange.close( );
    } );
    server.start( );
    try
    {
      Phone.start( );
      Phone.menu( 0 );
      Phone.row( 1 );
      Phone.key( Phone.SELECT );
      String url = "127.0.0.1:" + server.getAddress( ).getPort( ) + "/book.html";
      Phone.answer( url );
      // The form proposes book.txt, the last part of the URL with .txt in place of .html.
      assertEquals( "book.txt", ( ( javax.microedition.lcdui.TextField )( ( javax.microedition.lcdui.Form )Phone.current( ) ).get( 0 ) ).getString( ) );
      Phone.answer( "book.txt" );
      String saved = new String( Phone.read( "book.txt" ) );
      // The link is saved with "!0", the same link-and-number form that splitAndSetFields splits
      // at its last '!'.
      assertTrue( saved, saved.startsWith( "Source: http://" + url + "!0\r\n" ) );
      assertTrue( saved, saved.contains( "Length: " + page.length + " bytes" ) );
      // Each of the three opening tags becomes a space, as do </p> and <br>. Every "&nbsp;"
      // disappears, which joins "world" and "again", and the two closing tags give the two
      // trailing spaces.
      assertTrue( saved, saved.contains( "   Hello worldagain and the end of the page.  \r\n" ) );
      assertFalse( saved.contains( "Download incomplete" ) );
      // Offset 21 of options.dat holds the name of the current document.
      assertEquals( "book.txt", new String( Phone.read( "options.dat" ), 21, 8 ) );
      // The page now shown names its source: the download form offers that link.
      Phone.menu( 0 );
      Phone.row( 1 );
      Phone.key( Phone.SELECT );
      javax.microedition.lcdui.Form form = ( javax.microedition.lcdui.Form )Phone.current( );
      assertEquals( url, ( ( javax.microedition.lcdui.TextField )form.get( 0 ) ).getString( ) );
      assertEquals( "0", ( ( javax.microedition.lcdui.TextField )form.get( 1 ) ).getString( ) );
    }
    finally
    {
      // Stops the server even when an assertion fails, so the port is freed.
      server.stop( 0 );
    }
  }
}
