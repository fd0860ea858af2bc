package com.vallevia.reporter.plugin.object;

/**
 * Files and dependencies under one license, with the license policy's verdict on it ("Yes" or "No").
 */
public class LicenseStatistics extends NamedFileDepStatistics {

    private String policy;

    public String getPolicy() {
        return policy;
    }

}
