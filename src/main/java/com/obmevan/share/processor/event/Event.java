/*
 * Carries the name that onEvent matches against Subscribe.
 */
package com.obmevan.share.processor.event;

public class Event {
   private final String _name;

   public Event(String $name) {
      _name = $name;
   }

   public String getName() {
      return _name;
   }
}
