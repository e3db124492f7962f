package mobi.melmevia.util;

import java.util.TimerTask;

/**
 * @see TimerTask
 */
public abstract class FlaggedTimerTask extends TimerTask {
  private boolean active = true;

  /**
   * @return <code>true</code> when the task is still active
   */
  public final boolean isActive() {
    return active;
  }

  @Override public boolean cancel() {
    try {
      return super.cancel();
    } finally {
      active = false;
    }
  }

  @Override
  public final void run() {
    // The flag clears even when execute throws, so isActive is false after any run or cancel.
    try {
      execute();
    } finally {
      active = false;
    }
  }

  /**
   * The actual task
   */
  public abstract void execute();
}
