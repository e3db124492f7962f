/*
 * Declares a set of blocking queues that also serves as one reading point: producers insert
 * through it while naming the queue they write to, and take or poll reads from any registered
 * queue.
 */
package org.dalvaren.util;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public interface Multiplexer<E> extends Collection<BlockingQueue<E>> {

	boolean offer(BlockingQueue<E> sourceQueue, E e);

	boolean add(BlockingQueue<E> sourceQueue, E e);

	E take() throws InterruptedException;

	E poll(long timeout, TimeUnit unit) throws InterruptedException;

	void put(BlockingQueue<E> sourceQueue, E e) throws InterruptedException;

	boolean offer(BlockingQueue<E> sourceQueue, E e, long timeout,
			TimeUnit unit) throws InterruptedException;

}
