/*
 * A serializable pair of counts, open-source files and total files. Equality compares both values,
 * so two instances built from the same counts are equal and hash alike.
 */
package com.vallevia.reporter.plugin.object;

import java.io.Serializable;

public class FileStatistic implements Serializable {

    private long ossFiles;
    private long totalFiles;

    public FileStatistic() {
        super();
    }

    public FileStatistic(final long ossFiles, final long totalFiles) {
        super();
        this.ossFiles = ossFiles;
        this.totalFiles = totalFiles;
    }

    public long getOssFiles() {
        return ossFiles;
    }

    public void setOssFiles(final long ossFiles) {
        this.ossFiles = ossFiles;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(final long totalFiles) {
        this.totalFiles = totalFiles;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileStatistic)) {
            return false;
        }

        final FileStatistic that = (FileStatistic) o;

        if (ossFiles != that.ossFiles) {
            return false;
        }
        return totalFiles == that.totalFiles;

    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the two
        // with 31. For ossFiles 1 and totalFiles 2 this gives 31*1+2 = 33.
        int result = (int) (ossFiles ^ (ossFiles >>> 32));
        result = 31 * result + (int) (totalFiles ^ (totalFiles >>> 32));
        return result;
    }

}
