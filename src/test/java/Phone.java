import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the built suite in MicroEmulator, headless, with the device profile and the stand-ins, in
 * a fresh phone folder, and works it the way a user does: Siemens key codes and forms. The
 * emulator runs one MIDlet a JVM, and Maven forks one JVM a test class.
 */
public class Phone
{
  public static final int SELECT = -4, BACK = -1, DOWN = -60, UP = -59, LEFT = -61, PRESS = -26;

  public static File root;
  public static File storage;

  /** A fresh phone folder; files put in storage before start() are there when the program starts. */
  public static void folder( ) throws Exception
  {
    root = Files.createTempDirectory( "phone" ).toFile( );
    storage = new File( root, "a/reader/storage" );
    storage.mkdirs( );
    System.setProperty( "siemens.root", root.getPath( ) );
  }

  public static void put( String name, String text ) throws Exception
  {
    if( root == null )
      folder( );
    Files.write( new File( storage, name ).toPath( ), text.getBytes( "ISO-8859-1" ) );
  }

  /**
   * For the tests of single parts: the emulator's device alone, no MIDlet started, with the UI
   * strings and the code-page tables loaded as the program loads them.
   */
  public static void device( ) throws Exception
  {
    folder( );
    Headless headless = new Headless( );
    Field emulator = Headless.class.getDeclaredField( "emulator" );
    emulator.setAccessible( true );
    ( ( org.microemu.app.Common )emulator.get( headless ) ).initParams( new java.util.ArrayList( java.util.Arrays.asList(
        "--device", "org/microemu/device/default/siemens.xml" ) ), null, org.microemu.device.j2se.J2SEDevice.class );
    FileBrowser.loadStrings( );
    MIDlet1.textDecoder = new TextDecoder( );
  }

  /** Starts the suite and waits until its first page is on the screen. */
  public static void start( ) throws Exception
  {
    if( root == null )
      folder( );
    Headless.main( new String[ ] { "--device", "org/microemu/device/default/siemens.xml", "--appclassloader", "system",
                                   "--propertiesjad", "target/reader.jad", "MIDlet1" } );
    settle( );
  }

  private static DisplayAccess display( )
  {
    return MIDletBridge.getMIDletAccess( ).getDisplayAccess( );
  }

  /**
   * Presses a key while the reader's worker waits at the top of its loop, where it takes stateLock:
   * a key that came while it is between reading and clearing pendingAction would be lost.
   */
  public static void key( int code ) throws Exception
  {
    Thread worker = null;
    for( Thread thread : Thread.getAllStackTraces( ).keySet( ) )
      for( StackTraceElement element : thread.getStackTrace( ) )
        if( element.getClassName( ).equals( "ReaderCanvas" ) && element.getMethodName( ).equals( "run" ) )
          worker = thread;
    synchronized( state( "stateLock" ) )
    {
      for( int i = 0; i < 500 && worker != null && worker.getState( ) != Thread.State.BLOCKED; i++ )
        Thread.sleep( 2 );
      display( ).keyPressed( code );
      display( ).keyReleased( code );
      delivered( );
    }
    settle( );
  }

  /** Waits until the emulator's event queue has handed on what was put in it before. */
  private static void delivered( ) throws Exception
  {
    final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch( 1 );
    javax.microedition.lcdui.Display.getDisplay( MIDlet1.midlet ).callSerially( new Runnable( )
    {
      public void run( )
      {
        done.countDown( );
      }
    } );
    done.await( 5, java.util.concurrent.TimeUnit.SECONDS );
  }

  public static void keys( int code, int times ) throws Exception
  {
    for( int i = 0; i < times; i++ )
      key( code );
  }

  /** Answers the form on the screen: its first TextField, then its OK command. */
  public static void answer( String text ) throws Exception
  {
    Displayable form = display( ).getCurrent( );
    ( ( TextField )( ( Form )form ).get( 0 ) ).setString( text );
    command( form, Command.OK );
  }

  public static void command( Displayable form, int type ) throws Exception
  {
    Method commands = Displayable.class.getDeclaredMethod( "getCommands" );
    commands.setAccessible( true );
    Vector list = ( Vector )commands.invoke( form );
    for( int i = 0; i < list.size( ); i++ )
      if( ( ( Command )list.elementAt( i ) ).getCommandType( ) == type )
      {
        display( ).commandAction( ( Command )list.elementAt( i ), form );
        break;
      }
    settle( );
  }

  public static Displayable current( )
  {
    return display( ).getCurrent( );
  }

  /** Goes from reading to row n of the main menu and selects it. */
  public static void menu( int row ) throws Exception
  {
    key( SELECT );
    keys( DOWN, row );
    key( SELECT );
  }

  /** Moves the menu cursor up to row n, wherever the menu put it. */
  public static void row( int n ) throws Exception
  {
    for( int i = 0; i < 30 && ( ( Integer )state( "selectedRow" ) ).intValue( ) + ( ( Integer )state( "scrollTop" ) ).intValue( ) > n; i++ )
      key( UP );
  }

  public static String[ ] rows( ) throws Exception
  {
    return ( String[ ] )state( "menuItems" );
  }

  /** Reads a field of the reader screen; only to know when it has finished a step, or what it shows. */
  public static Object state( String name ) throws Exception
  {
    Field field = ReaderCanvas.class.getDeclaredField( name );
    field.setAccessible( true );
    return field.get( MIDlet1.screen );
  }

  private static boolean busy( ) throws Exception
  {
    if( MIDlet1.screen == null )
      return false;
    int mode = ( ( Integer )state( "mode" ) ).intValue( );
    PageReader navigator = ( PageReader )state( "navigator" );
    return ( ( Byte )state( "pendingAction" ) ).byteValue( ) != 0 || ( mode != 0 && mode != 3 && mode != 12 )
        || navigator == null || navigator.state != 0;
  }

  /** Waits until the reader has handled the last key and is reading or in a menu again. */
  public static void settle( ) throws Exception
  {
    long end = System.nanoTime( ) + 30000000000L;
    int quiet = 0;
    while( quiet < 4 && System.nanoTime( ) < end && MIDlet1.screen != null )
    {
      Thread.sleep( 60 );
      quiet = busy( ) ? 0 : quiet + 1;
    }
  }

  public static BufferedImage screen( )
  {
    J2SEMutableImage image = ( J2SEMutableImage )DeviceFactory.getDevice( ).getDeviceDisplay( ).getDisplayImage( );
    BufferedImage copy = new BufferedImage( 132, 176, BufferedImage.TYPE_INT_RGB );
    copy.getGraphics( ).drawImage( image.getImage( ), 0, 0, null );
    return copy;
  }

  /** The pixels of rows from..to, to compare two screens. */
  public static int[ ] rows( BufferedImage image, int from, int to )
  {
    return image.getRGB( 0, from, 132, to - from, null, 0, 132 );
  }

  public static byte[ ] read( String name ) throws Exception
  {
    return Files.readAllBytes( new File( storage, name ).toPath( ) );
  }

  /** A little-endian int of a file in the program's folder, as Stream.readInt reads it. */
  public static int intAt( String name, int offset ) throws Exception
  {
    byte[ ] b = read( name );
    return ( b[ offset ] & 0xFF ) | ( b[ offset + 1 ] & 0xFF ) << 8 | ( b[ offset + 2 ] & 0xFF ) << 16 | ( b[ offset + 3 ] & 0xFF ) << 24;
  }

  /** The position of the page on screen as the document's .idx file keeps it. */
  public static int position( String idx ) throws Exception
  {
    return intAt( idx, 1 );
  }
}
