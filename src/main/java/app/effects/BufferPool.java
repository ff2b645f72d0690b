/*
 * Stores int names in an array that doubles when full, appending in order. get and ids read back
 * only the first size entries, and clear empties the pool without shrinking or zeroing the array.
 */
package app.effects;

import java.util.Arrays;

/**
 * A growing list of GL object names, kept so that they can be looked up by position and deleted
 * together.
 */
public class BufferPool {
    private int[] ids = new int[4];
    private int size = 0;

    public void add( final int id ) {
        if( size == ids.length ) {
            // Doubling from four gives 4, 8, 16 slots, so adding n names copies the array only
            // about log2(n/4) times.
            ids = Arrays.copyOf( ids, size * 2 );
        }
        ids[size++] = id;
    }

    public void addAll( final int[] newIds ) {
        for( final int id : newIds ) {
            add( id );
        }
    }

    public int get( final int index ) {
        if( index >= size ) {
            throw new IndexOutOfBoundsException( "index " + index + ", size " + size );
        }
        return ids[index];
    }

    /**
     * A copy of the names held, in the order they were added.
     */
    public int[] ids() {
        return Arrays.copyOf( ids, size );
    }

    public void clear() {
        size = 0;
    }
}
