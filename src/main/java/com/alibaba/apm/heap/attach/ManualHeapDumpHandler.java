/*
 * Starts a heap dump when DumpServer allows it. It asks with "manual" for a manual dump, or with
 * the current time to the minute for an automatic one. The reply must be two comma-separated keys,
 * which go to Dumper.startObserver on a new thread so the call returns at once; the outcome is
 * logged and returned.
 */
package com.alibaba.apm.heap.attach;

import com.alibaba.apm.common.heap.HeapDumpHandler;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.heap.leak.DumpServer;
import com.alibaba.apm.heap.leak.Dumper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ManualHeapDumpHandler implements HeapDumpHandler {
    public boolean heapDump(final boolean isManual,final String desc){
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm");
        String dumpTimeStr = timeFormat.format(new Date());
        String param = isManual?"manual":dumpTimeStr;
        String canDump = DumpServer.canDump(param);
        boolean isDump = false;
        if(canDump != null && canDump.length() > 0){
            final String[] keys = canDump.split(",");
            // Any other reply, such as "a" or "a,b,c", counts as a refusal.
            if(keys.length == 2){
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        Dumper.startObserver(keys[0], keys[1]);
                    }
                });
                thread.start();
                isDump = true;
            }
        }
        if(isDump){
            TraceLogger.warn("suc to dump heap, ret:" + canDump + "，" + desc);
        }else {
            TraceLogger.warn("can't dump heap, ret:" + canDump + "，" + desc);
        }
        return isDump;
    }
}
