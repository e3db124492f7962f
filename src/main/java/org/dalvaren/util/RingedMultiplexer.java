/*
 * Merges several registered blocking queues into one consumer and picks the next queue to read in
 * ring order. Queues sit in a fixed-size slot array. One bit set marks the slots that hold a
 * queue, a second marks the slots with elements waiting, and a map gives each queue's slot.
 * Producers insert through the methods that take a source queue, because only those set the
 * pending bit and wake a waiting consumer. The public operations share one lock, and its two
 * conditions pass wakeups between producers and consumers.
 */
package org.dalvaren.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

public class RingedMultiplexer <E> implements Multiplexer <E> {

	private static final String TAG = FormatUtils.logTag(RingedMultiplexer.class);

	/**
	 * Number of slots, fixed at construction, so at most this many queues can be registered at a
	 * time.
	 */
	private final int capacity;

	/**
	 * Guards the slot array, both bit sets, the map and selectorIndex.
	 */
	private final ReentrantLock	lock				= new ReentrantLock();

	/**
	 * Signalled after each successful insert through the multiplexer, so a waiting take or poll
	 * checks pendingSlots again.
	 */
	private final Condition		oneOfQueueNotEmpty	= lock.newCondition();

	/**
	 * Signalled to all after each take or poll through the multiplexer, so a waiting put checks
	 * its queue's space again.
	 */
	private final Condition		oneOfQueueNotFull	= lock.newCondition();

	// Slots that hold a queue, and slots whose queue has pending elements
	private BitSet occupiedSlots, pendingSlots;

	/**
	 * Slot where the last selection ended. It starts at -1, so the first scan starts at slot 0,
	 * and each later scan starts one slot further on.
	 */
	private int selectorIndex;

	/**
	 * Maps each registered queue to its slot, so inserts know which pendingSlots bit to set.
	 */
	private Map<Object,Integer> index;

	/**
	 * Registered queues by slot, with null for a free slot. A queue's position matches its
	 * occupiedSlots bit and its entry in index.
	 */
	private Object[] queues;

	public RingedMultiplexer(int maxCapacity) {
		queues = new Object[maxCapacity];
		occupiedSlots = new BitSet();
		pendingSlots = new BitSet();
		selectorIndex = -1;
		// The map keys on the queue's equals and hashCode.
		index = new HashMap<Object,Integer>(maxCapacity);
		capacity = maxCapacity;
	}

	@Override
	public E take() throws InterruptedException {
		ReentrantLock lock = this.lock;
		// lockInterruptibly lets an interrupt also end the wait for the lock itself.
		lock.lockInterruptibly();
		try {
			try {
				// Loop, because a wakeup does not guarantee that pendingSlots is still non-empty.
				while(pendingSlots.isEmpty()){
					oneOfQueueNotEmpty.await();
				}
			}catch (InterruptedException ie) {
				// Passes the signal on before rethrowing, so a wakeup meant for this thread still
				// reaches another waiting consumer.
				oneOfQueueNotEmpty.signal();
				throw ie;
			}
			return selectTake();
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Runs under the held lock. Example with capacity 4, queues in slots 0, 1 and 3, only slot 3
	 * pending and selectorIndex 1: the scan starts at 2, the occupied slot found is 3, the pending
	 * slot from 3 is 3, so slot 3 is read and selectorIndex becomes 3; on the next call 4 wraps to
	 * 0.
	 */
	private E selectTake() throws InterruptedException {
		if(occupiedSlots.isEmpty()){
			throw new IllegalStateException("Please add at least one queue.");
		}

		if(pendingSlots.isEmpty()){
			throw new IllegalStateException("Please don't add tasks directly, use methods of interface Multiplexer.");
		}

		selectorIndex++;
		if(selectorIndex >= capacity){
			selectorIndex = 0;
		}

		// First occupied slot at or after the start; if there is none, falls back to the lowest
		// occupied slot.
		int queueIndex = occupiedSlots.nextSetBit(selectorIndex);
		if(queueIndex < 0){
			Clog.d(TAG,"queueIndex < 0");
			queueIndex = occupiedSlots.nextSetBit(0);
		}
		
		// Then the first pending slot at or after it, wrapping to the lowest pending slot, so the
		// chosen queue can differ from queueIndex.
		int elementIndex = pendingSlots.nextSetBit(queueIndex);
		if(elementIndex < 0){
			Clog.d(TAG,"elementIndex < 0");
			elementIndex = pendingSlots.nextSetBit(0);
		}
		// The next scan starts one slot past this queue, so the same queue is picked twice in a
		// row only when it is the only pending slot.
		selectorIndex = elementIndex;

		@SuppressWarnings("unchecked")
		BlockingQueue<E> queue = (BlockingQueue<E>) queues[elementIndex];
		
		// The bit stays set while the queue holds more than the element taken now.
		pendingSlots.set(elementIndex, queue.size() > 1);
		
		Clog.da(TAG, "elementIndex: ", elementIndex, ", queueIndex: ", queueIndex);
		// Wakes every waiting put and timed offer, since any of them may be waiting on this queue;
		// they resume only after the lock is released, by which time the element is gone.
		oneOfQueueNotFull.signalAll();
		return queue.take();
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		// Converted once, because awaitNanos returns the time left. Example: 2 s is 2,000,000,000
		// ns; if a wakeup after 0.5 s finds nothing pending, 1.5 s remain.
		long nanos = unit.toNanos(timeout);
		ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			while(pendingSlots.isEmpty()){
				// A zero or negative timeout returns null at once when nothing is pending.
				if (nanos <= 0){
					return null;
				}
				try {
					nanos = oneOfQueueNotEmpty.awaitNanos(nanos);
				} catch (InterruptedException ie) {
					// Passes the signal on, as in take.
					oneOfQueueNotEmpty.signal();
					throw ie;
				}
			}
			return selectPoll(timeout, unit);
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Makes the same selection as selectTake but reads with poll. It passes the caller's full
	 * timeout, not the time left after waiting.
	 */
	private E selectPoll(long timeout, TimeUnit unit)
			throws InterruptedException {
		if(occupiedSlots.isEmpty()){
			throw new IllegalStateException("Please add at least one queue.");
		}

		if(pendingSlots.isEmpty()){
			throw new IllegalStateException("Please don't add tasks directly, use methods of interface Multiplexer.");
		}

		selectorIndex++;

		if(selectorIndex >= capacity){
			selectorIndex = 0;
		}
		int queueIndex = occupiedSlots.nextSetBit(selectorIndex);
		if(queueIndex < 0)
			queueIndex = occupiedSlots.nextSetBit(0);
		int elementIndex = pendingSlots.nextSetBit(queueIndex);
		if(elementIndex < 0)
			elementIndex = pendingSlots.nextSetBit(0);
		selectorIndex = elementIndex;
		@SuppressWarnings("unchecked")
		BlockingQueue<E> queue = (BlockingQueue<E>) queues[elementIndex];
		pendingSlots.set(elementIndex, queue.size() > 1);
		oneOfQueueNotFull.signalAll();
		// Returns null if the chosen queue yields nothing within that timeout.
		return queue.poll(timeout, unit);
	}

	@Override
	public boolean add(BlockingQueue<E> sourceQueue, E e) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// A queue not registered here throws IllegalStateException before it is touched.
			int index = getIndexOrThrowIfNotFound(sourceQueue);
			boolean result = sourceQueue.add(e);
			if(!result)
				return false;
			// The signal and the bit follow only a successful insert; a woken consumer runs only
			// after unlock, so it sees the bit set.
			oneOfQueueNotEmpty.signal();
			pendingSlots.set(index);
		}finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public boolean offer(BlockingQueue<E> sourceQueue, E e) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int index = getIndexOrThrowIfNotFound(sourceQueue);
			// Returns false without waiting when the queue has no room, and sends no signal then.
			boolean result = sourceQueue.offer(e);
			if(!result)
				return false;
			oneOfQueueNotEmpty.signal();
			pendingSlots.set(index);
		}finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public void put(BlockingQueue<E> sourceQueue, E e)
			throws InterruptedException {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int index = getIndexOrThrowIfNotFound(sourceQueue);
			// Waits for space without holding the lock, so a take can free it.
			while(sourceQueue.remainingCapacity() == 0){
				oneOfQueueNotFull.await();
				// Looks the queue up again after each wakeup, so a queue removed during the wait
				// ends in IllegalStateException.
				index = getIndexOrThrowIfNotFound(sourceQueue);
			}
			// Room was seen under the lock, which every insert through this object also takes.
			sourceQueue.put(e);
			oneOfQueueNotEmpty.signal();
			pendingSlots.set(index);
		}finally {
			lock.unlock();
		}
	}

	@Override
	public boolean offer(BlockingQueue<E> sourceQueue, E e, long timeout,
			TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int index = getIndexOrThrowIfNotFound(sourceQueue);
			// Waits for space without holding the lock, so a take can free it.
			while(sourceQueue.remainingCapacity() == 0){
				// Zero or less remaining time ends with false.
				if (nanos <= 0)
					return false;
				nanos = oneOfQueueNotFull.awaitNanos(nanos);
				index = getIndexOrThrowIfNotFound(sourceQueue);
			}
			// Passes the caller's full timeout again, not the time left.
			boolean result = sourceQueue.offer(e,timeout,unit);
			if(!result)
				return false;
			oneOfQueueNotEmpty.signal();
			pendingSlots.set(index);
		}finally {
			lock.unlock();
		}
		return true;
	}

	private int getIndexOrThrowIfNotFound(BlockingQueue<E> sourceQueue) {
		Integer index = this.index.get(sourceQueue);
		if(index == null){
			throw new IllegalStateException("Queue not found.");
		}
		return index;
	}

	@Override
	public boolean add(BlockingQueue<E> e) {
		boolean result = false;
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Takes the lowest free slot; for example, with slots 0 and 2 occupied it takes slot
			// 1.
			int newIndex = occupiedSlots.nextClearBit(0);
			// When every slot is taken, it throws IllegalStateException instead of returning
			// false.
			throwIfOutOfCapacity(newIndex);
			Object oldQueue = queues[newIndex];
			queues[newIndex] = e;
			updateQueueSlot(e, newIndex);
			// A free slot always holds null, so a non-null queue returns true; a null argument
			// leaves the slot free and returns false.
			result = oldQueue != e;
		}finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * null frees the slot and clears both bits. A queue marks its slot occupied, and pending only
	 * when it already holds elements.
	 */
	private void updateQueueSlot(Object newQueue, int index) {
		if(newQueue == null){
			Object oldQueue = queues[index];
			if(oldQueue != null){
				// Reads the old queue from the array, so callers must null the slot only after
				// this call.
				this.index.remove(oldQueue);
			}
			occupiedSlots.clear(index);
			pendingSlots.clear(index);
		}else {
			occupiedSlots.set(index);
			// Each non-null entry must be a BlockingQueue for this cast to succeed.
			pendingSlots.set(index, !((BlockingQueue<?>) newQueue).isEmpty());
			this.index.put(newQueue,index);
		}
	}

	private void throwIfOutOfCapacity(int index) {
		if(index >= capacity){
			throw new IllegalStateException("Index ["+index+"] out of capacity");
		}
	}

	@Override
	public boolean addAll(Collection<? extends BlockingQueue<E>> c) {
		boolean result = false;
		if(c != null){
			ReentrantLock lock = this.lock;
			lock.lock();
			try {
				// Starts at slot 0 and moves forward from each slot it fills.
				int index = 0;
				for (BlockingQueue<E> e : c) {
					// Scanning on from the last filled slot keeps moving forward, because slots
					// filled by this loop are already set in occupiedSlots.
					index = occupiedSlots.nextClearBit(index);
					throwIfOutOfCapacity(index);
					Object oldQueue = queues[index];
					queues[index] = e;
					
					updateQueueSlot(e, index);
					// True if at least one slot received a non-null queue.
					result |= oldQueue != e;
				}
			}finally {
				lock.unlock();
			}
		}
		return result;
	}

	@Override
	public void clear() {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Resets slots, map and both bit sets; selectorIndex is kept and still wraps within
			// capacity.
			Arrays.fill(queues, null);
			index.clear();
			occupiedSlots.clear();
			pendingSlots.clear();
		}finally {
			lock.unlock();
		}
	}

	@Override
	public boolean contains(Object o) {
		boolean result = false;
		// A null argument throws IllegalArgumentException instead of returning false.
		if(o == null){
			throw new IllegalArgumentException("Argument is null.");
		}
		
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Scans every slot with equals, skipping free ones.
			for (Object oldQueue : queues) {
				if(oldQueue != null && oldQueue.equals(o))
					return true;
			}
		}finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		boolean result = false;
		if(c == null){
			throw new IllegalArgumentException("Argument is null.");
		}
		
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Returns false at the first element not found; an empty collection gives true.
			for (Object e : c) {
				boolean contains = false;
				for (Object oldQueue : queues) {
					if(oldQueue != null && oldQueue.equals(e)){
						contains = true;
						break;
					}
				}
				if(!contains)
					return result;
			}
		}finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Empty means no registered queue, whatever the queues themselves hold.
			return occupiedSlots.isEmpty();
		}finally {
			lock.unlock();
		}
	}

	@Override
	public Iterator<BlockingQueue<E>> iterator() {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// size() takes the lock again, which ReentrantLock allows for the thread that already
			// holds it.
			BlockingQueue<E>[] a = new BlockingQueue[size()];
			copyPresentQueues(a);
			
			// Iterates over a fixed snapshot: later changes do not appear, and remove through the
			// iterator is not supported.
			return Arrays.asList(a).iterator();
		}finally {
			lock.unlock();
		}
	}

	// Copies the non-empty slots into the given array, which holds size() elements.
	private void copyPresentQueues(BlockingQueue[] a) {
		int count = 0;
		for (Object queue : queues) {
			// Fills in slot order; the bound stops at the array length.
			if(queue != null && count < a.length)
				a[count++] = (BlockingQueue) queue;
		}
	}

	@Override
	public boolean remove(Object o) {
		boolean result = false;
		if(o == null){
			throw new IllegalArgumentException("Argument is null.");
		}
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Frees only the first slot that matches.
			for (int i = 0; i < capacity; i++) {
				Object oldQueue = queues[i];
				if(oldQueue != null && oldQueue.equals(o)){
					updateQueueSlot(null, i);
					queues[i] = null;
					return true;
				}
			}
		}finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if(c == null){
			throw new IllegalArgumentException("Argument is null.");
		}
		boolean result = false;
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			for (Object e : c) {
				// Each element of c frees at most one matching slot.
				for (int i = 0; i < capacity; i++) {
					Object oldQueue = queues[i];
					if(oldQueue != null && oldQueue.equals(e)){
						updateQueueSlot(null, i);
						queues[i] = null;
						result |= true;
						break;
					}
				}
			}
		}finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		if(c == null){
			throw new IllegalArgumentException("Argument is null.");
		}
		boolean result = false;
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			for (int i = 0; i < capacity; i++) {
				Object oldQueue = queues[i];
				// c's own contains and equals decide which queues stay.
				if(oldQueue != null && !c.contains(oldQueue)){
					updateQueueSlot(null, i);
					queues[i] = null;
					result |= true;
				}
			}
		}finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public int size() {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Counts registered queues, not elements.
			return occupiedSlots.cardinality();
		}finally {
			lock.unlock();
		}
	}

	@Override
	public Object[] toArray() {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Snapshot of the registered queues in slot order, as a BlockingQueue array.
			BlockingQueue[] a = new BlockingQueue[size()];
			copyPresentQueues(a);
			return a;
		}finally {
			lock.unlock();
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Ignores the argument and returns a new BlockingQueue array of size() elements, cast
			// to T[].
			BlockingQueue[] ab = new BlockingQueue[size()];
			copyPresentQueues(ab);
			return (T[]) ab;
		}finally {
			lock.unlock();
		}
	}
}
