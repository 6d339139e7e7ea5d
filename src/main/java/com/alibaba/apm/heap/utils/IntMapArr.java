/*
 * Holds key/value pairs in two parallel in-memory arrays filled in insertion order; mapData sorts
 * them by key so that getVals can binary-search.
 */
package com.alibaba.apm.heap.utils;

import java.io.IOException;
import java.util.Arrays;

public class IntMapArr implements IntMap {
    int[] keys;
    int[] values;
    int pos = 0;

    public IntMapArr(int count){
        this.keys = new int[count];
        this.values = new int[count];
    }

    public void putKeyVal(int key, int value){
        keys[pos] = key;
        values[pos] = value;
        pos++;
    }

    public void mapData(){
        ArrayUtils.sort(keys, values, 0, pos);
    }

    @Override
    public void clear() throws IOException {
        keys = null;
        values = null;
    }

    public int[] getVals(int index){
        // The binary search may land anywhere in a run of equal keys, so i and j widen it; for
        // keys [1,3,3,3,5] and index 3 the result covers positions 1 to 3.
        int j = Arrays.binarySearch(keys, 0, pos, index);
        if(j < 0){
            return new int[]{};
        }
        int i = j;

        while(i >= 1 && keys[i - 1] == index){
            i--;
        }
        while (j < pos && keys[j] == index){
            j ++;
        }
        int length = j - i;
        int[] result = new int[length];
        System.arraycopy(values, i, result, 0, length);
        return result;
    }
}
