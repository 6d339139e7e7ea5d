/*
 * Parses a binary heap snapshot and builds three reports in totalInfo: a class histogram, a tree
 * of the largest retained objects with field and local-variable names, and the stack locals of
 * threads that show up in that tree. The file holds sections in this order: a marker, class
 * records, a marker, thread records, a stream of reference records, a marker, then per-class size
 * and count. parse reads the sections in order, counts the reference records to size its
 * structures, then re-reads them from relationPos to build edge maps, a GC-root list and objCache,
 * and hands these to DominatorCacheTree. The report walk first marks large parent-child pairs in
 * relationShipMap, then re-scans the records for field indexes and the class section for field
 * names. All of this runs through shared instance maps, so the steps must run in the order parse
 * uses.
 */
package com.alibaba.apm.heap.analysis;

import com.alibaba.apm.heap.model.ClassInfo;
import com.alibaba.apm.heap.model.CountInfo;
import com.alibaba.apm.heap.model.HistogramItem;
import com.alibaba.apm.heap.model.ObjectRefInfo;
import com.alibaba.apm.heap.model.StackInfo;
import com.alibaba.apm.heap.model.ThreadInfo;
import com.alibaba.apm.heap.model.TotalInfo;
import com.alibaba.apm.heap.utils.BitField;
import com.alibaba.apm.heap.utils.CacheUtil;
import com.alibaba.apm.heap.utils.DominatorCacheTree;
import com.alibaba.apm.heap.utils.FlatDominatorTree;
import com.alibaba.apm.heap.utils.IntIndexMap;
import com.alibaba.apm.heap.utils.IntMap;
import com.alibaba.apm.heap.utils.IntMapArr;
import com.alibaba.apm.heap.utils.IntMapCache;
import com.alibaba.apm.heap.utils.Pair;
import com.alibaba.apm.heap.utils.SimpleBufferedRandomAccessInputStream;
import com.alibaba.apm.heap.utils.SimpleLogger;
import com.alibaba.apm.heap.utils.TypeUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State is filled by parse and never reset, so a second parse on the same instance adds to the
 * maps, thread list and totalInfo lists left by the first.
 */
public class JvmtiHeapParser {
    /**
     * Set from the class map size in parse. Report code treats an object id below this value as a
     * class id in its own right instead of looking its class up in objCache.
     */
    private int classCount = 0;
    /**
     * Sum of instance counts over all classes, set by histogram.
     */
    private int instanceCount = 0;
    /**
     * Sum of class sizes, set by histogram; it can exceed the int range because sizes may use the
     * overflow encoding.
     */
    private long totalSize = 0L;
    /**
     * Sum of retained sizes over every dominator root, set by getRefRelation; 1% of it becomes the
     * report filter.
     */
    private long liveTotalSize = 0L;

    /**
     * Section marker. It has its high bit set, so it reads as a negative int; parseClass relies on
     * that to tell a marker from a positive name length, and the record loops stop on it because
     * it is below 1.
     */
    private static final int ITEM_FLAG = 0xf0f0ff11;
    /**
     * Marks a block of field descriptors inside one class record; more than one block may follow a
     * class name.
     */
    private static final int FIELD_FLAG = 0xf0f0ff10;
    /**
     * Stored in place of a class size when the real size follows as two ints.
     */
    private static final int OVERFLOW_FLAG = 0xf0f0ff12;
    /**
     * Keyed by thread id. Reference records use that same number as the thread's object id
     * (threadTag), so a dominator node can be looked up here directly.
     */
    private Map<Integer, ThreadInfo> threadInfoMap;
    /**
     * Key is (parent id << 32) + child id. calcParent puts 0 for each pair it wants named, and
     * parseFieldIndex replaces that with the field index found in the records.
     */
    private Map<Long, Integer> relationShipMap = new HashMap<Long, Integer>(100);
    /**
     * File offset of the first reference record; passes that re-scan the records seek back to it.
     */
    private long relationPos = 0;
    /**
     * Key is (class id << 32) + field index. parseFieldIndex stores "" as a placeholder, and
     * parseFieldName replaces it with "[field name] ".
     */
    private Map<Long, String> fieldNameMap = new HashMap<Long, String>(100);
    /**
     * Ids of thread objects found among the reported roots; getThreadStack reads this list in the
     * same order.
     */
    private List<Integer> threadIdList = new ArrayList<Integer>();

    private TotalInfo totalInfo = new TotalInfo();


    /**
     * Returns what parse stored in totalInfo, so it is only meaningful after parse has run.
     */
    public String getHisto() {
        return totalInfo.getHistogram();
    }

    public String getDominator() {
        return totalInfo.getDominator();
    }

    public String getThreadStack(){
        return totalInfo.getThreadStack();
    }

    /**
     * Decodes exactly len bytes with the platform default charset; a len of 0 gives an empty
     * string.
     */
    private String readString(SimpleBufferedRandomAccessInputStream buffer, int len) throws IOException {
        byte[] bytes = new byte[len];
        buffer.read(bytes, 0, len);
        return new String(bytes);
    }

    /**
     * Each class record is a name length, the name, then zero or more FIELD_FLAG blocks (a count,
     * then for each field a name length and name and a signature length and signature). Class ids
     * are positions starting at 1. Field data is skipped here and read later by parseFieldName.
     */
    private Map<Integer, ClassInfo> parseClass(SimpleBufferedRandomAccessInputStream buffer) throws Exception {
        int classCount = buffer.getInt();
        int tag = 0;
        int classNameLen = 0;
        Map<Integer, ClassInfo> classMap = new HashMap<Integer, ClassInfo>(classCount);
        for (int i = 0; i < classCount; i++) {
            ClassInfo classInfo = new ClassInfo();
            // The int read after a class's field blocks is either the next class's name length or
            // the section marker. A positive value is reused as the name length, so no extra read
            // is made.
            if (tag > 0) {
                classNameLen = tag;
            } else {
                classNameLen = buffer.getInt();
            }
            classInfo.setClassSignature(readString(buffer, classNameLen));
            classInfo.setClassId(i + 1);
            classMap.put(classInfo.getClassId(), classInfo);
            tag = buffer.getInt();
            while (tag == FIELD_FLAG) {
                int fieldLen = buffer.getInt();
                for (int j = 0; j < fieldLen; j++) {
                    int fieldNameLen = buffer.getInt();
                    buffer.skipBytes(fieldNameLen);
                    int fieldSigLen = buffer.getInt();
                    buffer.skipBytes(fieldSigLen);
                }
                tag = buffer.getInt();
            }
        }
        // The last tag read is the marker after the class section; stepping back 4 bytes lets
        // parse read it again as its format check.
        long pos = buffer.getFilePointer();
        buffer.seek(pos-4);
        return classMap;
    }

    /**
     * A second walk of the class section, made after parseFieldIndex has stored placeholders. The
     * caller seeks to offset 4 so the leading marker is skipped. The field index runs from 0
     * across all FIELD_FLAG blocks of one class, e.g. class 3, field 2 gives key (3L << 32) + 2 =
     * 12884901890.
     */
    private void parseFieldName(SimpleBufferedRandomAccessInputStream buffer, Map<Integer, ClassInfo> classInfoMap) throws IOException {
        int classCount = buffer.getInt();
        int tag = 0;
        int classNameLen = 0;
        for (int i = 0; i < classCount; i++) {
            if (tag > 0) {
                classNameLen = tag;
            } else {
                classNameLen = buffer.getInt();
            }
            buffer.skipBytes(classNameLen);
            tag = buffer.getInt();
            int fieldIndex = 0;
            while (tag == FIELD_FLAG) {
                int fieldLen = buffer.getInt();
                for (int j = 0; j < fieldLen; j++) {
                    Long fieldId = (((long)(i+1) << 32)) + fieldIndex;
                    fieldIndex++;
                    String fieldName = fieldNameMap.get(fieldId);
                    // Only (class, field) pairs that the reference records marked get a name; all
                    // other fields are skipped byte for byte so the stream stays aligned.
                    if (fieldName == null) {
                        int fieldNameLen = buffer.getInt();
                        buffer.skipBytes(fieldNameLen);
                        int fieldSigLen = buffer.getInt();
                        buffer.skipBytes(fieldSigLen);
                    } else {
                        int fieldNameLen = buffer.getInt();
                        fieldName = "[field " +readString(buffer, fieldNameLen) + "] ";
                        int fieldSigLen = buffer.getInt();
                        buffer.skipBytes(fieldSigLen);
                        fieldNameMap.put(fieldId,fieldName);
                    }
                }
                tag = buffer.getInt();
            }
        }
    }

    /**
     * First pass over the reference records. Each record has five ints (type, class, object id,
     * referrer id, size), plus thread tag and depth for type 0x18, plus a field index for types 2
     * and 8. Any type outside 1..27 ends the section, and that int is consumed.
     */
    private CountInfo parseSize(SimpleBufferedRandomAccessInputStream buffer) {
        int objCount = 0;
        int refCount = 0;
        int gcRootCount = 0;
        while (buffer.hasRemaining()) {
            int type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            buffer.getInt();
            int objId = buffer.getInt();
            // objCount is the highest id seen, not a count of distinct objects, so objCache sized
            // objCount + 1 can be indexed by id.
            if (objId > objCount) {
                objCount = objId;
            }
            int refObjId = buffer.getInt();
            buffer.getInt();
            if (type == 0x18) {
                int threadTag = buffer.getInt();
                buffer.getInt();
                // A positive thread tag means a stack local reachable from a thread, stored later
                // as a thread-to-object edge; otherwise the object counts as a root.
                if (threadTag > 0) {
                    refCount++;
                } else {
                    gcRootCount++;
                }
            } else if (type == 2 || type == 8) {
                buffer.getInt();
            } else if (type > 20) {
                gcRootCount++;
            }
            // refCount sizes the edge maps. A thread record with a referrer counts twice, matching
            // the two edges parseRef stores for it.
            if (refObjId != 0) {
                refCount++;
            }
        }
        return new CountInfo(objCount, refCount, gcRootCount);
    }

    /**
     * One pass that fills in-memory edge maps, the root array and objCache. The root array is
     * sized from parseSize, and BitField keeps each root to one entry. Always returns 1.
     */
    private int parseRef(SimpleBufferedRandomAccessInputStream buffer, int[] gcRootArr, IntMapArr inbound, IntMapArr outbound, IntMapCache objCache) {
        BitField gcBitFieldSet = new BitField(objCache.length);//gcRoot 存在
        BitField objSet = new BitField(objCache.length); //对象是否存在
        int type = 0;
        int objCls = 0;
        int objId = 0;
        int refObjId = 0;
        int threadTag = 0;
        int depth = 0;
        int size = 0;
        int gcRootCount = 0;
        while (buffer.hasRemaining()) {
            type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            objCls = buffer.getInt();
            objId = buffer.getInt();
            refObjId = buffer.getInt();
            size = buffer.getInt();
            if (type == 0x18) {
                threadTag = buffer.getInt();
                depth = buffer.getInt();
                if (threadTag > 0) {
                    // The thread tag becomes an ordinary graph node, so the thread object
                    // dominates its locals in the tree.
                    inbound.putKeyVal(objId, threadTag);
                    outbound.putKeyVal(threadTag, objId);
                    ThreadInfo threadInfo = threadInfoMap.get(threadTag);
                    if (threadInfo != null) {
                        // The frame depth is kept so getRefRelation can attach the local to the
                        // matching StackInfo.
                        threadInfo.putLocal(objId, depth);
                    }
                } else if (!gcBitFieldSet.get(objId)) {
                    // threadTag <= 0
                    gcBitFieldSet.set(objId);
                    gcRootArr[gcRootCount++] = objId;
                }
            } else if (type == 2 || type == 8) {
                buffer.getInt();
            } else if (type > 20) {
                if (!gcBitFieldSet.get(objId)) {
                    gcBitFieldSet.set(objId);
                    gcRootArr[gcRootCount++] = objId;
                }
            }

            // The first record seen for an id fixes its class and size in objCache; later records
            // for the same id only add edges.
            if (!objSet.get(objId)) {
                objCache.putKeyVal(objId, objCls, size);
                objSet.set(objId);
            }
            if (refObjId != 0) {
                // inbound maps an object to its referrer and outbound maps the referrer to the
                // object; DominatorCacheTree receives both.
                inbound.putKeyVal(objId, refObjId);
                outbound.putKeyVal(refObjId, objId);
            }
        }
        return 1;
    }

    /**
     * Lean form for the file-cache path: only roots and objCache are filled, because parseInbound
     * and parseOutbound have already stored the edges. The referrer id is read and dropped. Always
     * returns 1.
     */
    private int parseRef(SimpleBufferedRandomAccessInputStream buffer, int[] gcRootArr, IntMapCache objCache) {
        BitField gcBitFieldSet = new BitField(objCache.length);//gcRoot 存在
        BitField objSet = new BitField(objCache.length); //对象是否存在
        int type = 0;
        int objCls = 0;
        int objId = 0;
        int threadTag = 0;
        int size = 0;
        int gcRootCount = 0;
        while (buffer.hasRemaining()) {
            type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            objCls = buffer.getInt();
            objId = buffer.getInt();
            buffer.getInt();
            size = buffer.getInt();
            if (type == 0x18) {
                threadTag = buffer.getInt();
                buffer.getInt();
                if (threadTag <= 0) {
                    if (!gcBitFieldSet.get(objId)) {
                        gcBitFieldSet.set(objId);
                        gcRootArr[gcRootCount++] = objId;
                    }
                }
            } else if (type == 2 || type == 8) {
                buffer.getInt();
            } else if (type > 20) {
                if (!gcBitFieldSet.get(objId)) {
                    gcBitFieldSet.set(objId);
                    gcRootArr[gcRootCount++] = objId;
                }
            }

            if (!objSet.get(objId)) {
                objCache.putKeyVal(objId, objCls, size);
                objSet.set(objId);
            }
        }
        return 1;
    }

    /**
     * Re-scans the reference records for field indexes, but only for the parent-child pairs that
     * calcParent marked. Records of other types pass after their five ints.
     */
    private void parseFieldIndex(SimpleBufferedRandomAccessInputStream buffer,IntMapCache objCache) throws IOException {
        int objId = 0;
        int refObjId = 0;
        while (buffer.hasRemaining()) {
            int type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            buffer.getInt();
            objId = buffer.getInt();
            refObjId = buffer.getInt();
            buffer.getInt();
            if (type == 0x18) {
                // Skips the thread tag and depth; thread locals carry no field index.
                buffer.skipBytes(8);
                continue;
            } else if (type == 2 || type == 8) {
                int index = buffer.getInt();
                if (refObjId > 0) {
                    Long relationId = (((long)refObjId << 32)) + objId;
                    Integer ref = relationShipMap.get(relationId);
                    if (ref != null) {
                        // The field index belongs to the referrer's class. Class ids come from
                        // objCache, except that an id below classCount is used as the class id
                        // itself.
                        int classId = objCache.getKey(refObjId);
                        if (refObjId < classCount) {
                            classId = refObjId;
                        }
                        long fieldIndex = (((long)classId << 32)) + index;
                        // The placeholder tells parseFieldName which field names to read from the
                        // class section.
                        fieldNameMap.put(fieldIndex,"");
                        relationShipMap.put(relationId, index);
                    }
                }
            }
        }
    }

    /**
     * Builds the object-to-referrer edges in a file-backed map under the cache path, with capacity
     * refCount. This path also records thread local depths, because the lean parseRef that runs
     * after it does not.
     */
    private IntIndexMap parseInbound(SimpleBufferedRandomAccessInputStream buffer, CountInfo countInfo) throws IOException {
        IntIndexMap intMap = new IntIndexMap(CacheUtil.getCacheFilePath()+ "/inbound", countInfo.getRefCount());
        int type = 0;
        int objId = 0;
        int refObjId = 0;
        int threadTag = 0;
        int depth = 0;
        while (buffer.hasRemaining()) {
            type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            buffer.getInt();
            objId = buffer.getInt();
            refObjId = buffer.getInt();
            buffer.getInt();
            if (type == 0x18) {
                threadTag = buffer.getInt();
                depth = buffer.getInt();
                if (threadTag > 0) {
                    intMap.putKeyVal(objId, threadTag);
                    ThreadInfo threadInfo = threadInfoMap.get(threadTag);
                    if (threadInfo != null) {
                        threadInfo.putLocal(objId, depth);
                    }
                }
            } else if (type == 2 || type == 8) {
                buffer.getInt();
            }


            if (refObjId != 0) {
                intMap.putKeyVal(objId, refObjId);
            }
        }
        // Called after all puts and before the map is returned; parseByArr makes the same call
        // before handing its maps to DominatorCacheTree.
        intMap.mapData();
        return intMap;
    }

    /**
     * Same record walk as parseInbound with the edge direction reversed (referrer or thread to
     * object), stored under a separate cache file. Depths are not recorded here.
     */
    private IntMap parseOutbound(SimpleBufferedRandomAccessInputStream buffer, CountInfo countInfo) throws IOException {
        IntIndexMap intMap = new IntIndexMap(CacheUtil.getCacheFilePath()+ "/outbound", countInfo.getRefCount());
        int type = 0;
        int objId = 0;
        int refObjId = 0;
        int threadTag = 0;
        while (buffer.hasRemaining()) {
            type = buffer.getInt();
            if (type < 1 || type > 27) {
                break;
            }
            buffer.getInt();
            objId = buffer.getInt();
            refObjId = buffer.getInt();
            buffer.getInt();
            if (type == 0x18) {
                threadTag = buffer.getInt();
                buffer.getInt();
                if (threadTag > 0) {
                    intMap.putKeyVal(threadTag, objId);
                }
            } else if (type == 2 || type == 8) {
                buffer.getInt();
            }
            if (refObjId != 0) {
                intMap.putKeyVal(refObjId, objId);
            }
        }
        intMap.mapData();
        return intMap;
    }

    /**
     * Reads a (size, count) pair for each class in id order 1..classCount. The table comes right
     * after the marker that follows the reference records.
     */
    private void parseClassSpace(SimpleBufferedRandomAccessInputStream buffer, Map<Integer, ClassInfo> classInfoMap) throws Exception {

        int size = 0;
        int count = 0;
        int classCount = classInfoMap.size();
        for (int i = 0; i < classCount; i++) {
            ClassInfo classInfo = classInfoMap.get(i + 1);
            try {
                size = buffer.getInt();
                if (size == OVERFLOW_FLAG) {
                    long first = buffer.getInt();
                    long second = buffer.getInt();
                    // The size is rebuilt from two ints: the first is shifted left 31 bits and
                    // masked, then the second is added. For example first = 1 and second = 5 give
                    // 2147483648 + 5 = 2147483653.
                    long totalSize = (((first << 31) & 0xffffffff8000000L) + second);
                    classInfo.setSize(totalSize);
                    System.out.println("err class:" + (i+1) + ",first:" + first + "," + second);
                } else {
                    classInfo.setSize(size);
                }
                count = buffer.getInt();
                classInfo.setCount(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each thread is a name length and name, id, state, and frame count, then a class signature
     * and method name for each frame. On failure, threads read so far stay in the map and parse
     * carries on from the current position.
     */
    private void parseThread(SimpleBufferedRandomAccessInputStream buffer) throws Exception {
        int threadCount = buffer.getInt();
        threadInfoMap = new HashMap<Integer, ThreadInfo>(threadCount * 2);
        try {
            for (int i = 0; i < threadCount; i++) {
                ThreadInfo threadInfo = new ThreadInfo();
                int len = buffer.getInt();
                threadInfo.setName(readString(buffer, len));
                int id = buffer.getInt();
                threadInfo.setId(id);
                threadInfo.setState(buffer.getInt());
                int stackCount = buffer.getInt();
                for (int j = 0; j < stackCount; j++) {
                    StackInfo stackInfo = new StackInfo();
                    int classNameLen = buffer.getInt();
                    stackInfo.setClassSignature(readString(buffer, classNameLen));
                    int methodNameLen = buffer.getInt();
                    stackInfo.setMethodName(readString(buffer, methodNameLen));
                    threadInfo.getStackInfoList().add(stackInfo);
                }
                threadInfoMap.put(id, threadInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private FlatDominatorTree parseByFileCache(SimpleBufferedRandomAccessInputStream buffer, CountInfo countInfo, IntMapCache objCache, long pos) throws Exception {
        // Sized by parseSize's upper bound; deduplication leaves unused zero slots at the end.
        int[] gcRootArrs = new int[countInfo.getGcRootCount()];
        IntMap inbound = null;
        IntMap outbound = null;
        buffer.seek(pos);
        // Three passes start at the same offset: inbound edges, outbound edges, then roots and
        // objCache.
        inbound = parseInbound(buffer, countInfo);
        buffer.seek(pos);
        outbound = parseOutbound(buffer, countInfo);
        buffer.seek(pos);
        parseRef(buffer, gcRootArrs, objCache);
        int gcRootLen = 0;
        // parseRef has consumed the record terminator, so the next int should be the marker; a
        // mismatch is only printed.
        int flag = buffer.getInt();
        if (flag!= ITEM_FLAG) {
            System.out.println("err format");
        }
        // Object ids are nonzero, so the first zero marks the end of the roots. If no zero is
        // found, or the zero is at index 0, gcRootLen stays 0 and the whole array is kept.
        for (int i = 0; i < gcRootArrs.length; i++) {
            if (gcRootArrs[i]==0) {
                gcRootLen = i;
                break;
            }
        }
        int gcRootCount = ((gcRootLen > 0) ? gcRootLen : gcRootArrs.length);
        int[] gcRootArr = Arrays.copyOf(gcRootArrs, gcRootCount);
        FlatDominatorTree flatDominatorTree = DominatorCacheTree.calculate(inbound, outbound, gcRootArr, objCache);
        // The edge maps are cleared once the tree is built; only the tree and objCache are used
        // after this.
        inbound.clear();
        outbound.clear();
        return flatDominatorTree;
    }

    /**
     * In-memory variant: one parseRef pass fills both edge arrays, roots and objCache. The roots
     * are then trimmed with the same rule as parseByFileCache.
     */
    private FlatDominatorTree parseByArr(SimpleBufferedRandomAccessInputStream buffer, CountInfo countInfo, IntMapCache objCache, long pos) throws Exception {
        IntMapArr inbound = new IntMapArr(countInfo.getRefCount());
        IntMapArr outbound = new IntMapArr(countInfo.getRefCount());
        int[] gcRootArrs = new int[countInfo.getGcRootCount()];
        buffer.seek(pos);
        parseRef(buffer, gcRootArrs, inbound, outbound, objCache);
        inbound.mapData();
        outbound.mapData();
        int gcRootLen = 0;
        for (int i = 0; i < gcRootArrs.length; i++) {
            if (gcRootArrs[i]==0) {
                gcRootLen = i;
                break;
            }
        }
        int gcRootCount = ((gcRootLen > 0) ? gcRootLen : gcRootArrs.length);
        int[] gcRootArr = Arrays.copyOf(gcRootArrs, gcRootCount);
        return DominatorCacheTree.calculate(inbound, outbound, gcRootArr, objCache);
    }

    /**
     * Returns false, after closing the stream, if any of the three section markers is missing.
     * Otherwise it builds all reports in totalInfo and returns true.
     */
    public boolean parse(File f) throws Exception {
        SimpleBufferedRandomAccessInputStream buffer = new SimpleBufferedRandomAccessInputStream(new RandomAccessFile(f, "r"));
        int flag = buffer.getInt();
        if (flag != ITEM_FLAG) {
            System.out.println("err format");
            SimpleLogger.writeLog(SimpleLogger.getLogPath(),"err format");
            buffer.close();
            return false;
        }
        Map<Integer, ClassInfo> classInfoMap = parseClass(buffer);
        classCount = classInfoMap.size();
        // parseClass stepped back 4 bytes, so this reads the marker that follows the class
        // section.
        flag = buffer.getInt();
        if (flag != ITEM_FLAG) {
            System.out.println("err format");
            SimpleLogger.writeLog(SimpleLogger.getLogPath(),"err format");
            buffer.close();
            return false;
        }
        parseThread(buffer);
        // Start of the reference records. Every later pass over the records seeks back here.
        long pos = relationPos = buffer.getFilePointer();
        CountInfo countInfo = parseSize(buffer);
        // parseSize consumed the terminating int, so this reads the int after it, which must be
        // the marker.
        flag = buffer.getInt();
        if (flag != ITEM_FLAG) {
            System.out.println("err format");
            SimpleLogger.writeLog(SimpleLogger.getLogPath(),"err format");
            buffer.close();
            return false;
        }
        parseClassSpace(buffer, classInfoMap);
        // File-backed class and size table indexed by object id, from 0 to the highest id.
        IntMapCache objCache = new IntMapCache(CacheUtil.getCacheFilePath()+"/objCache", 0, countInfo.getObjCount() + 1);
        FlatDominatorTree flatDominatorTree = null;
        String msg = String.format("objCount: %d, refCount: %d \n", countInfo.getObjCount(), countInfo.getRefCount());
        SimpleLogger.writeLog(SimpleLogger.getLogPath(),msg);
        long heapSize = Runtime.getRuntime().maxMemory();
        // Picks in-memory arrays when there are more than 30 heap bytes per reference. For
        // example, a 4 GiB max heap with 100,000,000 references gives about 42 and uses arrays;
        // 200,000,000 references gives about 21 and uses the file cache.
        if (heapSize / countInfo.getRefCount() > 30) {
            flatDominatorTree = parseByArr(buffer, countInfo, objCache, pos);
        } else {
            // heap too small for in-memory arrays, fall back to the file cache
            SimpleLogger.writeLog(SimpleLogger.getLogPath(),"useFileCache:true\n");
            System.out.println(String.format("\r object Count: %,d, refer Count: %,d, too much object, no enough memory, use file cache to calculate.", countInfo.getObjCount(), countInfo.getRefCount()));
            flatDominatorTree = parseByFileCache(buffer, countInfo, objCache, pos);
        }
        // The tree's top-level nodes are the successors of the virtual node -1; they are sorted by
        // retained size before being reported.
        int[] roots = flatDominatorTree.getSuccessorsArr(-1);
        flatDominatorTree.sortByTotalSize(roots);
        histogram(totalInfo, classInfoMap);
        // getRefRelation must run before getThreadStack: it fills threadIdList and attaches locals
        // to stack frames.
        getRefRelation(totalInfo, buffer, roots, flatDominatorTree, objCache, classInfoMap);
        getThreadStack(totalInfo,objCache,classInfoMap,flatDominatorTree);
        flatDominatorTree.clear();
        buffer.close();
        return true;
    }

    /**
     * Sorts all classes by size, largest first, then sums every class into the totals. Only the
     * first 20 classes become histogram items.
     */
    private void histogram(TotalInfo totalInfo, Map<Integer, ClassInfo> classInfoMap) {

        Collection<ClassInfo> classInfoCollection = classInfoMap.values();
        List<ClassInfo> sortClassList = new ArrayList<ClassInfo>(classInfoCollection.size());
        for (ClassInfo classInfo : classInfoCollection) {
            sortClassList.add(classInfo);
        }
        Collections.sort(sortClassList, new Comparator<ClassInfo>() {
            @Override
            public int compare(ClassInfo o1, ClassInfo o2) {
                // Casting a long difference to int could overflow, so it is clamped. For sizes
                // 3,000,000,000 and 1, the difference is about -3e9, which becomes
                // Integer.MIN_VALUE, so the larger class still sorts first.
                if (o1.getSize() > Integer.MAX_VALUE || o2.getSize() > Integer.MAX_VALUE) {
                    long diff = o2.getSize() - o1.getSize();
                    if (diff > Integer.MAX_VALUE) {
                        return Integer.MAX_VALUE;
                    } else if (diff < Integer.MIN_VALUE) {
                        return Integer.MIN_VALUE;
                    }
                }
                return (int) (o2.getSize() - o1.getSize());
            }
        });
        totalSize = 0;
        instanceCount = 0;
        for (ClassInfo classInfo : sortClassList) {
            // A negative size is printed but still added to the totals.
            if (classInfo.getSize() < 0) {
                System.out.println("err size:" + classInfo.getSize() + "," + classInfo.getClassSignature() + "," + classInfo.getClassId() + "\n");
            }
            totalSize = totalSize + classInfo.getSize();
            instanceCount = instanceCount + classInfo.getCount();
        }
        int len = 20;
        if (sortClassList.size() < 20) {
            len = sortClassList.size();
        }
        totalInfo.setTotalSize(totalSize);
        totalInfo.setTotalInstance(instanceCount);
        for (int i = 0; i < len; i++) {
            ClassInfo classInfo = sortClassList.get(i);
            HistogramItem histogramItem = new HistogramItem();
            histogramItem.setBytes(classInfo.getSize());
            histogramItem.setInstance(classInfo.getCount());
            histogramItem.setClassName(TypeUtil.rename(classInfo.getClassSignature()));
            totalInfo.getHistogramItemList().add(histogramItem);
        }
    }

    /**
     * Reports up to 100 top roots. The field-name passes run here because they need the pairs that
     * calcParent marks, and those exist only once the tree and filter are known.
     */
    private void getRefRelation(TotalInfo totalInfo, SimpleBufferedRandomAccessInputStream buffer, int[] roots, FlatDominatorTree flatDominatorTree, IntMapCache objCache, Map<Integer, ClassInfo> classInfoMap) throws IOException {
        int id;
        int len = 100;
        if (roots.length < len) {
            len = roots.length;
        }
        liveTotalSize = 0;
        // The live total covers every root, not just the reported ones.
        for (int i = 0; i < roots.length; i++) {
           id = roots[i];
           liveTotalSize += flatDominatorTree.getRetainSize(id);
        }

        totalInfo.setTotalLiveSize(liveTotalSize);
        // Nodes must retain more than 1% of the live total to be reported; with 500,000,000 live
        // bytes, the filter is 5,000,000.
        long filterValue = liveTotalSize/100;
        Map<Integer,List<Pair<Integer,String>>> relationMap = new HashMap<Integer, List<Pair<Integer, String>>>();

        for (int i = 0; i < len; i++) {
            id = roots[i];
            calcParent(id,1,filterValue,flatDominatorTree,relationMap);
        }
        long value;
        // parse field relations
        buffer.seek(relationPos);
        parseFieldIndex(buffer,objCache);
        // Offset 4 skips the leading marker so parseFieldName starts at the class count.
        buffer.seek(4);
        parseFieldName(buffer,classInfoMap);

        for (int i = 0; i < len; i++) {
            id = roots[i];
            value = flatDominatorTree.getRetainSize(id);
            if (value > filterValue) {
                int classId = objCache.getKey(id);
                // An id between 1 and classCount is a class object, and its own id is the class
                // id.
                if (id < classCount && id > 0) {
                    classId = id;
                }
                String name = TypeUtil.rename(classInfoMap.get(classId).getClassSignature());
                boolean isThreadLocal = false;
                boolean isArray= false;
                // A root that is a thread object gets its id added to the name, and its children
                // are reported as locals.
                ThreadInfo threadInfo = threadInfoMap.get(id);
                if (threadInfo != null) {
                    threadIdList.add(id);
                    isThreadLocal = true;
                    name = name +" [no."+id+"]";
                } else if (name.endsWith("]")) {
                    int[] child = flatDominatorTree.getSuccessorsArr(id);
                    if (child.length > 0) {
                        name = name.substring(0,name.length()-1) + child.length + "]";
                        if (child.length>1000) {
                            isArray = true;
                        }
                    }
                }
                ObjectRefInfo objectRefInfo = new ObjectRefInfo();
                // For roots num is the rank in the sorted list; for deeper nodes it is the object
                // id.
                objectRefInfo.setNum(i);
                objectRefInfo.setRetainSize(value);
                objectRefInfo.setDepth(0);
                objectRefInfo.setClassName(name);
                totalInfo.getObjectRefInfoList().add(objectRefInfo);
                getRefRelation(totalInfo, 1, id, filterValue, flatDominatorTree, objCache, classInfoMap,isThreadLocal,isArray);
            }
        }
    }

    /**
     * Adds the children of parent that pass the filter at this depth, naming each by field or
     * local variable, and recurses down to depth 5.
     */
    private void getRefRelation(TotalInfo totalInfo, int depth, int parent, long filterValue, FlatDominatorTree flatDominatorTree, IntMapCache objCache, Map<Integer, ClassInfo> classInfoMap, boolean isThreadLocal, boolean isArray) {
        long value;
        int parentClassId = objCache.getKey(parent);
        if (parent < classCount) {
            parentClassId = parent;
        }
        int[] children = flatDominatorTree.getSuccessorsArr(parent);
        flatDominatorTree.sortByTotalSize(children);
        // number of children above the filter
        int passCount = 0;
        for (int i : children) {
            value = flatDominatorTree.getRetainSize(i);
            if (value > filterValue) {
                passCount++;
                int classId = objCache.getKey(i);
                if (i < classCount) {
                    classId = i;
                }
                String fieldName = "";
                String name = TypeUtil.rename(classInfoMap.get(classId).getClassSignature());
                // Children of a thread are stack locals. Each one is added to the StackInfo at its
                // recorded frame depth, when that frame exists, for getThreadStack.
                if (isThreadLocal) {
                    ThreadInfo threadInfo = threadInfoMap.get(parent);
                    if (threadInfo != null) {
                        Map<Integer, Integer> localMap = threadInfo.getLocalDepth();
                        if (localMap != null) {
                            Integer d = localMap.get(i);
                            if (d != null) {
                                List<StackInfo> stackInfoList = threadInfo.getStackInfoList();
                                if (stackInfoList != null && stackInfoList.size() > d) {
                                    StackInfo stackInfo = stackInfoList.get(d);
                                    if (stackInfo != null) {
                                        stackInfo.addLocalVar(i);
                                    }
                                }
                            }
                        }
                    }
                    fieldName = "[local variable " + i + "] ";
                } else {
                    // The field index is found through the pair key, then the name through the
                    // parent's class. If no name was stored, the field name stays empty.
                    Long relationId = (((long)parent << 32)) + i;
                    Integer index = relationShipMap.get(relationId);
                    if (index != null) {
                        long fieldIndex = (((long)parentClassId << 32)) + index;
                        String fName = fieldNameMap.get(fieldIndex);
                        if (fName != null) {
                            fieldName = fName;
                        }
                    }
                }
                boolean curIsArray = false;
                if (name != null && name.endsWith("]")) {
                    int[] child = flatDominatorTree.getSuccessorsArr(i);
                    if (child.length > 0) {
                        name = name.substring(0,name.length()-1) + child.length + "]";
                        if (child.length>1000) {
                            curIsArray = true;
                        }
                    }
                }
                ObjectRefInfo objectRefInfo = new ObjectRefInfo();
                objectRefInfo.setNum(i);
                objectRefInfo.setRetainSize(value);
                objectRefInfo.setDepth(depth);
                objectRefInfo.setClassName(name);
                objectRefInfo.setFieldName(fieldName);
                totalInfo.getObjectRefInfoList().add(objectRefInfo);
                // Stops after depth 5, which matches the depth calcParent marks, so every pair
                // visited here was marked for field lookup.
                if (depth < 5) {
                    getRefRelation(totalInfo, depth + 1, i, filterValue, flatDominatorTree, objCache, classInfoMap,false, curIsArray);
                }
            }
        }
        // When a large array dominates only small elements, none pass the filter; the first child
        // in sorted order is shown so the array's content type stays visible.
        if (passCount==0 &&  isArray && children.length > 0) {
            int i = children[0];
            int classId = objCache.getKey(i);
            if (i < classCount) {
                classId = i;
            }
            value = flatDominatorTree.getRetainSize(i);
            String name = TypeUtil.rename(classInfoMap.get(classId).getClassSignature());
            ObjectRefInfo objectRefInfo = new ObjectRefInfo();
            objectRefInfo.setNum(i);
            objectRefInfo.setRetainSize(value);
            objectRefInfo.setDepth(depth);
            objectRefInfo.setClassName(name);
            objectRefInfo.setFieldName("");
            totalInfo.getObjectRefInfoList().add(objectRefInfo);
        }
    }

    /**
     * Marks every parent-child pair above the filter, down to depth 5, in relationShipMap so that
     * parseFieldIndex keeps field indexes only for them. A child of a pair marked at depth 5 is
     * still visited at depth 6, but no pairs are marked there.
     */
    private void calcParent(int parent,int depth, long filterValue, FlatDominatorTree flatDominatorTree, Map<Integer, List<Pair<Integer, String>>> relationMap) {
        long value;
        int[] children = flatDominatorTree.getSuccessorsArr(parent);
        flatDominatorTree.sortByTotalSize(children);
        for (int i : children) {
            value = flatDominatorTree.getRetainSize(i);
            if (value > filterValue && depth <= 5) {
                Long l = (((long)parent << 32)) + i;
                relationShipMap.put(l, 0);
                calcParent(i,depth + 1,filterValue,flatDominatorTree,relationMap);
            }
        }
    }

    /**
     * For each reported thread, lists the locals that getRefRelation attached to its frames,
     * walking frames from the highest index down to 0, with class name and retained size.
     */
    private void getThreadStack(TotalInfo totalInfo,IntMapCache objCache, Map<Integer, ClassInfo> classInfoMap,FlatDominatorTree flatDominatorTree) {
        for (int threadId : threadIdList) {
            ThreadInfo threadInfo = threadInfoMap.get(threadId);
            totalInfo.getThreadInfoList().add(threadInfo);
            for (int i = threadInfo.getStackInfoList().size() - 1; i >= 0; i--) {
                StackInfo stackInfo = threadInfo.getStackInfoList().get(i);
                if (stackInfo.getLocalVarList() != null) {
                    for (Integer localId : stackInfo.getLocalVarList()) {
                        int cId = objCache.getKey(localId);
                        // Same class-id rule as in getRefRelation: an id between 1 and classCount
                        // is its own class id.
                        if (localId < classCount && localId > 0) {
                            cId = localId;
                        }
                        long value = flatDominatorTree.getRetainSize(localId);
                        String name = TypeUtil.rename(classInfoMap.get(cId).getClassSignature());
                        ObjectRefInfo refInfo = new ObjectRefInfo();
                        refInfo.setClassName(name);
                        refInfo.setRetainSize(value);
                        refInfo.setNum(localId);
                        totalInfo.getLocalRefList().add(refInfo);
                    }
                }
            }
        }
    }
}
