package com.siemens.mp.game;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the phone's one-bit image access (com.siemens.mp.game.ExtendedImage) on the MIDP
 * image it wraps: one bit a pixel, a set bit black, rows of width / 8 bytes, the first pixel in
 * the high bit. blitToScreen puts the image on the emulator's screen at once.
 */
public class ExtendedImage
{
  private Image image;

  public ExtendedImage( Image image )
  {
    this.image = image;
  }

  /** The pixels behind the MIDP image; an image made from PNG bytes is turned into one first. */
  private BufferedImage pixels( )
  {
    if( image instanceof J2SEMutableImage )
      return ( BufferedImage )( ( J2SEMutableImage )image ).getImage( );
    java.awt.Image awt = ( ( J2SEImmutableImage )image ).getImage( );
    if( awt instanceof BufferedImage )
      return ( BufferedImage )awt;
    BufferedImage copy = new BufferedImage( image.getWidth( ), image.getHeight( ), BufferedImage.TYPE_INT_RGB );
    copy.getGraphics( ).drawImage( awt, 0, 0, null );
    try
    {
      Field field = J2SEImmutableImage.class.getDeclaredField( "img" );
      field.setAccessible( true );
      field.set( image, copy );
    }
    catch( Exception e )
    {
      throw new IllegalStateException( e.toString( ) );
    }
    return copy;
  }

  private static boolean black( int rgb )
  {
    return ( ( rgb >> 16 & 0xFF ) + ( rgb >> 8 & 0xFF ) + ( rgb & 0xFF ) ) < 384;
  }

  public int getPixel( int x, int y )
  {
    return black( pixels( ).getRGB( x, y ) ) ? 1 : 0;
  }

  public void getPixelBytes( byte[ ] pixels, int x, int y, int width, int height )
  {
    BufferedImage img = pixels( );
    for( int row = 0; row < height; row++ )
      for( int column = 0; column < width; column++ )
      {
        int index = row * ( width / 8 ) + column / 8;
        if( column % 8 == 0 )
          pixels[ index ] = 0;
        if( x + column < img.getWidth( ) && y + row < img.getHeight( ) && black( img.getRGB( x + column, y + row ) ) )
          pixels[ index ] |= 0x80 >> ( column % 8 );
      }
  }

  public void setPixels( byte[ ] pixels, int x, int y, int width, int height )
  {
    BufferedImage img = pixels( );
    for( int row = 0; row < height; row++ )
      for( int column = 0; column < width; column++ )
        if( x + column < img.getWidth( ) && y + row < img.getHeight( ) )
        {
          boolean set = ( pixels[ row * ( width / 8 ) + column / 8 ] & ( 0x80 >> ( column % 8 ) ) ) != 0;
          img.setRGB( x + column, y + row, set ? 0xFF000000 : 0xFFFFFFFF );
        }
  }

  public void clear( byte color )
  {
    BufferedImage img = pixels( );
    Graphics2D g = img.createGraphics( );
    g.setColor( color == 0 ? java.awt.Color.WHITE : java.awt.Color.BLACK );
    g.fillRect( 0, 0, img.getWidth( ), img.getHeight( ) );
    g.dispose( );
  }

  /** Draws the image on the emulator's display image and shows it; the Canvas is not asked. */
  public void blitToScreen( int x, int y )
  {
    J2SEDeviceDisplay display = ( J2SEDeviceDisplay )DeviceFactory.getDevice( ).getDeviceDisplay( );
    J2SEMutableImage screen = ( J2SEMutableImage )display.getDisplayImage( );
    if( screen == null )
      return;
    synchronized( screen )
    {
      Graphics2D g = ( Graphics2D )screen.getImage( ).getGraphics( );
      g.setClip( display.getDisplayPaintable( ).x, display.getDisplayPaintable( ).y, display.getWidth( ), display.getHeight( ) );
      g.drawImage( pixels( ), display.getDisplayPaintable( ).x + x, display.getDisplayPaintable( ).y + y, null );
      g.dispose( );
    }
    DisplayComponent component = DeviceImpl.getEmulatorContext( ).getDisplayComponent( );
    if( component instanceof java.awt.Component )
      ( ( java.awt.Component )component ).repaint( );
  }
}
