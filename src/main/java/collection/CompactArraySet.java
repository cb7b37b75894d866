package collection;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A set kept in two parallel arrays, hashes and entries, that holds one of each equal entry in the
 * order they were first added.
 */
public final class CompactArraySet extends AbstractCollection<Object> {
    /** Shared by every empty set; the first add copies away from them. */
    public static final int[] EMPTY_HASHES = new int[0];
    public static final Object[] EMPTY_ENTRIES = new Object[0];

    /**
     * These start as the shared empty arrays. The first add replaces them with arrays of its own,
     * so the shared ones are never written.
     */
    public int[] hashes = EMPTY_HASHES;
    public Object[] entries = EMPTY_ENTRIES;
    /**
     * Only the first count slots of both arrays are in use. hashes[i] always belongs to
     * entries[i].
     */
    public int count;

    /** Makes room for n entries, dropping whatever the set held. */
    public void allocate(int n) {
        hashes = new int[n];
        entries = new Object[n];
    }

    @Override
    public boolean add(Object entry) {
        // The hash is a cheap filter before equals. null hashes to 0 and can be held once.
        int hash = Objects.hashCode(entry);
        // A linear scan, so add costs O(count).
        for (int i = 0; i < count; i++) {
            if (hashes[i] == hash && Objects.equals(entries[i], entry)) {
                return false;
            }
        }
        if (count == hashes.length) {
            // Grows the capacity 0, 4, 8, 16 and so on.
            int size = Math.max(4, count * 2);
            hashes = Arrays.copyOf(hashes, size);
            entries = Arrays.copyOf(entries, size);
        }
        hashes[count] = hash;
        entries[count] = entry;
        count++;
        return true;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public Iterator<Object> iterator() {
        // The iterator reads count live, so entries added during iteration are visited too. remove
        // is unsupported.
        return new Iterator<Object>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < count;
            }

            @Override
            public Object next() {
                if (next >= count) {
                    throw new NoSuchElementException();
                }
                return entries[next++];
            }
        };
    }
}
