package ru.meldaria.android.app.image;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Класс-хранилище двух объектов
 *
 */
public final class TwoSlotQueue<E> implements BlockingQueue<E> {

	/**
	 * Guards head, tail and count. count is always 0, 1 or 2, and head is filled before tail.
	 */
	final ReentrantLock lock;
	private final Condition notEmpty;
	private final Condition notFull;
	private E head;
	private E tail;
	private int count;


	/**
	 * Создать экземпляр хранилища
	 */
	public TwoSlotQueue() {
		this.lock = new ReentrantLock(false);
		this.notEmpty = this.lock.newCondition();
		this.notFull = this.lock.newCondition();
	}


	public final boolean add(E object) {
		final ReentrantLock lock = this.lock;
		boolean result;
		// If any thread holds the lock, this returns false at once without enqueuing, rather than
		// waiting.
		if (result = !lock.isLocked()) {
			try {
				lock.lock();
				result = enqueue(object);
			} finally {
				lock.unlock();
			}
		}

		return result;
	}


	/**
	 * Caller must hold the lock. With both slots full, the new element replaces tail and count
	 * stays 2, so the oldest and the latest are kept.
	 */
	private boolean enqueue(E object) {
		boolean result;
		if (0 == this.count) {
			this.head = object;
			this.count = 1;
			this.notEmpty.signal();
			result = true;
		} else {
			this.tail = object;
			this.count = 2;
			this.notEmpty.signal();
			result = true;
		}

		return result;
	}


	public final boolean addAll(Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}


	public final void clear() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			this.head = null;
			this.tail = null;
			this.count = 0;
			// Wakes a single waiting put or timed offer, although both slots are now free.
			this.notFull.signal();
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Null-tolerant equality: a null a matches only a null b.
	 */
	private static boolean slotEquals(Object a, Object b) {
		return (a == b) || ((null != a) && a.equals(b));
	}


	public final boolean contains(Object object) {
		boolean result = false;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (slotEquals(object, this.head) || slotEquals(object, this.tail)) {
				result = true;
			}
		} finally {
			lock.unlock();
		}

		return result;
	}


	public final int drainTo(Collection<? super E> collection) {
		throw new UnsupportedOperationException();
	}


	public final int drainTo(Collection<? super E> collection, int maxElements) {
		throw new UnsupportedOperationException();
	}


	public final boolean containsAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}


	public final boolean isEmpty() {
		return size() <= 0;
	}


	public final Iterator<E> iterator() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return new SlotIterator();
		} finally {
			lock.unlock();
		}
	}


	public final boolean remove(Object object) {
		boolean result = false;
		// A null argument never matches, so nothing is removed.
		if (null != object) {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				if (0 != this.count) {
					if (slotEquals(object, this.head)) {
						if (result = slotEquals(object, this.head)) {
							// Shifts tail forward so head stays the filled slot; count drops to 0
							// when tail was empty.
							this.head = this.tail;
							this.tail = null;
							this.count = null == this.head ? 0 : 1;
						}
					} else if ((this.count > 1) && slotEquals(object, this.tail)) {
						if (result = slotEquals(object, this.tail)) {
							this.tail = null;
							this.count = 1;
						}
					}
				}
			} finally {
				lock.unlock();
			}
		}

		return result;
	}


	public final boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}


	public final boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Reads count under the lock, so isEmpty sees a consistent value.
	 */
	public final int size() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return this.count;
		} finally {
			lock.unlock();
		}
	}


	public final Object[] toArray() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			Object[] result;
			if (0 == this.count) {
				result = new Object[0];
			} else if (1 == this.count) {
				result = new Object[]{this.head};
			} else {
				result = new Object[]{this.head, this.tail};
			}

			return result;
		} finally {
			lock.unlock();
		}
	}


	public final <T> T[] toArray(T[] array) {
		throw new UnsupportedOperationException();
	}


	public final boolean offer(E object) {
		final ReentrantLock lock = this.lock;
		boolean result;
		if (result = !lock.isLocked()) {
			try {
				lock.lock();
				result = enqueue(object);
			} finally {
				lock.unlock();
			}
		}

		return result;
	}


	public final void put(E object) throws InterruptedException {
		final ReentrantLock lock = this.lock;
		// If the lock is held, this returns without enqueuing and without blocking.
		if (!lock.isLocked()) {
			lock.lockInterruptibly();
			try {
				// Loops because a wakeup does not guarantee a free slot.
				while (2 == this.count) {
					this.notFull.await();
				}

				enqueue(object);
			} finally {
				lock.unlock();
			}
		}
	}


	public final boolean offer(E object, long timeout, TimeUnit unit) throws InterruptedException {
		boolean result = false;
		final ReentrantLock lock = this.lock;
		if (!lock.isLocked()) {
			// Remaining wait in nanoseconds; awaitNanos returns what is left, and the loop stops
			// once it reaches zero or below.
			long time = unit.toNanos(timeout);
			lock.lockInterruptibly();
			try {
				while (true) {
					if (2 != this.count) {
						result = enqueue(object);
						break;
					}

					if (Thread.currentThread().isInterrupted() || (time <= 0)) {
						break;
					}

					time = this.notFull.awaitNanos(time);
				}
			} finally {
				lock.unlock();
			}
		}

		return result;
	}


	public final E take() throws InterruptedException {
		E result = null;
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			while (true) {
				if (0 != this.count) {
					result = dequeue();
					break;
				}

				// A pending interrupt ends the wait and returns null instead of an element.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				this.notEmpty.await();
			}
		} finally {
			lock.unlock();
		}

		return result;
	}


	public final E poll(long timeout, TimeUnit unit) throws InterruptedException {
		E result = null;
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			while (true) {
				if (0 != this.count) {
					result = dequeue();
					break;
				}

				if (Thread.currentThread().isInterrupted()) {
					break;
				} else if (nanos <= 0) {
					break;
				} else {
					// After each wakeup count is checked again with the remaining time, for
					// example 500 ms left after waiting 1500 of 2000 ms.
					nanos = this.notEmpty.awaitNanos(nanos);
				}
			}
		} finally {
			lock.unlock();
		}

		return result;
	}


	public final int remainingCapacity() {
		int size = 2;
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Equals 2 minus count, for example 2 when empty and 0 when both slots are full.
			if (0 == this.count) {
				size = 2;
			} else if (1 == this.count) {
				size = 1;
			} else {
				size = 0;
			}
		} finally {
			lock.unlock();
		}

		return size;
	}


	public final E remove() {
		final E element = poll();
		// A stored null head cannot be told apart from an empty queue, so it also throws.
		if (null == element) {
			throw new NoSuchElementException();
		} else {
			return element;
		}
	}


	/**
	 * Caller must hold the lock and count must be at least 1. Tail moves into head so the
	 * remaining element stays first.
	 */
	private E dequeue() {
		final E element = this.head;
		if (1 == this.count) {
			this.head = null;
			this.count = 0;
		} else {
			this.head = this.tail;
			this.tail = null;
			this.count = 1;
		}

		// Frees one slot, so one waiting producer is woken.
		this.notFull.signal();
		return element;
	}


	public final E poll() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return 0 == this.count ? null : dequeue();
		} finally {
			lock.unlock();
		}
	}


	public final E element() {
		final E result = peek();
		if (null == result) {
			throw new NoSuchElementException();
		} else {
			return result;
		}
	}


	public final E peek() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return 0 == this.count ? null : this.head;
		} finally {
			lock.unlock();
		}
	}


	private final class SlotIterator implements Iterator<E> {

		private final int snapshotCount;
		private final E snapshotHead;
		private final E snapshotTail;
		private int index;


		private SlotIterator() {
			super();

			// Taken while iterator() holds the lock, so the three values are consistent with each
			// other.
			this.snapshotCount = count;
			this.snapshotHead = head;
			this.snapshotTail = tail;
		}


		public final boolean hasNext() {
			return this.index < this.snapshotCount;
		}


		public final E next() {
			final E result;
			if (this.index >= count) {
				throw new NoSuchElementException();
			} else {
				result = 0 == this.index++ ? head : tail;
			}

			return result;
		}


		public final void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
