/*
 * Handler that drives a CountdownTimer on its looper. Each message computes the time left to the
 * timer's deadline, then either finishes, waits out a last partial period, or ticks and schedules
 * the next message. All of this runs while holding the timer's lock, so it does not interleave
 * with other code synchronized on the same timer.
 */
package app.launcher;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class TimerHandler extends Handler {
    public final CountdownTimer timer;

    /**
     * The no-argument Handler constructor ties this handler to the looper of the thread that
     * creates it.
     */
    public TimerHandler(CountdownTimer countdownTimer) {
        this.timer = countdownTimer;
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (timer) {
            long remainingMillis = CountdownTimer.getDeadline(timer) - SystemClock.elapsedRealtime();
            if (remainingMillis <= 0) {
                timer.onFinish();

            } else {
            	
                // With less than one period left, no tick fires; the next message arrives at the
                // deadline and calls onFinish.
                if (remainingMillis < CountdownTimer.getPeriod(timer)) {
                    sendMessageDelayed(obtainMessage(1), remainingMillis);

                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    timer.onTick(remainingMillis);
                    // The time onTick took is subtracted, so a 1000 ms period and a 300 ms tick
                    // give a 700 ms delay. If onTick overran, say by 2500 ms, whole periods are
                    // added (-1500, -500, 500) until the delay is no longer negative, which skips
                    // the missed ticks.
                    long delay = lastTickStart + CountdownTimer.getPeriod(timer) - SystemClock.elapsedRealtime();
                    while (delay < 0) delay += CountdownTimer.getPeriod(timer);

                    // A stopped timer gets no further message, which ends the cycle.
                    if (!CountdownTimer.isTimerStopped(timer)) {
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    }
}
