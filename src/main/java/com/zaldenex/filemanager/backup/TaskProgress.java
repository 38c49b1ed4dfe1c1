/*
 * Accumulates item and byte counts for one CommandTask and turns them into display values. The
 * task adds to the totals while preparing and records each item's outcome with addResult. Display
 * methods read item counts when indeterminate is set and byte counts otherwise, while text getters
 * such as getTitle and getPath forward to the owning task. getDisplayTotal sets the unit flag that
 * getDisplayProgressValue reads, so it must run first for the two values to agree.
 */
package com.zaldenex.filemanager.backup;

import android.content.Context;

import com.zaldenex.filemanager.local.FileUtils;

import java.util.ArrayList;

/**
 * Progress counters for a CommandTask. processedCount counts items that already have a result;
 * totalCount is the item count they are measured against.
 */
public class TaskProgress {

    public enum ItemResult {
        SUCCESS, FAILURE, SKIPPED
    }

    private CommandTask owner;
    private boolean indeterminate;

    private int processedCount;
    private int succeededCount;
    private int failedCount;
    private int skippedCount;
    private int totalCount;

    private long totalBytes;
    private long doneBytes;
    private long totalSizeReport;

    private ArrayList<String> failedNames;
    private ArrayList<String> skippedNames;

    /**
     * True when the byte total exceeds int range, in which case both display values are in
     * kilobytes. It is written only by getDisplayTotal.
     */
    private boolean useKilobytes;

    public TaskProgress(CommandTask owner) {
        this.owner = owner;
        processedCount = 0;
        succeededCount = 0;
        failedCount = 0;
        skippedCount = 0;
        totalCount = 0;
        totalBytes = 0;
        doneBytes = 0;
        totalSizeReport = 0;
        indeterminate = false;
        failedNames = new ArrayList<String>();
        skippedNames = new ArrayList<String>();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public String getTitle() {
        return owner.getTitle();
    }

    public String getPath() {
        return owner.getSourceName();
    }

    public String getSubtitle() {
        return owner.getSourceLabel();
    }

    public String getCountText() {
        return owner.getTargetName();
    }

    public String getDetailText() {
        return owner.getTargetLabel();
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void addTotalBytes(long totalBytes) {
        this.totalBytes += totalBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void addTotalCount(int count) {
        this.totalCount += count;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public void addDoneBytes(long doneBytes) {
        this.doneBytes += doneBytes;
    }

    /**
     * Each call adds count to processedCount and to exactly one outcome counter, so processedCount
     * equals succeeded plus failed plus skipped.
     */
    public void addResult(ItemResult result, int count) {
        this.processedCount += count;
        switch (result) {
            case SUCCESS:
                this.succeededCount += count;
                break;
            case FAILURE:
                this.failedCount += count;
                break;
            case SKIPPED:
                this.skippedCount += count;
                break;
        }
    }

    public int getProcessedCount() {
        return processedCount;
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public void setReportSize(long totalIn) {
        this.totalSizeReport = totalIn;
    }

    public void addFailedName(String name) {
        failedNames.add(name);
    }

    public ArrayList<String> getFailedNames() {
        return failedNames;
    }

    public void addSkippedName(String name) {
        skippedNames.add(name);
    }

    public ArrayList<String> getSkippedNames() {
        return skippedNames;
    }

    public String formatProgress(Context context) {
        String done = FileUtils.toSizeString(context, getDoneBytes());
        String total = FileUtils.toSizeString(context, getTotalBytes());
        String format = String.format("%s / %s", done, total);
        return format;
    }

    public String getCountSummary() {
        return getProcessedCount() + " / " + getTotalCount();
    }

    /**
     * In byte mode the unit follows useKilobytes from the last getDisplayTotal call. For example,
     * 3,000,000 bytes done reads as 2929 when kilobytes are in use.
     */
    public int getDisplayProgressValue() {
        int done;
        if (indeterminate) {
            done = getProcessedCount();
        } else if (useKilobytes) {
            done = (int) (doneBytes / 1024);
        } else {
            done = (int) doneBytes;
        }
        return done;
    }

    /**
     * Uses item counts in indeterminate mode and bytes otherwise, and a zero total leaves "0%".
     * For example, 512 of 2048 bytes formats as 25.00 with two decimals.
     */
    public String getPercentText() {
        String percent = "0%";
        if (indeterminate) {
            if (totalCount > 0)
                percent = String.format("%.2f%%",
                        (float) getProcessedCount() / getTotalCount() * 100.0f);
        } else {
            if (totalBytes > 0)
                percent = String.format("%.2f%%",
                        (float) getDoneBytes() / getTotalBytes() * 100.0f);
        }
        return percent;
    }

    public int getDisplayTotal() {
        int total;
        if (indeterminate) {
            total = getTotalCount();
        } else if (totalBytes > Integer.MAX_VALUE) {
            useKilobytes = true;
            total = (int) (totalBytes / 1024);
        } else {
            useKilobytes = false;
            total = (int) totalBytes;
        }
        return total;
    }
}
