/*
 * Implements a two-slot blocking queue whose whole state, the count plus the first and second
 * slots, is guarded by one non-fair lock with two conditions. Producers go through enqueue, which
 * fills first, then second, and overwrites second when both slots are full. Consumers go through
 * dequeue, which hands out first and shifts second forward. put and timed offer wait on notFull
 * until dequeue, remove or clear signals it, while take and timed poll wait on notEmpty, which
 * every enqueue signals. Bulk operations and the typed toArray throw
 * UnsupportedOperationException.
 */
package mobi.melmevia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * A very simple {@link BlockingQueue} holding at most two items.
 * A non-blocking add or offer on a full queue replaces the second item.
 * </p>
 *
 */
public final class TwoItemBlockingQueue<E> implements BlockingQueue<E> {
    /**
     * Guards count, first and second; the methods that read or write them hold this lock. Both
     * conditions belong to it, so an await releases it while waiting.
     */
    final ReentrantLock lock = new ReentrantLock(false);
    /**
     * Number of occupied slots, from 0 to 2. first is filled before second, so a count of 1 means
     * only first holds an item.
     */
    private int count;
    private E first, second;
    /**
     * Signalled by each enqueue; take and timed poll await it while count is 0.
     */
    private final Condition notEmpty = lock.newCondition();
    /**
     * Signalled by dequeue, remove and clear; put and timed offer await it while count is 2.
     */
    private final Condition notFull = lock.newCondition();

    /**
     * Goes straight to enqueue without waiting, so it returns true even on a full queue, where it
     * overwrites the second item.
     */
    @Override
    public final boolean add(final E e) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the lock. It never rejects: with count 0 the item goes to first, otherwise
     * to second, so a full queue loses its newer item. For example, add A, add B, add C leaves
     * first A and second C, and B is dropped; count never goes above 2.
     */
    private boolean enqueue(final E e) {
        if (count == 0) {
            first = e;
            count = 1;
            notEmpty.signal();
        } else {
            second = e;
            count = 2;
            notEmpty.signal();
        }
        return true;
    }

    @Override
    public final boolean addAll(final Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Nulling both references lets the items be garbage-collected. The signal wakes at
            // most one thread blocked in put or timed offer.
            first = second = null;
            count = 0;
            notFull.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean contains(final Object o) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Compares the argument against both slots with matches, which treats two nulls as
            // equal.
            if (matches(o, first)) {
                return true;
            } else {
                return matches(o, second);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final int drainTo(final Collection<? super E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int drainTo(final Collection<? super E> c, final int maxElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isEmpty() {
        // Delegates to size so that count is read under the lock.
        return size() <= 0;
    }

    @Override
    public final Iterator<E> iterator() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // ItemIterator copies count and both slots in its constructor while the lock is held,
            // so iteration sees this snapshot and not later changes.
            return new ItemIterator();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean remove(final Object o) {
        boolean removed = false;
        // A null argument returns false without taking the lock.
        if (o != null) {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                if (count == 0) {
                    return false;
                }
                // Removing the head shifts second into first. count becomes 1 only if the
                // shifted-in value is non-null; for example, with A and B queued, removing A
                // leaves B with count 1.
                if (matches(o, first)) {
                    if (matches(o, first)) {
                        first = second;
                        second = null;
                        count = first != null ? 1 : 0;
                        notFull.signal();
                        return true;
                    }
                    return removed;
                } else if (count <= 1) {
                    return false;
                }
                // Removing second just clears it and leaves first in place with count 1.
                if (matches(o, second)) {
                    if (matches(o, second)) {
                        second = null;
                        count = 1;
                        notFull.signal();
                        return true;
                    }
                    return removed;
                }
            } finally {
                lock.unlock();
            }
        }
        return removed;
    }

    @Override
    public final boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final Object[] toArray() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Returns a new array sized by count, so empty slots never appear in it.
            if (count == 0) {
                return new Object[0];
            } else if (count == 1) {
                return new Object[]{first};
            } else {
                return new Object[]{first, second};
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean offer(final E e) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Behaves like add: it never waits or fails and overwrites second when the queue is
            // full.
            return enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void put(final E e) throws InterruptedException {
        final ReentrantLock lock = this.lock;
        // Acquires the lock interruptibly, so a thread still waiting for the lock can be
        // interrupted with InterruptedException.
        lock.lockInterruptibly();
        try {
            // A loop rather than an if, because a signalled thread must recheck: another producer
            // may have filled the slot before this one reacquires the lock.
            while (count == 2) {
                notFull.await();
            }
            enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean offer(final E e, final long timeout, final TimeUnit unit) throws InterruptedException {
        // Remaining wait budget. awaitNanos returns what is left, and zero or less ends the wait;
        // for example, a timeout of 0 on a full queue returns false at once.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == 2) {
                if (nanos <= 0) {
                    return false;
                }
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // Rechecks after each wakeup, since another consumer may have emptied the queue first.
            while (count == 0) {
                notEmpty.await();
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (count == 0) {
                // Returns null once the budget is spent and the queue is still empty. A timeout of
                // 0 on an empty queue returns null immediately.
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final int remainingCapacity() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Equals 2 minus count: a count of 0 gives 2, 1 gives 1 and 2 gives 0.
            if (this.count == 0) {
                return 2;
            } else if (count == 1) {
                return 1;
            }
            return 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E remove() {
        // Non-blocking; throws NoSuchElementException whenever poll returns null, which covers the
        // empty queue.
        final E result = poll();
        if (result == null) {
            throw new NoSuchElementException();
        }
        return result;
    }

    /**
     * Caller must hold the lock and ensure count is at least 1. It returns first, moves second
     * forward and nulls the vacated slot, and the notFull signal wakes one blocked producer.
     */
    private E dequeue() {
        final E result = this.first;
        if (count == 1) {
            this.first = null;
            count = 0;
        } else {
            this.first = second;
            this.second = null;
            count = 1;
        }
        notFull.signal();
        return result;
    }

    @Override
    public final E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (count == 0) {
                return null;
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final E element() {
        // Same pattern as remove(), but built on peek, so the head stays in place.
        final E result = peek();
        if (result == null) {
            throw new NoSuchElementException();
        }
        return result;
    }

    @Override
    public final E peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (count == 0) {
                return null;
            }
            return first;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Null-safe equality: identical references, including two nulls, match; otherwise o.equals
     * decides.
     */
    private static boolean matches(final Object o, final Object c) {
        return (o == c) || (o != null && o.equals(c));
    }

    /**
     * Snapshot iterator over at most two items; it never sees later changes and does not support
     * remove.
     */
    private final class ItemIterator implements Iterator<E> {
        private final int size;
        private final E head, tail;
        private int index;

        private ItemIterator() {
            this.size = count;
            this.head = first;
            this.tail = second;
        }

        @Override
        public final boolean hasNext() {
            return index < size;
        }

        @Override
        public final E next() {
            if (index >= size) {
                throw new NoSuchElementException();
            }
            // Index 0 yields head and index 1 yields tail. The snapshot size bounds the index, so
            // tail is returned only when the snapshot held two items.
            return index++ == 0 ? head : tail;
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
