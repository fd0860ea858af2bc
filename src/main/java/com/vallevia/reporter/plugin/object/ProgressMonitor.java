/*
 * Tracks the progress of one phase as worked out of total, along with done and error flags and an
 * optional bom id. Child monitors can be nested to form a tree. getProgress derives the fraction
 * from the two counters, removeChild detaches one child, and reset clears the counters of this
 * monitor and, recursively, of every descendant.
 */
package com.vallevia.reporter.plugin.object;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Follows the progress of the reporter plugin.
 *
 */
public class ProgressMonitor {

    private String phase = "";
    private double total;
    private double worked;
    private boolean done;
    private boolean hasErrors;
    private List<ProgressMonitor> children = new ArrayList<ProgressMonitor>();

    private Long bomId;

    public ProgressMonitor() {
    }

    /**
     * Plain double division: worked 25 and total 100 give 0.25. With total 0 the result is NaN or
     * Infinity, and no exception is thrown.
     */
    public double getProgress() {
        return worked / total;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(final boolean done) {
        this.done = done;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(final String phase) {
        this.phase = phase;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(final double total) {
        this.total = total;
    }

    public double getWorked() {
        return worked;
    }

    public void setWorked(final double worked) {
        this.worked = worked;
    }

    public List<ProgressMonitor> getChildren() {
        return children;
    }

    public void setChildren(final List<ProgressMonitor> children) {
        this.children = children;
    }

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(final Long bomId) {
        this.bomId = bomId;
    }

    /**
     * Matches with equals, which this class does not override, so only the identical instance is
     * removed. Only its first occurrence goes. A null or absent argument leaves the list
     * unchanged.
     */
    public void removeChild(final ProgressMonitor toDelete) {
        final Iterator<ProgressMonitor> it = children.iterator();
        while (it.hasNext()) {
            final ProgressMonitor monitor = it.next();
            if (monitor.equals(toDelete)) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Children stay attached and hasErrors keeps its value. bomId becomes 0, not null.
     */
    public void reset() {
        this.phase = "";
        this.total = 0;
        this.worked = 0;
        this.done = false;
        for (final ProgressMonitor child : this.getChildren()) {
            child.reset();
        }
        this.bomId = 0L;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    public void setHasErrors(final boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

}
