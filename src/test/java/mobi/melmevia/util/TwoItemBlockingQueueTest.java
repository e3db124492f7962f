package mobi.melmevia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// No job uses this queue yet (nothing in src/main calls it): its waits, removals and iterator.
public class TwoItemBlockingQueueTest {

    private static void awaitWaiting(Thread thread) throws InterruptedException {
        while (thread.getState() == Thread.State.NEW || thread.getState() == Thread.State.RUNNABLE) {
            Thread.sleep(1);
        }
    }

    @Test(timeout = 5000)
    public void interruptedWaitThrowsAndLeavesTheQueueEmpty() throws Exception {
        final TwoItemBlockingQueue<String> queue = new TwoItemBlockingQueue<String>();
        for (Callable<String> call : Arrays.<Callable<String>>asList(queue::take, () -> queue.poll(1, TimeUnit.MINUTES))) {
            FutureTask<String> task = new FutureTask<String>(call);
            Thread thread = new Thread(task);
            thread.start();
            awaitWaiting(thread);
            // The waiter is woken by an offer and interrupted, and the item is polled before it has
            // the lock again.
            queue.lock.lock();
            try {
                queue.offer("a");
                thread.interrupt();
                queue.poll();
            } finally {
                queue.lock.unlock();
            }
            ExecutionException thrown = assertThrows(ExecutionException.class, task::get);
            assertTrue(thrown.getCause() instanceof InterruptedException);
            assertEquals(0, queue.size());
        }
    }

    @Test
    public void iteratorGivesItsSnapshot() {
        TwoItemBlockingQueue<String> queue = new TwoItemBlockingQueue<String>();
        queue.offer("a");
        queue.offer("b");
        Iterator<String> items = queue.iterator();
        queue.poll();
        assertEquals("a", items.next());
        assertEquals("b", items.next());
    }

    @Test(timeout = 5000)
    public void removeByValueLetsAWaitingPutIn() throws Exception {
        final TwoItemBlockingQueue<String> queue = new TwoItemBlockingQueue<String>();
        queue.offer("a");
        queue.offer("b");
        Thread producer = new Thread(new FutureTask<Void>(() -> {
            queue.put("c");
            return null;
        }));
        producer.start();
        awaitWaiting(producer);
        assertTrue(queue.remove("a"));
        producer.join(1000);
        assertArrayEquals(new Object[]{"b", "c"}, queue.toArray());
    }
}
