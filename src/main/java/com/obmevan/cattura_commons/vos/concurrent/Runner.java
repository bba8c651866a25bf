/*
 * Defines a lifecycle runner that reports to one listener, plus a single-thread implementation
 * driven by atomic flags. requestStartup starts the thread, which calls onStart and then loops
 * calling onCycle until shutdown is requested. A halt request makes it call onHalt and park until
 * resume or shutdown, and a pending resume yields one onResume call. register has to come before
 * requestStartup, because the thread calls the listener at once.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public interface Runner {
   void register(Listener $listener);

   void requestStartup();

   void requestShutdown();

   void requestHalt();

   void requestResume();

   interface Listener {
      void onCycle();

      void onStart();

      void onHalt();

      void onResume();

      void onShutdown();
   }

   class Atomic implements Runner {
      private final AtomicBoolean _shutdown = new AtomicBoolean();
      private final AtomicBoolean _halt = new AtomicBoolean();
      private final AtomicBoolean _resume = new AtomicBoolean();
      private final Thread _thread;
      private Listener _listener;

      public Atomic(String $name, boolean $daemon) {
         _thread = new Thread(this::run, $name);
         _thread.setDaemon($daemon);
      }

      public void register(Listener $listener) {
         _listener = $listener;
      }

      public void requestStartup() {
         _thread.start();
      }

      public void requestShutdown() {
         _shutdown.set(true);
         // Unpark wakes a thread parked in the halt wait, and if the thread is not parked yet its
         // next park returns at once, so the wake is not lost.
         LockSupport.unpark(_thread);
      }

      public void requestHalt() {
         // a halt drops a resume that the thread has not taken yet
         _resume.set(false);
         _halt.set(true);
      }

      public void requestResume() {
         _resume.set(true);
         LockSupport.unpark(_thread);
      }

      private void run() {
         _listener.onStart();
         while (!_shutdown.get()) {
            if (_halt.getAndSet(false)) {
               _listener.onHalt();
               // Loops because park may return without an unpark; only the flags decide when the
               // wait ends.
               while (!_resume.get() && !_shutdown.get()) {
                  LockSupport.park(this);
               }
            } else if (_resume.getAndSet(false)) {
               _listener.onResume();
            } else {
               _listener.onCycle();
            }
         }
         _listener.onShutdown();
      }
   }
}
