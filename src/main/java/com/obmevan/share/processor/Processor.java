/*
 * Defines the processor contract and a default that dispatches events by reflection: onEvent looks
 * for public methods annotated with @Subscribe whose event name equals the event's name, and
 * invokes each one with the event. STATE keeps the lifecycle type in a volatile field, so a state
 * set on one thread is seen by others.
 */
package com.obmevan.share.processor;

import com.obmevan.share.processor.event.Event;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

public interface Processor<X, Y> {
   enum TYPE {
   }

   /**
    * Runtime retention lets getAnnotation in onEvent find the annotation.
    */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   @interface Subscribe {
      String event();
   }

   class STATE {
      public enum TYPE {
         STARTING,
         RUNNING,
         PAUSED,
         STOPPING,
         TERMINATED
      }

      private volatile TYPE _type;

      public TYPE getType() {
         return _type;
      }

      public void setType(TYPE $type) {
         _type = $type;
      }
   }

   void onEvent(Event $event);

   class Default<X, Y> implements Processor<X, Y> {
      private final String _pluginID;
      private final TYPE _type;
      private final File _workingDir;
      private final STATE _state = new STATE();

      public Default(String $pluginID, TYPE $type, File $workingDir) {
         _pluginID = $pluginID;
         _type = $type;
         _workingDir = $workingDir;
      }

      public STATE getState() {
         return _state;
      }

      public void onEvent(Event $event) {
         // getMethods includes inherited public methods, so subclass handlers are found; an event
         // with no matching handler does nothing.
         for (Method method : getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && subscribe.event().equals($event.getName())) {
               try {
                  method.invoke(this, $event);
               } catch (ReflectiveOperationException $e) {
                  // Wraps errors such as an exception thrown inside the handler, which reaches
                  // here as InvocationTargetException.
                  throw new IllegalStateException($e);
               }
            }
         }
      }
   }
}
