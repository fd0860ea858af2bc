/*
 * Gathers the statistics of one report into a single serializable holder: file counts, counts per
 * extension, version up-to-date counts, and arrays of category and license entries. Each part is
 * set and read on its own. hasNoPolicy scans the license entries for one whose policy value is
 * "No".
 */
package com.vallevia.reporter.plugin.object;

import java.io.Serializable;

/**
 * Containing the statistics given by the reporter
 *
 */
public class AntepediaReporterStatistics implements Serializable {

    /**
     * These fields are package-private, so other classes in this package can read or set them
     * without the accessors.
     */
    FileStatistic fileStatistic;
    FileTypeStatistics fileTypeStatistics;
    VersionUpdateStatistics versionUpdateStatistics;
    CategoryStatistics[] categoryStatistics;
    LicenseStatistics[] licenseStatistics;

    public FileStatistic getFileStatistic() {
        return fileStatistic;
    }

    public void setFileStatistic(FileStatistic fileStatistic) {
        this.fileStatistic = fileStatistic;
    }

    public FileTypeStatistics getFileTypeStatistics() {
        return fileTypeStatistics;
    }

    public void setFileTypeStatistics(FileTypeStatistics fileTypeStatistics) {
        this.fileTypeStatistics = fileTypeStatistics;
    }

    public VersionUpdateStatistics getVersionUpdateStatistics() {
        return versionUpdateStatistics;
    }

    public void setVersionUpdateStatistics(VersionUpdateStatistics versionUpdateStatistics) {
        this.versionUpdateStatistics = versionUpdateStatistics;
    }

    public CategoryStatistics[] getCategoryStatistics() {
        return categoryStatistics;
    }

    public void setCategoryStatistics(CategoryStatistics[] categoryStatistics) {
        this.categoryStatistics = categoryStatistics;
    }

    public LicenseStatistics[] getLicenseStatistics() {
        return licenseStatistics;
    }

    public void setLicenseStatistics(LicenseStatistics[] licenseStatistics) {
        this.licenseStatistics = licenseStatistics;
    }

    /**
     * Walks the license array in order and returns true at the first entry whose policy equals
     * "No". An empty array yields false. The array must be set first, because the loop
     * dereferences it directly.
     */
    public boolean hasNoPolicy() {
        for (LicenseStatistics licenseStatistic : this.getLicenseStatistics()) {
            if (licenseStatistic.getPolicy().equals("No")) {
                return true;
            }
        }
        return false;
    }

}
