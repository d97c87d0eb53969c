package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's "resource:" connection: "resource:res/x" reads the resource res/x of
 * the running MIDlet's JAR (with no MIDlet running, of this class's class path). The stream is
 * read whole, so available() gives the resource's size.
 */
public class Connection implements ClosedConnection, InputConnection
{
  private String name;

  public javax.microedition.io.Connection open( String url ) throws IOException
  {
    name = "/" + url.substring( url.indexOf( ':' ) + 1 );
    return this;
  }

  public InputStream openInputStream( ) throws IOException
  {
    Object midlet = MIDletBridge.getCurrentMIDlet( );
    InputStream in = ( midlet == null ? ( Object )this : midlet ).getClass( ).getResourceAsStream( name );
    if( in == null )
      throw new IOException( "no resource " + name );
    ByteArrayOutputStream out = new ByteArrayOutputStream( );
    byte[ ] buffer = new byte[ 4096 ];
    for( int count; ( count = in.read( buffer ) ) > 0; )
      out.write( buffer, 0, count );
    in.close( );
    return new ByteArrayInputStream( out.toByteArray( ) );
  }

  public java.io.DataInputStream openDataInputStream( ) throws IOException
  {
    return new java.io.DataInputStream( openInputStream( ) );
  }

  public void close( )
  {
  }
}
