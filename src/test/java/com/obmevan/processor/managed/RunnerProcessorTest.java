/*
 * Tests the RunnerProcessor lifecycle with a Recorder that logs each callback together with the
 * state current at that moment, and timestamps each cycle. Callbacks run on another thread than
 * the test, hence the copy-on-write lists and the polling await with a five-second deadline. The
 * tests check callback order and states, that a pause stops cycles, that THROTTLED cycles come
 * closer together than INTERVAL ones, and that a supplied runner is used.
 */
package com.obmevan.processor.managed;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.processor.managed.RunnerProcessor.CYCLE_MODE;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.time.Time;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.obmevan.share.processor.Processor.STATE.TYPE.*;
import static org.junit.Assert.*;

public class RunnerProcessorTest {
   static class Recorder extends RunnerProcessor<Object, Object> {
      final List<String> _calls = new CopyOnWriteArrayList<>();
      final List<Long> _cycles = new CopyOnWriteArrayList<>();
      long _work;

      public void onCycle() {
         _cycles.add(System.nanoTime());
         Time.safeSleep(_work);
      }

      public void onStart() {
         _calls.add("start in " + getState().getType());
      }

      public void onHalt() {
         _calls.add("halt in " + getState().getType());
      }

      public void onResume() {
         _calls.add("resume in " + getState().getType());
      }

      public void onShutdown() {
         _calls.add("shutdown in " + getState().getType());
      }

      void send(String $name) {
         onEvent(new Event($name));
      }

      void awaitCycles(int $count) {
         await(() -> _cycles.size() >= $count);
      }

      void awaitState(STATE.TYPE $type) {
         await(() -> getState().getType() == $type);
      }
   }

   static void await(BooleanSupplier $condition) {
      long deadline = System.currentTimeMillis() + 5000;
      while (!$condition.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < deadline);
         Time.safeSleep(5);
      }
   }

   @Test
   public void eventsDriveTheCallbacksAndStates() {
      Recorder processor = new Recorder();
      processor.setRunIntervalMillis(10);
      processor.send("start");
      processor.awaitState(RUNNING);
      // A resume while running and an unknown event are expected to add nothing to the callback
      // log, as the final assertion shows.
      processor.send("resume");
      processor.send("no such event");
      processor.awaitCycles(processor._cycles.size() + 2);

      processor.send("pause");
      processor.awaitState(PAUSED);
      int paused = processor._cycles.size();
      Time.safeSleep(100);
      assertEquals(paused, processor._cycles.size());

      processor.send("resume");
      processor.awaitCycles(paused + 1);
      processor.send("stop");
      processor.awaitState(TERMINATED);
      // Each callback sees the state before the one it leads to: halt sees RUNNING, resume sees
      // PAUSED.
      assertEquals(List.of("start in STARTING", "halt in RUNNING", "resume in PAUSED", "shutdown in STOPPING"),
            processor._calls);
   }

   @Test
   public void throttledSleepsOnlyWhatIsLeftOfTheInterval() {
      assertTrue(gapMillis(CYCLE_MODE.THROTTLED) < gapMillis(CYCLE_MODE.INTERVAL));
   }

   static long gapMillis(CYCLE_MODE $mode) {
      Recorder processor = new Recorder();
      // With 60 ms of work in a 100 ms interval, sleeping only the remainder gives about 100 ms
      // between cycles, and sleeping the whole interval after the work gives about 160.
      processor._work = 60;
      processor.setFPS(10);
      assertEquals(100, processor.getRunInterval().toMillis());
      processor.setCycleMode($mode);
      processor.send("start");
      processor.awaitCycles(5);
      processor.send("stop");
      // Four gaps lie between the first and fifth cycle; dividing nanoseconds by 4,000,000 gives
      // their mean in milliseconds.
      return (processor._cycles.get(4) - processor._cycles.get(0)) / 4_000_000;
   }

   @Test
   public void anotherRunnerRunsTheProcessorsCallbacks() {
      Recorder processor = new Recorder();
      // A daemon thread, so a runner still running cannot keep the test JVM alive.
      processor.setRunner(new Runner.Atomic("other runner", true));
      processor.send("start");
      processor.awaitState(RUNNING);
      processor.awaitCycles(1);
      assertEquals(List.of("start in STARTING"), processor._calls);
      processor.send("stop");
   }
}
