/*
 * Enumerates every r-element combination of the indexes 0..n-1 in lexicographic order as sorted
 * int arrays, starting from 0..r-1 and ending when the pending array becomes null. Since
 * iterator() returns the object itself, one instance can be traversed only once.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CombinationGenerator implements Iterator<int[]>, Iterable<int[]> {

    private int n;

    private int[] nextIdxs;

    public CombinationGenerator(int n, int r) {
        if (r < 1 || r > n) {
            throw new IllegalArgumentException("r < 1 || r > n");
        }
        this.n = n;
        nextIdxs = new int[r];
        for (int i = 0; i < r; i++) {
            nextIdxs[i] = i;
        }
    }

    @Override
    public boolean hasNext() {
        return nextIdxs != null;
    }

    @Override
    public Iterator<int[]> iterator() {
        return this;
    }

    @Override
    public int[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Returned as a copy because setNextIndexes changes this array in place.
        final int[] currentIdxs = nextIdxs.clone();

        setNextIndexes();

        return currentIdxs;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void setNextIndexes() {
        // Finds the rightmost position still below its maximum n-r+i, bumps it and packs the later
        // positions right after it; for n=5, r=3, {0,3,4} becomes {1,2,3}, while {2,3,4} has no
        // such position and ends iteration.
        for (int i = nextIdxs.length - 1, j = n - 1; i >= 0; i--, j--) {
            if (nextIdxs[i] != j) {
                nextIdxs[i]++;
                for (int k = i + 1; k < nextIdxs.length; k++) {
                    nextIdxs[k] = nextIdxs[k - 1] + 1;
                }
                return;
            }
        }
        nextIdxs = null;
    }

    public static void main(String[] args) {
        CombinationGenerator cg = new CombinationGenerator(49, 6);
        for (int[] combination : cg) {
            System.out.print("[");
            for (int i : combination) {
                System.out.print(i + ", ");
            }
            System.out.println("]");
        }
    }

}
