/*
 * Starts a local HTTP server with three handlers and one PageReader shared by every test. Each
 * test starts a search or a download on the reader, then polls until its state returns to 0. It
 * then checks searchOffset or the file the download wrote.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** PageReader's search across its 1024-byte blocks, and its download: start offsets, stripping, the resume link. */
public class SearchAndDownloadTest
{
  /**
   * Ten digits, then a tag, an entity and a closing tag. This lets a test see both where a start
   * offset cuts the text and what stripping leaves.
   */
  private static final String BODY = "0123456789<p>Hello&nbsp;there</p> and more text after the tags, long enough.\r\n";
  private static HttpServer server;
  /**
   * Holds back the second half of /stall until the cancel test, or stop(), counts it down.
   */
  private static final CountDownLatch release = new CountDownLatch( 1 );
  private static PageReader reader;

  @BeforeClass
  public static void start( ) throws Exception
  {
    Phone.device( );
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/range", exchange -> {
      String range = exchange.getRequestHeaders( ).getFirst( "Range" );
      // Parses a header of the form "bytes=N-". For "bytes=10-", substring(6, length-1) gives
      // "10", so the reply starts at BODY offset 10.
      int from = range == null ? 0 : Integer.parseInt( range.substring( 6, range.length( ) - 1 ) );
      exchange.getResponseHeaders( ).add( "Content-Range", "bytes " + from + "-" + ( BODY.length( ) - 1 ) + "/" + BODY.length( ) );
      exchange.sendResponseHeaders( 206, BODY.length( ) - from );
      exchange.getResponseBody( ).write( BODY.substring( from ).getBytes( ) );
      exchange.close( );
    } );
    // Ignores any Range header and always sends the whole body with status 200.
    server.createContext( "/plain", exchange -> {
      exchange.sendResponseHeaders( 200, BODY.length( ) );
      exchange.getResponseBody( ).write( BODY.getBytes( ) );
      exchange.close( );
    } );
    server.createContext( "/stall", exchange -> {
      // Announces 6000 bytes but sends only 3000 before blocking, so the download stays in
      // progress until it is cancelled.
      exchange.sendResponseHeaders( 200, 6000 );
      OutputStream out = exchange.getResponseBody( );
      out.write( new byte[ 3000 ] );
      out.flush( );
      try
      {
        release.await( );
        out.write( new byte[ 3000 ] );
      }
      catch( Exception e )
      {
      }
      exchange.close( );
    } );
    server.start( );
    ReaderCanvas.screenWidth = 60;
    ReaderCanvas.screenHeight = 49;
    Files.write( new File( Phone.root, "a/doc.txt" ).toPath( ), "x".getBytes( ) );
    // currentDocument has to be set before the reader is made and before each search, since the
    // search reads that stream.
    ReaderCanvas.currentDocument = new FileStream( "a:\\doc.txt" );
    reader = new PageReader( null, new PageLayoutTest.Lines( ), 60, 49 );
  }

  @AfterClass
  public static void stop( )
  {
    release.countDown( );
    server.stop( 0 );
  }

  private static void idle( ) throws Exception
  {
    // Gives up after 1000 polls of 10 ms, about 10 seconds, so a stuck reader fails an assert
    // rather than hanging the run.
    for( int i = 0; i < 1000 && reader.state != 0; i++ )
      Thread.sleep( 10 );
  }

  @Test
  public void searchFindsAMatchAcrossBlocksCaseInsensitively( ) throws Exception
  {
    StringBuilder text = new StringBuilder( );
    // 1021 x's put "needle" at offsets 1021 to 1026, across the boundary of the first 1024-byte
    // block.
    for( int i = 0; i < 1021; i++ )
      text.append( 'x' );
    text.append( "needle in the text, then a second NEEDLE." );
    Files.write( new File( Phone.root, "a/doc.txt" ).toPath( ), text.toString( ).getBytes( ) );
    ReaderCanvas.currentDocument = new FileStream( "a:\\doc.txt" );
    reader.startSearch( "Needle", 0 );
    idle( );
    assertEquals( 1021, reader.searchOffset );
    // Starting at 1022 skips the first match; the next one found is the upper-case "NEEDLE", which
    // shows that matching ignores case.
    reader.startSearch( "Needle", 1022 );
    idle( );
    assertEquals( text.indexOf( "NEEDLE" ), reader.searchOffset );
    reader.startSearch( "haystack", 0 );
    idle( );
    assertEquals( -1, reader.searchOffset );
  }

  private String download( String url ) throws Exception
  {
    // The old file is deleted so that text from an earlier download cannot stay at its end.
    new File( Phone.root, "a/out.txt" ).delete( );
    reader.startDownload( "127.0.0.1:" + server.getAddress( ).getPort( ) + url, new FileStream( "a:\\out.txt" ) );
    idle( );
    return new String( Files.readAllBytes( new File( Phone.root, "a/out.txt" ).toPath( ) ) );
  }

  @Test
  public void stripsTagsAndEntitiesFromTheStartOffset( ) throws Exception
  {
    String whole = download( "/plain" );
    // Each tag becomes a space and "&nbsp;" is dropped. So "<p>Hello&nbsp;there</p> and" turns
    // into " Hellothere  and", with two spaces where "</p>" met the original space.
    assertTrue( whole, whole.endsWith( "------------------------\r\n\r\n\r\n0123456789 Hellothere  and more text after the tags, long enough.\r\n" ) );
    // The "!10" suffix asks for start offset 10; the server reads it from the Range header and
    // answers 206.
    String ranged = download( "/range!10" );
    assertTrue( ranged, ranged.contains( "Start offset: 10\r\n" ) );
    assertTrue( ranged, ranged.endsWith( "\r\n\r\n Hellothere  and more text after the tags, long enough.\r\n" ) );
    // /plain sends all the bytes anyway, yet the result still begins after offset 10.
    String skipped = download( "/plain!10" );
    assertTrue( skipped, skipped.endsWith( "\r\n\r\n Hellothere  and more text after the tags, long enough.\r\n" ) );
  }

  @Test
  public void aCancelledOrFailedDownloadEndsWithItsStatus( ) throws Exception
  {
    new File( Phone.root, "a/out.txt" ).delete( );
    String url = "http://127.0.0.1:" + server.getAddress( ).getPort( ) + "/stall";
    reader.startDownload( url, new FileStream( "a:\\out.txt" ) );
    // Waits until some bytes have arrived, so the cancel lands in the middle of the transfer.
    for( int i = 0; i < 500 && reader.progress == 0; i++ )
      Thread.sleep( 10 );
    reader.cancel( );
    // Lets the stalled handler finish, so the server thread does not stay blocked.
    release.countDown( );
    idle( );
    String cancelled = new String( Files.readAllBytes( new File( Phone.root, "a/out.txt" ).toPath( ) ) );
    assertTrue( cancelled, cancelled.contains( "Download incomplete" ) );
    assertTrue( cancelled, cancelled.contains( "Cancelled" ) );
    // The file must end with the resume link: the URL, "!" and a byte count, then three CRLF
    // pairs.
    assertTrue( cancelled, cancelled.matches( "(?s).*" + url + "!\\d+\r\n\r\n\r\n$" ) );
    // No handler exists for /none; the server answers it with 404, and the reader records
    // "Connection error".
    String refused = download( "/none" );
    assertTrue( refused, refused.contains( "Connection error" ) );
  }
}
