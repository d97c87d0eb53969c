/*
 * Drives the reminder menu by keys until row 7 reads "Vibrate 10", backs out, then waits for the
 * MIDlet to exit by itself. It checks the captured standard output for the vibrator call and the
 * bytes saved in options.dat.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 13: vibration every 10 minutes, and the exit after 15 idle minutes. Maven runs this test with
 * the clock 60 times as fast (src/test/faketime/bin/java).
 */
public class RemindersTest
{
  @Test
  public void vibratesThenExitsWhenIdle( ) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream( );
    PrintStream console = System.out;
    // Standard output is captured because the Vibrator stub reports each call only there.
    System.setOut( new PrintStream( out, true ) );
    Phone.start( );
    Phone.menu( 1 );
    Phone.keys( Phone.DOWN, 6 );
    Phone.key( Phone.SELECT );
    Phone.key( Phone.DOWN );
    Phone.keys( Phone.SELECT, 5 );
    assertEquals( "Vibrate 10", Phone.rows( )[ 7 ] );
    Phone.keys( Phone.BACK, 2 );
    // Sixty real seconds; with the clock running 60 times as fast this covers an hour of the app's
    // time.
    long end = System.nanoTime( ) + 60000000000L;
    while( MIDlet1.midlet != null && System.nanoTime( ) < end )
      Thread.sleep( 200 );
    // Restored before the asserts, so a failure cannot leave standard output redirected.
    System.setOut( console );
    assertNull( "exited when idle", MIDlet1.midlet );
    assertTrue( out.toString( ), out.toString( ).contains( "Vibrator: 3000 ms" ) );
    byte[ ] options = Phone.read( "options.dat" );
    assertEquals( 15, options[ 1 ] );
    assertEquals( 10, options[ 2 ] );
  }
}
