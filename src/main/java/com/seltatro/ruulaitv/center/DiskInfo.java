package com.seltatro.ruulaitv.center;

/**
 * One disk of the TV service as the setting tab shows it; sizes are in bytes.
 */
public class DiskInfo {
    private String title;
    /**
     * Both sizes are in bytes because SettingFragment passes them straight to
     * Formatter.formatFileSize.
     */
    private long avaliableSize;
    private long totalSize;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAvaliableSize() {
        return avaliableSize;
    }

    public void setAvaliableSize(long avaliableSize) {
        this.avaliableSize = avaliableSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
