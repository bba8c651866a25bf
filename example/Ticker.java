/*
 * Shows a processor driven by named events: main sends start, pause, resume and stop about 700 ms
 * apart, printing the state after each while onCycle prints ticks.
 */
import com.obmevan.processor.managed.RunnerProcessor;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.time.Time;

public class Ticker extends RunnerProcessor<Object, Object> {
   private int _ticks;

   Ticker() {
      setFPS(5);
      setCycleMode(CYCLE_MODE.THROTTLED);
   }

   public void onCycle() {
      // Pre-increment, so the first line printed is tick 1.
      System.out.println("tick " + ++_ticks);
   }

   public static void main(String[] $args) {
      Ticker ticker = new Ticker();
      for (String name : new String[] {"start", "pause", "resume", "stop"}) {
         ticker.onEvent(new Event(name));
         Time.safeSleep(700);
         System.out.println(name + ": " + ticker.getState().getType());
      }
   }
}
