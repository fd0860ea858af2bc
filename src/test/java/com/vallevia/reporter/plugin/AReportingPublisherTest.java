/*
 * Runs the publisher's perform on a mocked build against a local ReporterServer started once for
 * the class, so Hudson itself never starts. The perform helper saves global settings on a
 * partially mocked descriptor, spies a publisher so that getDescriptor returns it, and builds a
 * workspace holding one MIT-marked file. The success test checks the attached action, from its PDF
 * to an XStream round trip; the other tests check a refused login and the test-connection button.
 */
package com.vallevia.reporter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.xml.DomDriver;

import hudson.FilePath;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.Result;
import hudson.util.FormValidation;
import hudson.util.RobustReflectionConverter;

import java.io.File;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

import reporter.ReporterServer;

/**
 * The post-build step as Hudson runs it, on a mocked build, against the stand-in server in stubs/.
 */
@SuppressWarnings("rawtypes")
public class AReportingPublisherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static ReporterServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getUrl gives the real address.
        server = new ReporterServer(0, "admin", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Hudson itself is not there: the descriptor is built without its load(), and save() does nothing. */
    static AReportingPublisher.DescriptorImpl descriptor() {
        // With CALLS_REAL_METHODS and no constructor call, field initializers do not run either,
        // so fossologyUrl starts null until configure sets it.
        AReportingPublisher.DescriptorImpl descriptor = mock(AReportingPublisher.DescriptorImpl.class, CALLS_REAL_METHODS);
        doNothing().when(descriptor).save();
        return descriptor;
    }

    /** Saves the global settings as the system configuration page does, then runs the step. */
    AbstractBuild perform(String password) throws Exception {
        // Every key that configure reads is present, since a missing one would throw.
        JSONObject settings = new JSONObject().element("url", server.getUrl()).element("username", "admin").element("password", password)
                .element("fossologyUrl", "http://127.0.0.1:1").element("fossologyCopyright", false);
        AReportingPublisher.DescriptorImpl descriptor = descriptor();
        descriptor.configure(null, settings);
        // A spy, because the real getDescriptor needs a running Hudson; licence policy 2 here is
        // what the action must report below.
        AReportingPublisher publisher = spy(new AReportingPublisher(true, 2L, true, false, true, 0L, false, true, false));
        doReturn(descriptor).when(publisher).getDescriptor();

        File workspace = temp.newFolder();
        // One file with the MIT marker, hence one open-source file and a single licence row below.
        ReportBuilderTest.write(workspace, "LICENSE", "MIT License");
        AbstractProject project = mock(AbstractProject.class);
        when(project.getName()).thenReturn("demo");
        AbstractBuild build = mock(AbstractBuild.class);
        when(build.getProject()).thenReturn(project);
        when(build.getWorkspace()).thenReturn(new FilePath(workspace));
        when(build.getNumber()).thenReturn(3);
        // A folder that does not exist yet, so perform has to create it before the PDF is saved.
        when(build.getArtifactsDir()).thenReturn(new File(temp.newFolder(), "archive"));
        BuildListener listener = mock(BuildListener.class);
        when(listener.getLogger()).thenReturn(System.out);

        // perform returns true on success and on failure alike, so the outcome is checked through
        // the mocked build.
        assertTrue(publisher.perform(build, null, listener));
        return build;
    }

    @Test
    public void performAttachesTheReport() throws Exception {
        AbstractBuild build = perform("secret");
        ArgumentCaptor<AReportingAction> action = ArgumentCaptor.forClass(AReportingAction.class);
        verify(build).addAction(action.capture());
        verify(build, never()).setResult(any());

        // Strips the ../artifact/ prefix that perform adds, to find the PDF by name in the
        // artifacts folder.
        File report = new File(build.getArtifactsDir(), action.getValue().getReportURL().replace("../artifact/", ""));
        assertTrue(report.isFile());
        assertEquals(2, action.getValue().getPolicy().getId());
        assertEquals(1, action.getValue().getStatistics().getFileStatistic().getOssFiles());
        // Policy 2 allows MIT, so the only row says Yes.
        assertEquals("Yes", action.getValue().getStatistics().getLicenseStatistics()[0].getPolicy());
        assertTrue(action.getValue().getBomUrl().startsWith(server.getUrl()));
        // Hudson keeps the action in the build's record and reads it back after a restart
        XStream xstream = new XStream(new DomDriver());
        // The converter Hudson uses, at very low priority so more specific converters go first;
        // the round trip throws if either object cannot be written or read back.
        xstream.registerConverter(new RobustReflectionConverter(xstream.getMapper(), new JVM().bestReflectionProvider()), XStream.PRIORITY_VERY_LOW);
        xstream.fromXML(xstream.toXML(new Object[] {action.getValue().getStatistics(), action.getValue().getColors()}));
    }

    @Test
    public void wrongPasswordFailsTheBuild() throws Exception {
        AbstractBuild build = perform("wrong");
        verify(build).setResult(Result.FAILURE);
        // A refused login returns before build, so no action is attached.
        verify(build, never()).addAction(any());
    }

    @Test
    public void testConnectionAnswers() {
        AReportingPublisher.DescriptorImpl descriptor = descriptor();
        assertEquals(FormValidation.Kind.OK, descriptor.doTestConnection(server.getUrl(), "admin", "secret").kind);
        assertEquals(FormValidation.Kind.ERROR, descriptor.doTestConnection(server.getUrl(), "admin", "wrong").kind);
    }
}
