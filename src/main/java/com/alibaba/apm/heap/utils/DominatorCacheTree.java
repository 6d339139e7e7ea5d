/*
 * Computes the dominator tree of an object graph with the Lengauer–Tarjan method, keeping every
 * working array in memory-mapped files. Object id x is vertex x + 2, and vertex 1 is a virtual
 * root whose successors are the GC roots. compute runs dfs to number reachable vertices, then a
 * reverse pass that finds semi-dominators through eval, link and bucket chains, then a forward
 * pass that fixes immediate dominators. Finally it sorts dom into parent/child pairs and hands
 * them to FlatDominatorCacheTree, which derives retained sizes.
 */
package com.alibaba.apm.heap.utils;

import java.io.IOException;

public class DominatorCacheTree {

    public static FlatDominatorTree calculate(IntMap inbound, IntMap outbound, int[] gcRootsArray, IntMapCache objCache) throws Exception {
        Calculator calculator = new Calculator(inbound, outbound, gcRootsArray, objCache);
        return calculator.compute();
    }

    public static class Calculator {

        IntMap inbound; // inbound references
        IntMap outbound; // outbound references
        IntMapCache objCache;
        int objectSize; // number of objects plus two helper vertices
        int[] gcRootsArray; //gcRoot objectId
        private BitField gcRootsSet;
        /**
         * Chained lists per vertex: bucket[x] holds the first vertex whose semi-dominator is x,
         * bucket[v] holds the next one, and -1 ends a chain.
         */
        IntArrayCache bucket;
        private int r;          /* Index of root vertex.   */
        private int n;          /* # of visited vertices.  */
        /**
         * All working files go into this fixed directory, not the one CacheUtil creates.
         */
        private String fileCachePath = "/tmp";

        /**
         * Key slot of vertex w ends up holding the vertex of w's immediate dominator.
         */
        private IntMapCache dom;          /* dominators */
        private IntArrayCache parent;           /* DFS tree pointers.      */
        private IntArrayCache ancestor;
        private IntArrayCache vertex;     /* Vertices arranged by DFS# */
        private IntArrayCache label;      /* Used by EVAL.           */
        private IntArrayCache semi;

        private static int ROOT_VALUE = -1;
        /**
         * Predecessor list given to every GC root, so its only predecessor is the virtual root.
         */
        private static int[] ROOT_VALUE_ARR = {ROOT_VALUE};

        public Calculator(IntMap inbound, IntMap outbound, int[] gcRootsArray, IntMapCache objCache) {
            this.inbound = inbound;
            this.outbound = outbound;
            this.objCache = objCache;

            objectSize = objCache.length + 2; //adds the two helper vertices
            this.gcRootsArray = gcRootsArray;
            this.gcRootsSet = new BitField(objectSize);
            for (int id : gcRootsArray) {
                gcRootsSet.set(id);
            }

            // Here n only sizes the arrays; compute resets it to count visited vertices. The
            // largest vertex is objectSize - 1, which fits the n + 1 slots.
            n = objectSize + 1;
            r = 1; // 0 means none

            // dfs and compute treat semi 0 as unvisited and ancestor 0 as a forest root, so these
            // arrays are expected to start at 0.
            parent = new IntArrayCache(fileCachePath + "/parent", 0,  n + 1);
            ancestor = new IntArrayCache(fileCachePath + "/ancestor", 0, n + 1);
            vertex = new IntArrayCache(fileCachePath + "/vertex", 0, n + 1);        /* Vertices arranged by DFS# */
            label = new IntArrayCache(fileCachePath + "/label", 0, n + 1);     /* Used by EVAL.           */
            semi = new IntArrayCache(fileCachePath + "/semi", 0, n + 1);          /* Semi-dominators.        */
            dom = new IntMapCache(fileCachePath + "/dom", 0,  n + 2);
            bucket = new IntArrayCache(fileCachePath + "/bucket", 0, n + 2);
        }


        public FlatDominatorTree compute() throws Exception {
            n = 0;
            dfs( r );       //depth-first search: all roots first, then down the outbound references
            //the pass in reverse order builds the dominators
            bucket.init(-1);
            // Bucket chains first get -1 as their empty marker. Vertices are then taken in falling
            // DFS number; vertex 1, the root, is never processed.
            for ( int i = n; i >= 2; i-- )
            {
                int w = vertex.getVal( i );
                for ( int v : getPredecessors(w))
                {
                    // A GC root's predecessor is -1, which becomes vertex 1, the virtual root. A
                    // predecessor that dfs never reached (semi 0) is no path from the root.
                    v = v + 2; // object id -> vertex index
                    if (v < 0 || semi.getVal( v ) == 0) {
                        continue;
                    }

                    // eval returns the vertex with the smallest semi on v's path in the linked
                    // forest, so semi[w] ends as the minimum over all predecessors.
                    int u = eval( v );
                    if ( semi.getVal( u ) < semi.getVal( w ) ) {
                        semi.setVal( w, semi.getVal( u ) );
                    }
                }
                // Makes w the new head of the chain of vertex[semi[w]], with the old head as w's
                // next.
                bucket.setVal( w,  bucket.getVal(vertex.getVal( semi.getVal( w))) );
                bucket.setVal( vertex.getVal( semi.getVal( w)),  w );
                // Linking w under its DFS parent puts w's path into reach of later eval calls.
                link(  parent.getVal(w), w );
                // Each vertex in parent[w]'s chain has parent[w] as semi-dominator, so its
                // dominator is settled now; the chain is emptied afterwards.
                for ( int v =  bucket.getVal(parent.getVal( w ) ); v != -1 ; v = bucket.getVal(v))
                {
                    int u = eval( v );
                    if ( semi.getVal( u ) < semi.getVal( v ) ) {
                        dom.putKey(v, u);
                    } else{
                        dom.putKey(v, parent.getVal(w)); //for now dom = parent[w]; the pass below makes it exact
                    }
                }
                bucket.setVal( parent.getVal( w ), -1 );
            }
            // sets the dominators explicitly, using the numbering found
            for ( int i = 2; i <= n; i++ )
            {
                int w = vertex.getVal( i );
                // Runs in increasing DFS order, so dom[dom[w]] is already final when w is fixed.
                if ( dom.getKey(w) != vertex.getVal( semi.getVal( w ) ) ) {
                    dom.putKey(w, dom.getKey( dom.getKey(w) )); //dom=dom[dom]
                }
            }
            // The virtual root has no dominator.
            dom.putKey( r, 0 ); //dom[ r ] = 0;

            //clean up
            parent.clear();
            ancestor.clear();
            vertex.clear();
            label.clear();
            semi.clear();
            bucket.clear();

            //build the flat tree
            dom.initIncreaseVal(2, 0, objectSize);
            dom.putVal(0, -2);//-2 virtual to root object id , not reachable through inbound
            dom.putVal(1, ROOT_VALUE); //-1 real root objectId


            // getSuccessorsArr in FlatDominatorCacheTree binary-searches the keys, so after this
            // sort the entries must be ordered by key, with one parent's children side by side.
            dom.quickSort(2, dom.length -2);
            return new FlatDominatorCacheTree(dom, ROOT_VALUE, objCache);
        }

        /**
         * Iterative depth-first search with three parallel stacks (vertex, its successor array,
         * next successor position), so long reference chains don't use the thread's call stack. A
         * vertex gets its DFS number on first arrival. A successor is pushed only if still
         * unnumbered, after v is recorded as its parent. The root's successors are the GC roots;
         * every other vertex's come from outbound.getVals of its object id.
         */
        private void dfs(int root) throws Exception {  //fills parent[] and vertex[]
            int capacity = 2047;
            int size = 0;
            int[] currentElementStack = new int[capacity];
            int[] currentSuccessorStack = new int[capacity];
            Object[] successorsStack = new Object[capacity];

            int v = root;
            int successors[] = gcRootsArray;
            int currentSuccessor = 0;
            currentElementStack[size] = root;
            successorsStack[size] = successors;
            currentSuccessorStack[size] = currentSuccessor;
            size++;
            int index = 0;

            while (size > 0) {
                v = currentElementStack[size - 1];
                successors = (int[]) successorsStack[size - 1];
                currentSuccessor = currentSuccessorStack[size - 1];

                // Runs each time a frame is back on top, but numbers v only the first time.
                if (semi.getVal( v ) == 0) {
                    n++;
                    semi.setVal( v, n );
                    vertex.setVal( n, v );
                    label.setVal(v, v); /* Initialize label and ancestor for EVAL and LINK.  */
                    ancestor.setVal(v, 0);
                }

                if (currentSuccessor < successors.length) {
                    // Successor entries are object ids; +2 turns them into vertex indices.
                    int w = successors[currentSuccessor++]+2;
                    currentSuccessorStack[size - 1] = currentSuccessor;

                    //next node
                    if (semi.getVal( w) == 0) {
                        parent.setVal( w, v );
                        successors = outbound.getVals(w-2);
                        // All three stacks double together when full: 2047, then 4094, and so on.
                        if (size == capacity) {
                            int newCapacity = capacity << 1;
                            {
                                int[] newArr = new int[newCapacity];
                                System.arraycopy(currentElementStack, 0, newArr, 0, capacity);
                                currentElementStack = newArr;
                            }

                            {
                                int[] newArr = new int[newCapacity];
                                System.arraycopy(currentSuccessorStack, 0, newArr, 0, capacity);
                                currentSuccessorStack = newArr;
                            }

                            {
                                Object[] newSuccessorsArr = new Object[newCapacity];
                                System.arraycopy(successorsStack, 0, newSuccessorsArr, 0, capacity);
                                successorsStack = newSuccessorsArr;
                            }
                            capacity = newCapacity;
                        }
                        currentElementStack[size] = w;
                        successorsStack[size] = successors;
                        currentSuccessorStack[size] = 0;
                        size++;
                    }
                } else {
                    // All successors tried: the frame is popped and the parent frame resumes at
                    // its saved position.
                    size--;
                }
            }

        }

        /**
         * A GC root returns only -1, the virtual root, and its inbound references are ignored, so
         * roots are dominated only by vertex 1.
         */
        private int[] getPredecessors(int v) throws IOException {
            v -= 2; // vertex index -> object id
            if (gcRootsSet.get(v)) {
                return ROOT_VALUE_ARR;
            }
            return inbound.getVals(v);
        }

        /**
         * Path compression with an explicit stack. It first collects v and its ancestors until
         * reaching one whose ancestor is a forest root. Then, working from nearest the root, it
         * copies the lower-semi label downward and points each vertex at its grandparent.
         */
        private void compress(int v) {
            IntStack stack = new IntStack();
            while(ancestor.getVal(ancestor.getVal( v )) != 0) {
                stack.push(v);
                v = ancestor.getVal( v );
            }

            while(stack.size() > 0) {
                v = stack.pop();
                if ( semi.getVal( label.getVal( ancestor.getVal( v ) ) ) < semi.getVal( label.getVal( v ) ) ) {
                    label.setVal(v, label.getVal(ancestor.getVal( v ) ));
                }
                ancestor.setVal(v, ancestor.getVal( ancestor.getVal( v )));
            }
        }

        /**
         * Returns v itself when v is a forest root; otherwise it compresses and returns v's label,
         * the vertex of smallest semi on the path below the root.
         */
        private int eval( int v )
        {
            if ( ancestor.getVal( v ) == 0 )
                return v;
            compress( v );
            return label.getVal( v );
        }

        /**
         * Plain linking: w's forest parent becomes v, with no size balancing.
         */
        private void link( int v, int w )
        {
            ancestor.setVal( w, v );
        }
    }
}
