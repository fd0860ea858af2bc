/*
 * Hudson build action that holds one BOM report's results for display: the report and BOM URLs,
 * statistics, license policy and license colors. The constructor fills every field at once, and
 * the setters replace single values afterwards. The sidebar icon and the URL segment both come
 * from Constants.
 */
package com.vallevia.reporter.plugin;

import com.vallevia.reporter.plugin.object.AntepediaReporterStatistics;
import com.vallevia.reporter.plugin.object.ReporterLicensePolicy;

import hudson.model.AbstractBuild;
import hudson.model.Action;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class AReportingAction implements Action {

    /**
     * Set only by the six-argument constructor; no setter exists, so it stays null when the
     * no-argument constructor is used.
     */
    private AbstractBuild<?, ?> build;
    
    private String reportURL;
    private String bomUrl;
    private AntepediaReporterStatistics statistics;
    private Map<String, String> colors;
    private ReporterLicensePolicy policy;

    /**
     * Leaves every field null until the setters are called.
     */
    public AReportingAction() {
    }

    /**
     * Stores each argument as given, including the colors map reference, so later changes to that
     * map show through getColors.
     */
    public AReportingAction(AbstractBuild<?,?> build, String reportUrl, String bomUrl, AntepediaReporterStatistics statistics, ReporterLicensePolicy policy, Map<String, String> colors) {
        this.build = build;
        this.reportURL = reportUrl;
        this.bomUrl = bomUrl;
        this.statistics = statistics;
        this.colors = colors;
        this.policy = policy;
    }

    @Override
    public String getIconFileName() {
        return Constants.ICON_LOCATION;
    }

    @Override
    public String getDisplayName() {
        return "AntepediaReporter BOM Report";
    }

    @Override
    public String getUrlName() {
        // Uses the same segment as the icon path in Constants, so the action's page and its image
        // live under one plugin path.
        return Constants.PLUGIN_URL;
    }

    public AbstractBuild<?, ?> getBuild() {
        return build;
    }

    public String getReportURL() {
        return reportURL;
    }

    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }

    public AntepediaReporterStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(AntepediaReporterStatistics statistics) {
        this.statistics = statistics;
    }

    public String getBomUrl() {
        return bomUrl;
    }

    public void setBomUrl(String bomUrl) {
        this.bomUrl = bomUrl;
    }

    public Map<String, String> getColors() {
        return colors;
    }

    public void setColors(Map<String, String> colors) {
        this.colors = colors;
    }

    public ReporterLicensePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(ReporterLicensePolicy policy) {
        this.policy = policy;
    }


}
