/*
 * Turns frames per second into rounded milliseconds: 10 gives 100.
 */
package com.obmevan.share.utils.time;

public class FPS {
   public static long toMillisFromTarget(double $fpsTarget) {
      return Math.round(1000 / $fpsTarget);
   }
}
