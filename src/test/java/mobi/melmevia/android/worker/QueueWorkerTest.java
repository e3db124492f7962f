package mobi.melmevia.android.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Choosing the baby role again stops and starts BabyBlockService's workers (ServoProcessor,
// MicDataProcessor, VideoDataProcessor); a restarted worker runs its tasks on one thread.
public class QueueWorkerTest {

    @Test(timeout = 5000)
    public void restartLeavesNoOldThreadTakingTasks() throws InterruptedException {
        QueueWorker worker = new QueueWorker(2) {
            @Override
            protected void onStarted() {
            }

            @Override
            protected void onStopped() {
            }

            @Override
            public String getThreadName() {
                return "queue-worker-test";
            }
        };
        final Thread[] old = new Thread[1];
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        worker.start();
        // A long task that clears the interrupt flag outlasts stop().
        worker.enqueue(() -> {
            old[0] = Thread.currentThread();
            started.countDown();
            while (true) {
                try {
                    release.await();
                    return;
                } catch (InterruptedException e) {
                    // goes on waiting
                }
            }
        });
        started.await();
        worker.stop();
        worker.start();
        release.countDown();
        old[0].join(1000);
        assertFalse(old[0].isAlive());
        CountDownLatch ran = new CountDownLatch(1);
        worker.enqueue(ran::countDown);
        assertTrue(ran.await(1, TimeUnit.SECONDS));
        worker.stop();
    }
}
