package cloud.lornevia.quranalzainahmed;

import android.os.Handler;

/**
 * Runs an action again and again, every interval ms, on the thread that created it, e.g. to
 * blink the paused play time. Callers start it by posting task on handler and setting running,
 * and stop it by removing task from handler and clearing running.
 */
public class BlinkTask {
    public final Handler handler = new Handler();
    public long interval = 500;
    public boolean running;
    private final Runnable action;

    /**
     * Runs the action, then posts itself again while running is set.
     */
    public final Runnable task = new Runnable() {
        @Override
        public void run() {
            BlinkTask.this.action.run();
            if (BlinkTask.this.running) {
                BlinkTask.this.handler.postDelayed(this, BlinkTask.this.interval);
            }
        }
    };

    public BlinkTask(Runnable action) {
        this.action = action;
    }
}
