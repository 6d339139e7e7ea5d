/*
 * Checks TypeUtil.rename on an object signature, a primitive array and a nested object array, and
 * that text that is not a signature comes back unchanged.
 */
package com.alibaba.apm.heap.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypeUtilTest {

    @Test
    public void renamesSignaturesAndKeepsOtherText() {
        assertEquals("java.lang.String", TypeUtil.rename("Ljava/lang/String;"));
        assertEquals("int[]", TypeUtil.rename("[I"));
        assertEquals("java.lang.Object[][]", TypeUtil.rename("[[Ljava/lang/Object;"));
        assertEquals("Reference Handler", TypeUtil.rename("Reference Handler"));
    }
}
