package org.dalvaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// No job uses the multiplexer yet (nothing in src/main calls it): takes and inserts across its
// source queues, and removing queues.
public class RingedMultiplexerTest {

    /** Runs the call on its own thread and returns once that thread waits. */
    private static <T> FutureTask<T> waiting(Callable<T> call) throws InterruptedException {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread thread = new Thread(task);
        thread.start();
        while (thread.getState() == Thread.State.NEW || thread.getState() == Thread.State.RUNNABLE) {
            Thread.sleep(1);
        }
        return task;
    }

    @Test(timeout = 5000)
    public void takeWaitsForInsertsAndTakesEach() throws Exception {
        final RingedMultiplexer<String> multiplexer = new RingedMultiplexer<String>(2);
        BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        multiplexer.add(queue);
        FutureTask<String> take = waiting(multiplexer::take);
        multiplexer.offer(queue, "a");
        assertEquals("a", take.get());
        multiplexer.offer(queue, "b");
        multiplexer.offer(queue, "c");
        multiplexer.offer(queue, "d");
        assertEquals("b", multiplexer.take());
        assertEquals("c", multiplexer.poll(1, TimeUnit.SECONDS));
        assertEquals("d", multiplexer.poll(1, TimeUnit.SECONDS));
    }

    @Test(timeout = 5000)
    public void insertsIntoAFullQueueWaitForATake() throws Exception {
        final RingedMultiplexer<String> multiplexer = new RingedMultiplexer<String>(1);
        final BlockingQueue<String> queue = new ArrayBlockingQueue<String>(1);
        multiplexer.add(queue);
        multiplexer.put(queue, "a");
        FutureTask<Void> put = waiting(() -> {
            multiplexer.put(queue, "b");
            return null;
        });
        assertEquals("a", multiplexer.take());
        put.get();
        FutureTask<Boolean> offer = waiting(() -> multiplexer.offer(queue, "c", 2, TimeUnit.SECONDS));
        assertEquals("b", multiplexer.take());
        assertTrue(offer.get());
        assertEquals("c", multiplexer.take());
    }

    @Test
    public void removedQueuesTakeNoInserts() {
        final RingedMultiplexer<String> multiplexer = new RingedMultiplexer<String>(5);
        final List<BlockingQueue<String>> queues = new ArrayList<BlockingQueue<String>>();
        for (int i = 0; i < 5; i++) {
            queues.add(new LinkedBlockingQueue<String>());
        }
        multiplexer.addAll(queues);
        multiplexer.remove(queues.get(0));
        assertThrows(IllegalStateException.class, () -> multiplexer.offer(queues.get(0), "a"));
        multiplexer.removeAll(queues.subList(1, 2));
        assertThrows(IllegalStateException.class, () -> multiplexer.offer(queues.get(1), "b"));
        multiplexer.retainAll(queues.subList(2, 4));
        assertEquals(queues.subList(2, 4), Arrays.asList(multiplexer.toArray()));
        assertThrows(IllegalStateException.class, () -> multiplexer.offer(queues.get(4), "c"));
        multiplexer.clear();
        assertThrows(IllegalStateException.class, () -> multiplexer.offer(queues.get(2), "d"));
    }
}
