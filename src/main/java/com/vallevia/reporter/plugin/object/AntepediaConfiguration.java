/*
 * Holds the settings for one scan kind as a plain mutable bean: a scan switch, a full-data flag
 * that starts as true, a jar-only flag and a small-file size limit. A BuildConfiguration keeps an
 * instance of it and reads it through the getters.
 */
package com.vallevia.reporter.plugin.object;

public class AntepediaConfiguration {

    private boolean antepediaScan;

    private boolean fullData = true;

    private boolean onlyJars;

    private long smallFileLimit;

    public AntepediaConfiguration() {
        super();
    }

    /**
     * fullData keeps its default of true and onlyJars stays false. smallFileLimit is auto-unboxed,
     * so passing a null Long throws NullPointerException.
     */
    public AntepediaConfiguration(final boolean antepediaScanner, final Long smallFileLimit) {
        super();
        this.antepediaScan = antepediaScanner;
        this.smallFileLimit = smallFileLimit;
    }

    public boolean isAntepediaScan() {
        return antepediaScan;
    }

    public void setAntepediaScan(final boolean antepediaScan) {
        this.antepediaScan = antepediaScan;
    }

    public boolean isFullData() {
        return fullData;
    }

    public void setFullData(final boolean fullData) {
        this.fullData = fullData;
    }

    public boolean isOnlyJars() {
        return onlyJars;
    }

    public void setOnlyJars(final boolean onlyJars) {
        this.onlyJars = onlyJars;
    }

    public long getSmallFileLimit() {
        return smallFileLimit;
    }

    public void setSmallFileLimit(final long smallFileLimit) {
        this.smallFileLimit = smallFileLimit;
    }

}
