/*
 * Declares an empty class with no fields or methods.
 */
package com.alibaba.apm.heap.oss;

public class OssServer {
}
