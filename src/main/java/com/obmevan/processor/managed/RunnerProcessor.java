/*
 * Runs a processor's work through a Runner and keeps the processor state in step with it. Start,
 * stop, pause and resume events set a state and pass requests to the runner. A private wrapper is
 * registered with the runner. It calls the overridable hooks and then sets RUNNING, PAUSED or
 * TERMINATED. Cycles reach onCycle only while the state is RUNNING, and are paced by the cycle
 * mode and run interval.
 */
package com.obmevan.processor.managed;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class RunnerProcessor<X, Y> extends Processor.Default<X, Y> implements Runner.Listener {
   public enum CYCLE_MODE {
      THROTTLED,
      INTERVAL
   }

   /**
    * The runner is created with the field and gets its listener in the constructor; its name comes
    * from the runtime class.
    */
   private Runner _runner = new Runner.Atomic(getClass().getName() + " runner", true);
   /**
    * Null means cycles run back to back with no sleep.
    */
   private Time.VO.Duration _runInterval;
   private CYCLE_MODE _cycleMode = CYCLE_MODE.INTERVAL;

   public RunnerProcessor() {
      this(null, null, null);
   }

   public RunnerProcessor(String $pluginID, Processor.TYPE $type) {
      this($pluginID, $type, null);
   }

   public RunnerProcessor(String $pluginID, Processor.TYPE $type, File $workingDir) {
      super($pluginID, $type, $workingDir);
      // The wrapper is registered instead of this, so state changes and the RUNNING check surround
      // every hook call.
      _runner.register(new ListenerWrapper(this));
   }

   protected void setRunner(Runner $runner) {
      _runner = $runner;
      // The replacement runner gets its own wrapper so its callbacks reach this processor's hooks.
      _runner.register(new ListenerWrapper(this));
   }

   protected Runner getRunner() {
      return _runner;
   }

   protected void setRunInterval(Time.VO.Duration $runInterval) {
      _runInterval = $runInterval;
   }

   protected void setRunIntervalMillis(long $runIntervalMillis) {
      _runInterval = Time.VO.Duration.of($runIntervalMillis, TimeUnit.MILLISECONDS);
   }

   protected Time.VO.Duration getRunInterval() {
      return _runInterval;
   }

   protected void setFPS(double $fpsTarget) {
      // The frame-rate target becomes a millisecond interval through FPS.
      setRunIntervalMillis(FPS.toMillisFromTarget($fpsTarget));
   }

   protected void setCycleMode(CYCLE_MODE $cycleMode) {
      _cycleMode = $cycleMode;
   }

   protected CYCLE_MODE getCycleMode() {
      return _cycleMode;
   }


   @Processor.Subscribe(event = "start")
   public void onStartEvent(Event $event) {
      // STARTING holds until the wrapper's onStart sets RUNNING.
      getState().setType(Processor.STATE.TYPE.STARTING);
      _runner.requestStartup();
   }

   @Processor.Subscribe(event = "stop")
   public void onStopEvent(Event $event) {
      getState().setType(Processor.STATE.TYPE.STOPPING);
      _runner.requestShutdown();
   }

   @Processor.Subscribe(event = "pause")
   public void onPauseEvent(Event $event) {
      // No state is set here; PAUSED is set in the wrapper's onHalt.
      _runner.requestHalt();
   }

   @Processor.Subscribe(event = "resume")
   public void onResumeEvent(Event $event) {
      _runner.requestResume();
   }

   public void onCycle() {
   }

   public void onStart() {
   }

   public void onHalt() {
   }

   public void onResume() {
   }

   public void onShutdown() {
   }


   private class ListenerWrapper implements Runner.Listener {
      private final Runner.Listener _delegate;

      ListenerWrapper(Runner.Listener $delegate) {
         _delegate = $delegate;
      }

      public void onCycle() {
         // Cycles arriving while STARTING, PAUSED or STOPPING are dropped.
         if (getState().getType() != Processor.STATE.TYPE.RUNNING) {
            return;
         }

         switch (_cycleMode) {
            case THROTTLED:
               onCycleThrottled();
               break;
            case INTERVAL:
               onCycleInterval();
               break;
         }
      }

      public void onStart() {
         _delegate.onStart();
         getState().setType(Processor.STATE.TYPE.RUNNING);
      }

      public void onHalt() {
         _delegate.onHalt();
         getState().setType(Processor.STATE.TYPE.PAUSED);
      }

      public void onResume() {
         // A resume without a prior halt does nothing.
         if (getState().getType() == Processor.STATE.TYPE.PAUSED) {
            _delegate.onResume();
            getState().setType(Processor.STATE.TYPE.RUNNING);
         }
      }

      public void onShutdown() {
         _delegate.onShutdown();
         getState().setType(Processor.STATE.TYPE.TERMINATED);
      }

      /**
       * The period is the cycle's own time plus the full interval.
       */
      private void onCycleInterval() {
         _delegate.onCycle();

         if (_runInterval != null) {
            Time.safeSleep(_runInterval);
         }
      }

      private void onCycleThrottled() {
         long before = System.currentTimeMillis();

         _delegate.onCycle();

         if (_runInterval != null) {
            // sleep only for what remains of the interval after the cycle's own work
            long sleepInMs = _runInterval.toMillis() - (System.currentTimeMillis() - before);
            if (sleepInMs > 0) {
               Time.safeSleep(sleepInMs);
            }
         }
      }
   }
}
