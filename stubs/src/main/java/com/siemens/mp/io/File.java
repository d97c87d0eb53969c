/*
 * Maps drive paths onto a host folder, matching each path part case-insensitively against existing
 * entries. Open files are kept in one static handle table shared by every instance.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the phone's file API (com.siemens.mp.io.File). It works on a host folder, the
 * system property siemens.root (default "phone"), so a run touches nothing outside it. Drive paths
 * such as "a:\books\x.txt" lie under that folder ("a/books/x.txt"); a relative name, "" and "."
 * resolve in the MIDlet's own folder, the drive path that the JAD's "storage" names. Names match
 * case-insensitively, as on the phone.
 */
public class File
{
  private static final Map handles = new HashMap( );
  private static int nextHandle = 1;

  private static java.io.File root( )
  {
    return new java.io.File( System.getProperty( "siemens.root", "phone" ) );
  }

  public static java.io.File hostFile( String path )
  {
    if( path.length( ) < 2 || path.charAt( 1 ) != ':' )
    {
      String storage = MIDletBridge.getAppProperty( "storage" );
      path = ( storage == null ? "a:\\" : storage ) + "\\" + path;
    }
    java.io.File file = new java.io.File( root( ), path.substring( 0, 1 ).toLowerCase( ) );
    String[ ] parts = path.substring( 2 ).split( "\\\\" );
    for( int i = 0; i < parts.length; i++ )
    {
      if( parts[ i ].length( ) == 0 || parts[ i ].equals( "." ) )
        continue;
      java.io.File next = new java.io.File( file, parts[ i ] );
      String[ ] names = file.list( );
      for( int j = 0; names != null && j < names.length; j++ )
        if( names[ j ].equalsIgnoreCase( parts[ i ] ) )
          next = new java.io.File( file, names[ j ] );
      file = next;
    }
    return file;
  }

  public static String[ ] list( String path ) throws IOException
  {
    String[ ] names = hostFile( path ).list( );
    if( names == null )
      throw new IOException( "not a folder: " + path );
    return names;
  }

  public static boolean isDirectory( String path ) throws IOException
  {
    return hostFile( path ).isDirectory( );
  }

  public static int exists( String path )
  {
    return hostFile( path ).exists( ) ? 0 : -1;
  }

  public static int delete( String path ) throws IOException
  {
    return hostFile( path ).delete( ) ? 0 : -1;
  }

  public static int spaceAvailable( ) throws IOException
  {
    java.io.File root = root( );
    root.mkdirs( );
    return ( int )Math.min( Integer.MAX_VALUE, root.getUsableSpace( ) );
  }

  public int open( String path ) throws IOException
  {
    java.io.File file = hostFile( path );
    if( file.isDirectory( ) )
      return -1;
    file.getParentFile( ).mkdirs( );
    synchronized( handles )
    {
      handles.put( new Integer( nextHandle ), new RandomAccessFile( file, "rw" ) );
      return nextHandle++;
    }
  }

  private static RandomAccessFile handle( int handle ) throws IOException
  {
    synchronized( handles )
    {
      RandomAccessFile file = ( RandomAccessFile )handles.get( new Integer( handle ) );
      if( file == null )
        throw new IOException( "bad handle " + handle );
      return file;
    }
  }

  public int length( int handle ) throws IOException
  {
    return ( int )handle( handle ).length( );
  }

  public int seek( int handle, int position ) throws IOException
  {
    handle( handle ).seek( position );
    return position;
  }

  public int read( int handle, byte[ ] buffer, int offset, int length ) throws IOException
  {
    return handle( handle ).read( buffer, offset, length );
  }

  public int write( int handle, byte[ ] buffer, int offset, int length ) throws IOException
  {
    handle( handle ).write( buffer, offset, length );
    return length;
  }

  public int close( int handle ) throws IOException
  {
    synchronized( handles )
    {
      RandomAccessFile file = ( RandomAccessFile )handles.remove( new Integer( handle ) );
      if( file == null )
        return -1;
      file.close( );
      return 0;
    }
  }
}
