package com.alibaba.apm.heap.utils;

/**
 * Sorting and searching helpers for the parallel key/value arrays of the dominator calculation.
 */
public class ArrayUtils {

    private static final int INSERTION_LIMIT = 16;

    /**
     * Sorts keys[from, to) ascending in place; vals moves with its key. Quick sort around the
     * median of three, recursing into the smaller part so the depth stays below log2(n).
     */
    public static void sort(int[] keys, int[] vals, int from, int to) {
        // Ranges of 16 keys or fewer skip partitioning and go to the insertion sort below.
        while (to - from > INSERTION_LIMIT) {
            int a = keys[from];
            int b = keys[(from + to) >>> 1];
            int c = keys[to - 1];
            // Median of three, e.g. a=5, b=1, c=3: max(min(5,1), min(5,3)) = max(1,3) = 3.
            int pivot = Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
            int left = from;
            int right = to - 1;
            while (left <= right) {
                // The pivot is a key of the range, so these scans stop inside it.
                while (keys[left] < pivot) {
                    left++;
                }
                while (keys[right] > pivot) {
                    right--;
                }
                if (left <= right) {
                    // Keys equal to the pivot are swapped too, so a run of equal keys still splits
                    // near the middle.
                    swap(keys, vals, left++, right--);
                }
            }
            // [from, right] holds keys <= pivot, [left, to) keys >= pivot
            if (right - from < to - left) {
                sort(keys, vals, from, right + 1);
                from = left;
            } else {
                sort(keys, vals, left, to);
                to = right + 1;
            }
        }
        // Finishes the short range. vals shifts in step with keys.
        for (int i = from + 1; i < to; i++) {
            int key = keys[i];
            int val = vals[i];
            int j = i;
            for (; j > from && keys[j - 1] > key; j--) {
                keys[j] = keys[j - 1];
                vals[j] = vals[j - 1];
            }
            keys[j] = key;
            vals[j] = val;
        }
    }

    private static void swap(int[] keys, int[] vals, int i, int j) {
        int key = keys[i];
        keys[i] = keys[j];
        keys[j] = key;
        int val = vals[i];
        vals[i] = vals[j];
        vals[j] = val;
    }

    /**
     * Binary search over the keys of cache[from, to); like Arrays.binarySearch it returns
     * -(insertion point) - 1 when the key is absent.
     */
    public static int binarySearch(IntMapCache cache, int from, int to, int key) {
        int low = from;
        int high = to - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midKey = cache.getKey(mid);
            if (midKey < key) {
                low = mid + 1;
            } else if (midKey > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Keys must be ascending in [from, to). Example: keys {2,5,9} and key 6 give -3, and the
        // caller gets the insertion point back as -(-3)-1 = 2. With duplicate keys any matching
        // index may be returned.
        return -(low + 1);
    }

    public static void sortDesc(long[] sizes, int[] ids) {
        // Allocates scratch arrays on every call. Use the four-argument form to reuse them.
        sortDesc(sizes, ids, new long[sizes.length], new int[ids.length]);
    }

    /**
     * Reorders ids by their size, largest first (a stable bottom-up merge sort); tmpLong and tmpInt
     * are scratch space at least as long as sizes.
     */
    public static void sortDesc(long[] sizes, int[] ids, long[] tmpLong, int[] tmpInt) {
        int length = sizes.length;
        long[] srcSizes = sizes;
        int[] srcIds = ids;
        long[] dstSizes = tmpLong;
        int[] dstIds = tmpInt;
        // Widths run 1, 2, 4, ... Each pass merges adjacent runs from src into dst, then the two
        // swap roles.
        for (int width = 1; width < length; width <<= 1) {
            for (int left = 0; left < length; left += width << 1) {
                int mid = Math.min(left + width, length);
                int right = Math.min(left + (width << 1), length);
                int i = left;
                int j = mid;
                for (int k = left; k < right; k++) {
                    // On ties the left run is taken first, which keeps equal sizes in their
                    // original order.
                    if (j >= right || (i < mid && srcSizes[i] >= srcSizes[j])) {
                        dstSizes[k] = srcSizes[i];
                        dstIds[k] = srcIds[i++];
                    } else {
                        dstSizes[k] = srcSizes[j];
                        dstIds[k] = srcIds[j++];
                    }
                }
            }
            long[] sizeSwap = srcSizes;
            srcSizes = dstSizes;
            dstSizes = sizeSwap;
            int[] idSwap = srcIds;
            srcIds = dstIds;
            dstIds = idSwap;
        }
        // After an odd number of passes the result lies in the scratch arrays. Length 5 takes
        // widths 1, 2 and 4, which is three passes, so it is copied back. Lengths 0 and 1 take no
        // pass.
        if (srcIds != ids) {
            System.arraycopy(srcSizes, 0, sizes, 0, length);
            System.arraycopy(srcIds, 0, ids, 0, length);
        }
    }
}
