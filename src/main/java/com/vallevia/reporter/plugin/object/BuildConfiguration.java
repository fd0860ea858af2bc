/*
 * Collects the settings of one build run: product name, version, path, a numeric policy, four
 * boolean switches, and the nested Antepedia and Fossology configurations. The full constructor
 * fills all ten fields at once. The no-argument constructor plus the setters fill them one at a
 * time. The nested configurations are stored by reference, so later changes made through their own
 * setters also show through this object.
 */
package com.vallevia.reporter.plugin.object;

public class BuildConfiguration {

    private String product;

    private String version;

    private String path;

    /**
     * The policy is held as a bare long, and this class gives it no meaning or range.
     */
    private long policy;

    private boolean catalogScan;

    private boolean pomAnalysis;

    private boolean remoteReporterScan;

    private boolean ignoreScm;

    /**
     * These nested settings stay null unless a constructor or setter supplies them, so callers
     * that read them must allow for null.
     */
    private AntepediaConfiguration antepediaConfiguration;

    private FossologyConfiguration fossologyConfiguration;

    public BuildConfiguration() {
        super();
    }

    /**
     * The parameter order differs from the field order: the scan flag and both nested
     * configurations come first, then path, product and version. All three of these are Strings,
     * so swapping two of them still compiles.
     */
    public BuildConfiguration(final boolean catalogScan, final AntepediaConfiguration antepediaConfiguration,
                              final FossologyConfiguration fossologyConfiguration, final String path, final String product, final String version, final boolean ignoreScm,
                              final long policy, final boolean pomAnalysis, final boolean remoteReporterScan) {
        super();
        this.catalogScan = catalogScan;
        this.antepediaConfiguration = antepediaConfiguration;
        this.fossologyConfiguration = fossologyConfiguration;
        this.path = path;
        this.product = product;
        this.version = version;
        this.ignoreScm = ignoreScm;
        this.policy = policy;
        this.pomAnalysis = pomAnalysis;
        this.remoteReporterScan = remoteReporterScan;
    }

    public boolean isCatalogScan() {
        return catalogScan;
    }

    public void setCatalogScan(final boolean scanCatalog) {
        this.catalogScan = scanCatalog;
    }

    public AntepediaConfiguration getAntepediaConfiguration() {
        return antepediaConfiguration;
    }

    public void setAntepediaConfiguration(final AntepediaConfiguration antepediaConfiguration) {
        this.antepediaConfiguration = antepediaConfiguration;
    }

    public boolean isPomAnalysis() {
        return pomAnalysis;
    }

    public void setPomAnalysis(final boolean pomAnalysis) {
        this.pomAnalysis = pomAnalysis;
    }

    public FossologyConfiguration getFossologyConfiguration() {
        return fossologyConfiguration;
    }

    public void setFossologyConfiguration(final FossologyConfiguration fossologyConfiguration) {
        this.fossologyConfiguration = fossologyConfiguration;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(final String product) {
        this.product = product;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public long getPolicy() {
        return policy;
    }

    public void setPolicy(final long policy) {
        this.policy = policy;
    }

    public boolean isIgnoreScm() {
        return ignoreScm;
    }

    public void setIgnoreScm(final boolean ignoreScm) {
        this.ignoreScm = ignoreScm;
    }

    public boolean isRemoteReporterScan() {
        return remoteReporterScan;
    }

    public void setRemoteReporterScan(final boolean remoteReporterScan) {
        this.remoteReporterScan = remoteReporterScan;
    }

}
