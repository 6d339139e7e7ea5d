/*
 * Checks DominatorCacheTree.calculate on a small hand-made graph, once with in-memory IntMapArr
 * edge maps and once with file-backed IntIndexMap ones. It also checks an IntIndexMap with an
 * unwritten page, ArrayUtils.sortDesc with and without scratch arrays, and IntMapCache.quickSort
 * on 300,000 random keys. The edge maps are filled with putKeyVal, mapData is called before they
 * are read, and clear releases them.
 */
package com.alibaba.apm.heap.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DominatorTreeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Roots 1 and 2. 1 -> 3, 1 -> 4, 3 -> 5, 4 -> 5, 5 -> 6, 2 -> 6, 2 -> 7, 7 -> 8, 8 -> 7; object 9
     * is unreachable, and its edge 9 -> 6 must not change 6's dominator. Object k has size 10 * k.
     * Worked out by hand: the virtual root dominates 1, 2 and 6 (reached from both roots), 1
     * dominates 3, 4 and 5, 2 dominates 7, 7 dominates 8.
     */
    private static final int[][] EDGES = {{1, 3}, {1, 4}, {3, 5}, {4, 5}, {5, 6}, {2, 6}, {2, 7}, {7, 8}, {8, 7}, {9, 6}};

    @Test
    public void dominatorsAndRetainedSizesWithArrayEdges() throws Exception {
        checkTree(new IntMapArr(EDGES.length), new IntMapArr(EDGES.length));
    }

    @Test
    public void dominatorsAndRetainedSizesWithFileEdges() throws Exception {
        checkTree(new IntIndexMap(tmp.getRoot() + "/inbound", EDGES.length), new IntIndexMap(tmp.getRoot() + "/outbound", EDGES.length));
    }

    private void checkTree(IntMap inbound, IntMap outbound) throws Exception {
        IntMapCache objCache = new IntMapCache(tmp.newFile().getPath(), 0, 10);
        for (int id = 1; id <= 9; id++) {
            // The third value is the object's size, 10 * id, from which the retained sizes below
            // follow.
            objCache.putKeyVal(id, 100 + id, 10 * id);
        }
        // in reverse order, so the maps have to sort
        for (int i = EDGES.length - 1; i >= 0; i--) {
            inbound.putKeyVal(EDGES[i][1], EDGES[i][0]);
            outbound.putKeyVal(EDGES[i][0], EDGES[i][1]);
        }
        inbound.mapData();
        outbound.mapData();

        // The roots are 1 and 2. Children of -1 are those of the virtual root.
        FlatDominatorTree tree = DominatorCacheTree.calculate(inbound, outbound, new int[]{1, 2}, objCache);
        // Children are ordered largest retained size first: 2 retains 2, 7 and 8, so 20 + 70 + 80
        // = 170; 1 retains 1, 3, 4 and 5, so 10 + 30 + 40 + 50 = 130; 6 retains only itself, 60.
        assertArrayEquals(new int[]{2, 1, 6}, sorted(tree, -1));
        assertArrayEquals(new int[]{5, 4, 3}, sorted(tree, 1));
        assertArrayEquals(new int[]{7}, sorted(tree, 2));
        assertArrayEquals(new int[]{8}, sorted(tree, 7));
        assertArrayEquals(new int[0], sorted(tree, 6));
        assertEquals(170, tree.getRetainSize(2));
        assertEquals(130, tree.getRetainSize(1));
        // 7 retains itself and 8: 70 + 80 = 150.
        assertEquals(150, tree.getRetainSize(7));
        assertEquals(60, tree.getRetainSize(6));
        assertEquals(50, tree.getRetainSize(5));
        // The unreachable object 9 is in no subtree and retains 0.
        assertEquals(0, tree.getRetainSize(9));
        inbound.clear();
        outbound.clear();
        tree.clear();
    }

    @Test
    public void fileEdgesLeaveUnwrittenPagesOut() throws Exception {
        // one record more than a page, so a second page is mapped that nothing writes
        IntIndexMap map = new IntIndexMap(tmp.getRoot() + "/pages", 268435456);
        map.putKeyVal(2, 9);
        map.mapData();
        // Key 0 was never written and gives an empty array.
        assertArrayEquals(new int[0], map.getVals(0));
        assertArrayEquals(new int[]{9}, map.getVals(2));
        map.clear();
    }

    private static int[] sorted(FlatDominatorTree tree, int parent) {
        // sortByTotalSize reorders the array in place, so the same array is returned.
        int[] children = tree.getSuccessorsArr(parent);
        tree.sortByTotalSize(children);
        return children;
    }

    @Test
    public void sortDescOrdersIdsLargestFirstInBothForms() {
        // A fixed seed gives the same 5,000 sizes on each run. With values under 1,000 there are
        // many ties, which is why ids are compared through their sizes.
        Random random = new Random(7);
        final long[] sizes = new long[5000];
        Integer[] expected = new Integer[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = random.nextInt(1000);
            expected[i] = i;
        }
        Arrays.sort(expected, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Long.valueOf(sizes[b]).compareTo(sizes[a]);
            }
        });
        int[] ids = new int[sizes.length];
        int[] idsWithScratch = new int[sizes.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            idsWithScratch[i] = i;
        }
        // Each call gets its own copy, so sizes stays indexed by original id for the checks.
        ArrayUtils.sortDesc(sizes.clone(), ids);
        ArrayUtils.sortDesc(sizes.clone(), idsWithScratch, new long[10000], new int[10000]);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(sizes[expected[i]], sizes[ids[i]]);
        }
        // Both forms must give the same order, ties included.
        assertArrayEquals(ids, idsWithScratch);
    }

    @Test
    public void quickSortPartitionsLargeRanges() {
        int count = 300000;
        IntMapCache cache = new IntMapCache(new File(tmp.getRoot(), "sort").getPath(), 0, count);
        Random random = new Random(11);
        int[] keys = new int[count];
        for (int i = 0; i < count; i++) {
            // The remainder keeps the sign, so keys range from -999,999 to 999,999 and negatives
            // are sorted too.
            keys[i] = random.nextInt() % 1000000;
            // The value is the original index, so each key can be checked to have stayed paired
            // with its value.
            cache.putKeyVal(i, keys[i], i);
        }
        cache.quickSort(0, count - 1);
        for (int i = 0; i < count; i++) {
            assertTrue(i == 0 || cache.getKey(i - 1) <= cache.getKey(i));
            assertEquals(keys[cache.getVal(i)], cache.getKey(i));
        }
        cache.close();
    }
}
