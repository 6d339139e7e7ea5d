/*
 * Holds heap summary totals plus lists of histogram rows, dominator-tree entries, threads and
 * local-variable references, and renders them as plain-text reports. Each report method wraps a
 * fresh StringBuilder in a Formatter, so literal appends and formatted rows land in one buffer in
 * call order. The histogram and dominator reports divide by totalSize, and the dominator report
 * also divides by totalLiveSize, so those totals should be set before rendering. The list getters
 * return the live lists and the setters replace them by reference.
 */
package com.alibaba.apm.heap.model;

import com.alibaba.apm.heap.utils.TypeUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * 统计信息
 */
public class TotalInfo {
    private long totalLiveSize;
    private long totalSize;
    private int totalInstance;

    /**
     * Every list starts empty, so calling a report on a fresh object prints only its headers.
     */
    private List<ObjectRefInfo> objectRefInfoList = new ArrayList<ObjectRefInfo>();
    private List<HistogramItem> histogramItemList = new ArrayList<HistogramItem>();
    private List<ThreadInfo> threadInfoList = new ArrayList<ThreadInfo>();
    private List<ObjectRefInfo> localRefList = new ArrayList<ObjectRefInfo>();


    public long getTotalLiveSize() {
        return totalLiveSize;
    }

    public void setTotalLiveSize(long totalLiveSize) {
        this.totalLiveSize = totalLiveSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getTotalInstance() {
        return totalInstance;
    }

    public void setTotalInstance(int totalInstance) {
        this.totalInstance = totalInstance;
    }

    public List<ObjectRefInfo> getObjectRefInfoList() {
        return objectRefInfoList;
    }

    public void setObjectRefInfoList(List<ObjectRefInfo> objectRefInfoList) {
        this.objectRefInfoList = objectRefInfoList;
    }

    public List<HistogramItem> getHistogramItemList() {
        return histogramItemList;
    }

    public void setHistogramItemList(List<HistogramItem> histogramItemList) {
        this.histogramItemList = histogramItemList;
    }

    public List<ThreadInfo> getThreadInfoList() {
        return threadInfoList;
    }

    public void setThreadInfoList(List<ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    public List<ObjectRefInfo> getLocalRefList() {
        return localRefList;
    }

    public void setLocalRefList(List<ObjectRefInfo> localRefList) {
        this.localRefList = localRefList;
    }

    public String getHistogram(){
        StringBuilder sb = new StringBuilder();
        sb.append("========histogram====================\n");
        sb.append("num     instances      #bytes      percent  class Name\n");
        sb.append("----------------------------------------\n");
        Formatter formatter = new Formatter(sb);
        // Rows are numbered from 0 in list order. Percent is bytes*100/totalSize in float, e.g.
        // 2,500 of 10,000 gives 25.00%; with totalSize 0 float division does not throw but prints
        // Infinity or NaN.
        for(int i=0;i< histogramItemList.size();i++){
            HistogramItem item = histogramItemList.get(i);
            formatter.format("%,2d  %,14d  %,14d  %4.2f%%  %s\n",
                    i,
                    item.getInstance(),
                    item.getBytes(),
                    item.getBytes()*100.0f/totalSize,
                    item.getClassName());
        }
        // The total line prints the stored totals rather than summing the rows above it.
        formatter.format("total  %,10d  %,14d  \n", totalInstance,totalSize);

        return sb.toString();
    }


    public String getDominator(){

        StringBuilder sb = new StringBuilder();
        sb.append("========Dominator Tree====================\n");
        sb.append("num  retain size(bytes)  percent  percent(live) class Name\n");

        Formatter formatter = new Formatter(sb);
        // Entries print in list order: a depth-0 entry opens a block with a separator line and its
        // number, and the deeper entries that follow it are drawn as its children.
        for(int i=0;i< objectRefInfoList.size();i++){
            ObjectRefInfo refInfo = objectRefInfoList.get(i);
            if(refInfo.getDepth() == 0){
                formatter.format("----------------------------------------\n");
                formatter.format("%-2s  %,18d   %4.2f%%   %4.2f%%   %s\n",
                        refInfo.getNum(),
                        refInfo.getRetainSize(),
                        refInfo.getRetainSize() * 100.0f/totalSize,
                        refInfo.getRetainSize() * 100.0f/totalLiveSize,
                        refInfo.getClassName());
            } else {
                // The indent is two spaces per depth level, e.g. depth 2 gives four spaces. It is
                // used both for the "|" connector line and before the "--" that joins the field
                // name and class name.
                StringBuilder skipString = new StringBuilder();
                for(int j=0;j< refInfo.getDepth();j++){
                    skipString.append("  ");
                }

                formatter.format("                                        %s|\n", skipString.toString());
                formatter.format("   %,18d   %4.2f%%   %4.2f%%   %s\n",
                        refInfo.getRetainSize(),
                        refInfo.getRetainSize() * 100.0f/totalSize,
                        refInfo.getRetainSize() * 100.0f/totalLiveSize,
                        skipString.toString() + "--" + refInfo.getFieldName() + refInfo.getClassName());
            }
        }

        return sb.toString();
    }

    public String getThreadStack(){
        StringBuilder sb = new StringBuilder();
        sb.append("========thread stack====================\n");
        Formatter formatter = new Formatter(sb);
        for(ThreadInfo threadInfo:threadInfoList){
            sb.append("\n----------------------------------------\n");
            formatter.format("%s [no.%s]  \n", TypeUtil.rename(threadInfo.getName()), threadInfo.getId());

            int j=0;
            // Frames print from the last list element to the first. j counts printed frames from 1
            // and sets the indent at one space each, so the fifth frame printed has five leading
            // spaces.
            for(int i = threadInfo.getStackInfoList().size() -1 ;i >= 0;i--){
                j++;
                StringBuilder stringBuilder = new StringBuilder();
                for(int k=0;k<j;k++){
                    stringBuilder.append(" ");
                }

                StackInfo stackInfo = threadInfo.getStackInfoList().get(i);
                formatter.format("%d  %s.%s(...) \n",j,stringBuilder.toString() + (TypeUtil.rename(stackInfo.getClassSignature())), stackInfo.getMethodName());
                // Frames with a null local list print only their method line.
                if(stackInfo.getLocalVarList()!=null){
                    for(Integer localId:stackInfo.getLocalVarList()){
                        // Each local id is checked against the whole localRefList, and every entry
                        // whose num matches prints its own line, so repeated nums give repeated
                        // lines.
                        for(ObjectRefInfo objectRefInfo:localRefList){
                            if(objectRefInfo.getNum() == localId){
                                formatter.format("%s holds %,d B \n", stringBuilder.toString() +  ( "   [local variable " + localId + "] " + objectRefInfo.getClassName()),objectRefInfo.getRetainSize());
                            }
                        }
                    }
                }
            }

        }

        return sb.toString();
    }
}
