package com.siemens.mp.game;

/** Stand-in for the phone's display light: it only says on standard output what was asked. */
public class Light
{
  public static void setLightOn( )
  {
    System.out.println( "Light: on" );
  }

  public static void setLightOff( )
  {
    System.out.println( "Light: off" );
  }
}
