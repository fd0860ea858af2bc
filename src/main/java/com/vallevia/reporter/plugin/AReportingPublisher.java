/*
 * Runs as a post-build step of freestyle jobs. For each build it joins the global server settings
 * held by DescriptorImpl with the job's own flags in a new ReportBuilder, logs in, has the
 * workspace scanned, writes the PDF report into the build's artifacts folder and attaches an
 * AReportingAction built from the run's statistics, licence colours, BOM link and policy. The
 * calls on ReportBuilder keep a fixed order: initSession, build, save, then the getters, with
 * closeSession last. A refused login or a caught exception marks the build FAILURE and leaves it
 * without an action, yet perform still returns true.
 */
package com.vallevia.reporter.plugin;

import com.vallevia.reporter.plugin.object.AntepediaReporterStatistics;
import com.vallevia.reporter.plugin.object.BuildConfiguration;
import com.vallevia.reporter.plugin.object.FossologyConfiguration;
import com.vallevia.reporter.plugin.object.FossologyServer;
import com.vallevia.reporter.plugin.object.ReporterLicensePolicy;
import com.vallevia.reporter.plugin.remote.AuthenticatedHttpClient;

import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.FreeStyleProject;
import hudson.model.Result;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.BuildStepMonitor;
import hudson.tasks.Publisher;
import hudson.tasks.Recorder;
import hudson.util.FormValidation;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.EncoderException;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Post-build step of freestyle jobs: has the Antepedia Reporter make a BOM of the workspace, keeps
 * its PDF report among the build's artifacts and attaches the results as an AReportingAction.
 */
@SuppressWarnings("rawtypes")
public class AReportingPublisher extends Recorder {

    /**
     * Per-job settings, filled by Hudson's form binding through the constructor below; the getters
     * with matching names let the job's configuration page show them again.
     */
    private final boolean deleteBOM;
    private final Long licensePolicy;
    private final boolean ignoreSCM;
    private final boolean parsePom;
    private final boolean antepediaScanner;
    private final Long smallFileSize;
    private final boolean remoteScanner;
    private final boolean fossologyScanner;
    private final boolean catalogScanner;

    @DataBoundConstructor
    public AReportingPublisher(boolean deleteBOM, Long licensePolicy, boolean ignoreSCM, boolean parsePom, boolean antepediaScanner, Long smallFileSize, boolean remoteScanner, boolean fossologyScanner, boolean catalogScanner) {
        this.deleteBOM = deleteBOM;
        this.licensePolicy = licensePolicy;
        this.ignoreSCM = ignoreSCM;
        this.parsePom = parsePom;
        this.antepediaScanner = antepediaScanner;
        this.smallFileSize = smallFileSize;
        this.remoteScanner = remoteScanner;
        this.fossologyScanner = fossologyScanner;
        this.catalogScanner = catalogScanner;
    }

    /**
     * Returns true on every path that does not throw, failures included; a failed step shows only
     * through setResult(Result.FAILURE), which the tests check with verify.
     */
    @Override
    public boolean perform(AbstractBuild<?, ?> build, Launcher launcher, BuildListener listener) throws InterruptedException {
        PrintStream logger = listener.getLogger();
        DescriptorImpl descriptor = getDescriptor();
        // Each build gets its own ReportBuilder, and the global settings are read at this point,
        // so a change saved on the system page applies to the next build.
        ReportBuilder reportBuilder = new ReportBuilder(descriptor.getUrl(), descriptor.getUsername(), descriptor.getPassword(), deleteBOM, licensePolicy, ignoreSCM, parsePom, antepediaScanner, smallFileSize, remoteScanner, fossologyScanner, catalogScanner, descriptor.getBuildConfiguration(), logger);
        try {
            // When login fails the build is failed without scanning; the return still passes
            // through the finally block, so closeSession runs here too.
            if (!reportBuilder.initSession()) {
                logger.println("Login to the Antepedia Reporter failed");
                build.setResult(Result.FAILURE);
                return true;
            }
            // The workspace goes over as a local File together with the project name and build
            // number; a ReporterFailedException from here lands in the first catch below.
            reportBuilder.build(new File(build.getWorkspace().getRemote()), build.getProject().getName(), build.getNumber());
            File artifacts = build.getArtifactsDir();
            // The artifacts folder may not exist yet, and save writes the PDF into it; mkdirs does
            // nothing when the folder is already there.
            artifacts.mkdirs();
            // The action's page lies beside the build's artifact/ URL, where Hudson serves the PDF.
            String reportUrl = "../artifact/" + reportBuilder.save(artifacts).getName();
            // These are read only after build and save have returned; an exception anywhere before
            // addAction leaves the build with no action at all, never a partial one.
            AntepediaReporterStatistics statistics = reportBuilder.getStatistics();
            Map<String, String> colors = reportBuilder.getColors();
            String bomUrl = reportBuilder.getBomUrl();
            ReporterLicensePolicy policy = new ReporterLicensePolicy(reportBuilder.getPolicy());
            // Hudson keeps the action in the build's record, so what it holds has to survive
            // XStream serialization; the test checks this for the statistics and colours.
            build.addAction(new AReportingAction(build, reportUrl, bomUrl, statistics, policy, colors));
        } catch (ReporterFailedException e) {
            // Only a short message here, unlike the I/O and encoding errors below, whose stack
            // trace goes to the build console.
            logger.println("The Antepedia Reporter could not make the BOM");
            build.setResult(Result.FAILURE);
        } catch (IOException | EncoderException e) {
            e.printStackTrace(logger);
            build.setResult(Result.FAILURE);
        } finally {
            // Runs after a refused login as well as after success or a caught error; an unchecked
            // exception still leaves perform, after this has run.
            reportBuilder.closeSession();
        }
        return true;
    }

    public BuildStepMonitor getRequiredMonitorService() {
        // NONE: the step does not wait for the same step of earlier builds to finish.
        return BuildStepMonitor.NONE;
    }

    @Override
    public DescriptorImpl getDescriptor() {
        // The cast holds because the nested DescriptorImpl is the descriptor registered for this
        // class; the tests stub this method to hand in their own descriptor.
        return (DescriptorImpl) super.getDescriptor();
    }

    public boolean isDeleteBOM() {
        return deleteBOM;
    }

    public Long getLicensePolicy() {
        return licensePolicy;
    }

    public boolean isIgnoreSCM() {
        return ignoreSCM;
    }

    public boolean isParsePom() {
        return parsePom;
    }

    public boolean isAntepediaScanner() {
        return antepediaScanner;
    }

    public Long getSmallFileSize() {
        return smallFileSize;
    }

    public boolean isRemoteScanner() {
        return remoteScanner;
    }

    public boolean isFossologyScanner() {
        return fossologyScanner;
    }

    public boolean isCatalogScanner() {
        return catalogScanner;
    }

    /**
     * Global settings, set on Hudson's system configuration page and kept across restarts.
     */
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Publisher> {

        /**
         * Global settings; save() writes these fields to disk and load() restores them.
         */
        private String url;
        private String username;
        private String password;
        /**
         * Starts at the default URL, which load() replaces when a saved value exists and configure
         * replaces with the form's value.
         */
        private String fossologyUrl = FossologyConfiguration.DEFAULT_SERVER_URL;
        private boolean fossologyCopyright;

        public DescriptorImpl() {
            super(AReportingPublisher.class);
            // load() runs after the field initializers, so saved values win over the defaults;
            // with nothing saved, url, username and password stay null until the system page is
            // submitted.
            load();
        }

        @Override
        public String getDisplayName() {
            return "Antepedia Reporter BOM report";
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // Offered for freestyle projects and their subclasses only.
            return FreeStyleProject.class.isAssignableFrom(jobType);
        }

        @Override
        public boolean configure(StaplerRequest req, JSONObject json) throws FormException {
            // All five keys are read from the submitted JSON; getString and getBoolean throw a
            // JSONException when a key is absent, which ends configure before save() runs.
            url = json.getString("url");
            username = json.getString("username");
            password = json.getString("password");
            fossologyUrl = json.getString("fossologyUrl");
            fossologyCopyright = json.getBoolean("fossologyCopyright");
            save();
            return true;
        }

        public FormValidation doTestConnection(@QueryParameter String url, @QueryParameter String username, @QueryParameter String password) {
            // Uses the values typed on the page, not the saved ones, so a connection can be tried
            // before saving; Stapler binds each parameter by name from the query.
            if (AuthenticatedHttpClient.checkConnection(url, username, password)) {
                return FormValidation.ok("Connected");
            }
            return FormValidation.error("Connection failed");
        }

        /**
         * The Fossology server that the BOM server should use, as ReportBuilder reads it.
         */
        BuildConfiguration getBuildConfiguration() {
            FossologyConfiguration fossologyConfiguration = new FossologyConfiguration();
            fossologyConfiguration.setServer(new FossologyServer(fossologyUrl, fossologyCopyright));
            BuildConfiguration buildConfiguration = new BuildConfiguration();
            buildConfiguration.setFossologyConfiguration(fossologyConfiguration);
            return buildConfiguration;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getFossologyUrl() {
            return fossologyUrl;
        }

        public boolean isFossologyCopyright() {
            return fossologyCopyright;
        }
    }
}
