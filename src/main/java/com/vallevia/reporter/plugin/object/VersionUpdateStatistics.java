/*
 * A serializable pair of counts, up-to-date and not up-to-date, compared by value over both
 * fields.
 */
package com.vallevia.reporter.plugin.object;

import java.io.Serializable;

public class VersionUpdateStatistics implements Serializable {

    private long upToDate;
    private long notUpToDate;

    public long getUpToDate() {
        return upToDate;
    }

    public void setUpToDate(final long upToDate) {
        this.upToDate = upToDate;
    }

    public long getNotUpToDate() {
        return notUpToDate;
    }

    public void setNotUpToDate(final long notUpToDate) {
        this.notUpToDate = notUpToDate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VersionUpdateStatistics)) {
            return false;
        }

        final VersionUpdateStatistics that = (VersionUpdateStatistics) o;

        if (notUpToDate != that.notUpToDate) {
            return false;
        }
        return upToDate == that.upToDate;

    }

    @Override
    public int hashCode() {
        // Hashes notUpToDate first, the reverse of the field order. For upToDate 5 and notUpToDate
        // 3 the result is 31*3+5 = 98. Equal objects always hash the same.
        int result = (int) (notUpToDate ^ (notUpToDate >>> 32));
        result = 31 * result + (int) (upToDate ^ (upToDate >>> 32));
        return result;
    }

}
