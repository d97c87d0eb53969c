/*
 * Application entry point whose static fields hold the instances that the rest of the program
 * reaches globally. startApp builds the FileBrowser config and loads fonts only when
 * FileBrowser.hasStorageProperty is set. It then shows a new ReaderCanvas. exit runs destroyApp
 * before notifyDestroyed, so the screen gets onPause before the application ends.
 */
import com.siemens.mp.game.Light;

import fonts.FontBase;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
{

  public static MIDlet1 midlet;
  public static FontBase fontSet;
  public static ReaderCanvas screen;

  public static TextDecoder textDecoder;
  public static FileBrowser config;

  public static boolean fontLoaded;

  public MIDlet1( )
  {
    MIDlet1.midlet = this;
  }

  public void startApp( )
  {
    System.gc( );

    Light.setLightOn( );

    MIDlet1.config = new FileBrowser( );

    System.gc( );

    if( FileBrowser.hasStorageProperty )
    {
      // fontLoaded stays false when storage is not available, because create is never called.
      MIDlet1.fontLoaded = fonts.FontBase.create( true );

      System.gc( );
    }


    MIDlet1.screen = new ReaderCanvas( );

    Display.getDisplay( this ).setCurrent( MIDlet1.screen );
  }

  public void pauseApp( )
  {
  }

  public void destroyApp( boolean unconditional )
  {
    MIDlet1.screen.onPause( );

    Display.getDisplay( this ).setCurrent( null );
    MIDlet1.screen = null;
  }

  public static void exit( )
  {
    MIDlet1.midlet.destroyApp( true );
    MIDlet1.midlet.notifyDestroyed( );
    // The static reference is cleared after notification, so exit cannot be called twice.
    MIDlet1.midlet = null;
  }

}
