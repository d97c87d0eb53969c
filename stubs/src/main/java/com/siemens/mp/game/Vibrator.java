package com.siemens.mp.game;

/** Stand-in for the phone's vibration motor: it only says on standard output what was asked. */
public class Vibrator
{
  public static void triggerVibrator( int duration )
  {
    System.out.println( "Vibrator: " + duration + " ms" );
  }
}
