/*
 * Drives a BOM build and PDF export on a remote reporter server over authenticated HTTP.
 * initSession must run first because it creates the client that every request uses. build then
 * posts the path check and the configuration, and polls build progress until the server reports a
 * BOM id. It then starts a PDF export and polls that export's status. save, getStatistics and
 * getBomUrl read the bomId and exportId that build stored, and closeSession deletes that BOM when
 * deleteBom is set.
 */
package com.vallevia.reporter.plugin;

import com.vallevia.reporter.plugin.object.AntepediaConfiguration;
import com.vallevia.reporter.plugin.object.AntepediaReporterStatistics;
import com.vallevia.reporter.plugin.object.BuildConfiguration;
import com.vallevia.reporter.plugin.object.CategoryStatistics;
import com.vallevia.reporter.plugin.object.FileStatistic;
import com.vallevia.reporter.plugin.object.FileTypeStatistics;
import com.vallevia.reporter.plugin.object.FossologyConfiguration;
import com.vallevia.reporter.plugin.object.LicenseStatistics;
import com.vallevia.reporter.plugin.object.ProgressMonitor;
import com.vallevia.reporter.plugin.object.VersionUpdateStatistics;
import com.vallevia.reporter.plugin.remote.AuthenticatedHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/*
 * This class is responsible for building the report in the Antepedia Reporter. The separate steps
 * (session, build, save, statistics) are sequenced by the caller.
 */
public class ReportBuilder {

	private String baseUrl;
	/**
	 * Set by build with all double quotes removed; stays null before build, so save has nothing to
	 * download until build has run.
	 */
	private String exportId;

	/**
	 * 0 until build succeeds; getBomUrl returns null while it is not positive.
	 */
	private long bomId = 0;
	/**
	 * Reads JSON objects into LinkedHashMaps: Hudson keeps the colors and file types in the build's
	 * record, and its XStream cannot read Gson's own map type back.
	 */
	private Gson encoder = new GsonBuilder().registerTypeAdapter(Map.class, new InstanceCreator<Map<?, ?>>() {
		public Map<?, ?> createInstance(Type type) {
			return new LinkedHashMap<Object, Object>();
		}
	}).create();
	/**
	 * Reused by the request methods, each of which overwrites it, so it only holds the most recent
	 * request.
	 */
	private HttpPost post;
	private HttpGet get;

	/**
	 * Null until initSession runs, so every request method depends on that call.
	 */
	AuthenticatedHttpClient client;

	private final PrintStream logger;
	private String username;
	private String password;
	private boolean deleteBom;

	private BuildConfiguration buildConfiguration;

	/**
	 * Keeps the credentials for initSession, logs the chosen options and builds the configuration
	 * sent in launchBuild; build fills in path, version and product later.
	 */
	public ReportBuilder(String url, String username, String password, boolean deleteBOM, Long licensePolicy, boolean ignoreSCM, boolean parsePom, boolean antepediaScanner, Long smallFileSize, boolean remoteScanner, boolean fossologyScanner, boolean catalogScanner, BuildConfiguration buildConfig,
			PrintStream logger) {

		this.baseUrl = url;
		this.username = username;
		this.password = password;
		this.logger = logger;
		this.deleteBom = deleteBOM;

		logger.print("policy=" + licensePolicy + ";" 
	                 + " parsePom=" + parsePom + ";" 
				     + " ignoreSCM=" + ignoreSCM + ";" 
					 + " antepediaScanner=" + antepediaScanner + ";" 
				     + " fossologyScanner=" + fossologyScanner + ";" 
					 + " catalogScanner=" + catalogScanner + ";" 
					 + " smallFileSize=" + smallFileSize + ";" 
					 + " buildConfig=" + buildConfig + "\n");

		// A missing policy becomes 1, and getPolicy reports that value.
		if (licensePolicy == null) {
			licensePolicy = 1L;
		}

		AntepediaConfiguration antepediaConfiguration = new AntepediaConfiguration(antepediaScanner, smallFileSize);

		// Only the Fossology part of the given buildConfig is used; a null buildConfig passes null
		// into the Fossology configuration.
		FossologyConfiguration fossologyConfiguration = new FossologyConfiguration(fossologyScanner, buildConfig == null ? null : buildConfig.getFossologyConfiguration());

		buildConfiguration = new BuildConfiguration();
		buildConfiguration.setAntepediaConfiguration(antepediaConfiguration);
		buildConfiguration.setFossologyConfiguration(fossologyConfiguration);
		buildConfiguration.setIgnoreScm(ignoreSCM);
		buildConfiguration.setPomAnalysis(parsePom);
		buildConfiguration.setPolicy(licensePolicy);
		
		
		buildConfiguration.setCatalogScan(catalogScanner);
		buildConfiguration.setRemoteReporterScan(remoteScanner);
	}

	/**
	 * Runs four stages in order: init, launch, BOM polling, export. Each of the first three stages
	 * logs and throws ReporterFailedException on failure, and the export result is not checked.
	 * For example, number 42 is sent as version "42".
	 */
	public void build(File path, String name, int number) throws IOException, InterruptedException, EncoderException, ReporterFailedException {

		buildConfiguration.setPath(path.getAbsolutePath());
		buildConfiguration.setVersion(number + "");
		buildConfiguration.setProduct(name);
		boolean initialized = initBuild();
		if (!initialized) {
			logger.println("Impossible to initialize the build");
			throw new ReporterFailedException();
		}

		boolean launched = launchBuild();
		if (!launched) {
			logger.println("Impossible to launch the build.");
			throw new ReporterFailedException();
		}

		this.bomId = checkBomRunning();
		if (this.bomId == -1) {
			logger.println("Impossible to build the BOM.");
			throw new ReporterFailedException();
		}

		// The server answers with a JSON string, so the quotes are removed: a body of "abc" with
		// its quotes becomes abc.
		this.exportId = launchExport().replaceAll("\\\"", "");
		checkExportRunning();

	}

	/**
	 * Posts the path and ignoreScm as form fields and expects JSON with authorized, pathExists and
	 * count. Gson reads JSON numbers into an untyped map as Double, hence the Double cast. A
	 * missing boolean key fails on unboxing with a NullPointerException.
	 */
	private boolean initBuild() throws IOException {

		logger.println("Initializing BOM Creation...");

		post = new HttpPost(baseUrl + "/rest/bom/init");

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("path", buildConfiguration.getPath()));
		postParameters.add(new BasicNameValuePair("ignoreScm", buildConfiguration.isIgnoreScm() ? "true" : "false"));

		post.setEntity(new UrlEncodedFormEntity(postParameters));

		String response = client.executeAuthForString(post);

		@SuppressWarnings("unchecked")
		Map<String, Object> responseMap = encoder.fromJson(response, Map.class);

		boolean authorized = (Boolean) responseMap.get("authorized");
		boolean pathExists = (Boolean) responseMap.get("pathExists");
		double fileCount = (Double) responseMap.get("count");

		// Authorization is checked first, so an unauthorized reply logs only that error even when
		// the path is also missing.
		if (!authorized) {
			logger.println("Error initializing BOM: not authorized");
		} else if (!pathExists) {
			logger.println("Error initializing BOM: path does not exist");
		} else {
			logger.println("BOM initialized ( " + fileCount + "files)");
		}

		return authorized && pathExists;

	}

	/**
	 * Sends the whole configuration as a JSON body and returns the server's JSON boolean; a body
	 * of null would fail on unboxing.
	 */
	private boolean launchBuild() throws IOException {

		logger.println("Launching BOM Build...");
		String json = encoder.toJson(this.buildConfiguration);
		logger.println("sending " + json);

		post = new HttpPost(baseUrl + "/rest/bom");
		post.setHeader("Content-Type", "application/json");
		post.setEntity(new StringEntity(json));

		String response = client.executeAuthForString(post);

		return encoder.fromJson(response, Boolean.class);

	}

	/**
	 * Downloads the exported BOM as a PDF file into the given directory.
	 * 
	 * @param reportDirectory
	 *            directory where the PDF file is written
	 * @return The PDF file that was downloaded
	 * @throws IOException
	 */
	public File save(File reportDirectory) throws IOException {

		// The current time in milliseconds is placed in the name, so each call writes a separate
		// file, e.g. BOMreport-<millis>.pdf.
		File file = new File(reportDirectory + "/BOMreport-" + new Date().getTime() + ".pdf");
		downloadReportFile(file);
		return file;
	}

	/**
	 * Lists the BOM's categories and maps each name to its id, converted from Gson's Double to
	 * long. It then requests a PDF with files, dependencies and all those categories, and returns
	 * the raw response body, which may still be quoted. If two categories share a name, the later
	 * id wins.
	 */
	private String launchExport() throws IOException {

		logger.println("Launching BOM Export...");

		get = new HttpGet(baseUrl + "/rest/" + bomId + "/category");

		String categoriesJson = client.executeAuthForString(get);
		logger.println(categoriesJson);
		@SuppressWarnings("unchecked")
		Map<String, Object>[] categories = encoder.fromJson(categoriesJson, Map[].class);

		Map<String, Long> exported = new HashMap<String, Long>();
		for (Map<String, Object> category : categories) {
			exported.put((String) category.get("name"), ((Double) category.get("id")).longValue());
		}

		Map<String, Object> exportRequest = new HashMap<String, Object>();
		exportRequest.put("includeFiles", true);
		exportRequest.put("includeDependency", true);
		exportRequest.put("categories", exported);
		exportRequest.put("bomId", bomId);

		// This request is local, so the post field keeps the launchBuild request.
		HttpPost post = new HttpPost(baseUrl + "/bom/export/pdf/perform");
		post.setHeader("Content-Type", "application/json");
		post.setEntity(new StringEntity(encoder.toJson(exportRequest)));

		String exportId = client.executeAuthForString(post);

		logger.println("Export id: " + exportId);

		return exportId;

	}

	/**
	 * Polls once a second and logs only when nbComplete grows. Parse or field errors are caught,
	 * and the loop stops after the fourth one, counted in total rather than in a row, since
	 * errorCnt starts at 1 and is checked before it is incremented. A failed request itself is
	 * outside the try and propagates. It returns true in every case that ends the loop.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkExportRunning() throws InterruptedException, IOException {

		logger.println("Exporting bom...");
		boolean running = true;

		String statusUrl = baseUrl + "/ajax/export/status?export=" + exportId;
		logger.println(statusUrl);
		Double complete = 0D;
		
		
		int errorCnt = 1;
		while (running) {
			Thread.sleep(1000);
			get = new HttpGet(statusUrl);
			String progress = client.executeAuthForString(get);
			
			Map<String, Object> progressMap = null;

			try {
				progressMap = encoder.fromJson(progress, Map.class);

				Double nbComplete = (Double) progressMap.get("nbComplete");

				// A missing nbComplete throws on unboxing, and the catch below counts that as a
				// failure.
				if (nbComplete > complete) {
					logger.println(nbComplete + " / " + progressMap.get("nbTotal"));
					complete = nbComplete;
				}

				if (!(Boolean) progressMap.get("running")) {
					logger.println("Export done");
					running = false;

				}
			} catch (Throwable t) {
				logger.println("SERVER RESPONSE: " + progress);
				t.printStackTrace(logger);
				
				if (errorCnt > 3) {
					logger.println("EXPORT FAILED");
					running = false;
				}
				++errorCnt;
			}

		}

		return true;

	}

	/**
	 * Unlike export polling, both the request and the parsing are inside the try, so network
	 * errors count too. attempt goes 2, 3, 4, and the third failure returns -1. A finished build
	 * that reports errors also yields -1.
	 */
	private long checkBomRunning() throws InterruptedException, IOException {

		logger.println("Building bom...");
		boolean running = true;

		long bomId = -1;
		// The delay is 100 * attempt ms and grows with each failure (100, 200, 300 ms). It never
		// resets after a success.
		int attempt = 1;
		double lastWorked = -1;
		while (running) {
			Thread.sleep(100 * attempt);

			try {
				get = new HttpGet(baseUrl + "/ajax/bom/progress");

				String response = client.executeAuthForString(get);

				ProgressMonitor status = encoder.fromJson(response, ProgressMonitor.class);

				// Logs only while work is under way and has changed. With total 10, worked 10 is
				// skipped, and total 0 is skipped as well.
				if (status.getTotal() > 0 && (int) status.getWorked() != (int) status.getTotal() && lastWorked != status.getWorked()) {

					logger.print("Worked (" + status.getPhase() + ") " + (int) status.getWorked() + " / " + (int) status.getTotal());
					lastWorked = (int) status.getWorked();

					if (status.getChildren() != null) {
						for (ProgressMonitor child : status.getChildren()) {
							logger.print(" [ (" + child.getPhase() + ") " + (int) child.getWorked() + " / " + (int) child.getTotal() + " ] ");
						}
					}

					logger.print("\n");
				}
				if (status.isDone()) {
					if (status.isHasErrors()) {
						bomId = -1;
					} else {
						bomId = status.getBomId();
					}
					running = false;
				}
			} catch (Throwable t) {
				if (++attempt > 3) {
					t.printStackTrace(logger);
					return -1;
				}
			}

		}

		// Pauses 10 seconds after the build finishes, including when it reports errors, before the
		// id is returned.
		Thread.sleep(10000);

		logger.println("BOM id=" + bomId);
		return bomId;
	}

	/**
	 * Removing the quotes again does nothing when build has already removed them; the response
	 * body is written straight to the given file.
	 */
	private void downloadReportFile(File file) throws IOException {

		logger.println("Downloading bom");
		String downloadURL = baseUrl + "/ajax/export/download/" + exportId.replaceAll("\\\"", "") + "/bom-export.pdf";
		logger.println("getting export from: " + downloadURL);
		get = new HttpGet(downloadURL);

		client.executeToFile(get, file);

		logger.println("BOM available at : " + file.getAbsolutePath());

	}

	/**
	 * Makes five GETs in sequence for the current bomId and parses each into its own statistics
	 * type. An IOException from any of them aborts the call, and nothing partial is returned.
	 */
	public AntepediaReporterStatistics getStatistics() throws IOException {

		AntepediaReporterStatistics statistics = new AntepediaReporterStatistics();

		get = new HttpGet(baseUrl + "/ajax/statistics/licenses/bom/" + bomId);

		LicenseStatistics[] licenses = encoder.fromJson(client.executeAuthForString(get), LicenseStatistics[].class);

		statistics.setLicenseStatistics(licenses);

		get = new HttpGet(baseUrl + "/ajax/statistics/category/bom/" + bomId);

		CategoryStatistics[] categories = encoder.fromJson(client.executeAuthForString(get), CategoryStatistics[].class);

		statistics.setCategoryStatistics(categories);

		get = new HttpGet(baseUrl + "/ajax/statistics/types/bom/" + bomId);

		FileTypeStatistics types = encoder.fromJson(client.executeAuthForString(get), FileTypeStatistics.class);

		statistics.setFileTypeStatistics(types);
		get = new HttpGet(baseUrl + "/ajax/statistics/files/bom/" + bomId);

		FileStatistic files = encoder.fromJson(client.executeAuthForString(get), FileStatistic.class);

		statistics.setFileStatistic(files);
		get = new HttpGet(baseUrl + "/ajax/statistics/updates/bom/" + bomId);

		VersionUpdateStatistics updates = encoder.fromJson(client.executeAuthForString(get), VersionUpdateStatistics.class);

		statistics.setVersionUpdateStatistics(updates);

		return statistics;
	}

	/**
	 * Deletes the BOM only when deleteBom is set; a failed delete is logged, not thrown.
	 */
	public void closeSession() {

		if (deleteBom) {

			HttpDelete delete = new HttpDelete(baseUrl + "/rest/bom/" + bomId);

			try {
				client.execute(delete);
			} catch (IOException e) {
				e.printStackTrace(logger);
			}
		}
	}

	/**
	 * The server wraps the license colors under a colorSchema key; only that inner map is
	 * returned, or null when the key is absent.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getColors() throws IOException {

		get = new HttpGet(baseUrl + "/ajax/settings/licenses/color");

		Map<String, Map<String, String>> colors = encoder.fromJson(client.executeAuthForString(get), new TypeToken<Map<String, Map<String, String>>>() {}.getType());

		return colors.get("colorSchema");
	}

	/**
	 * Creates a new client on each call and returns whether the server accepted the credentials.
	 */
	public boolean initSession() throws IOException, EncoderException {

		client = new AuthenticatedHttpClient();

		return client.authenticate(baseUrl, username, password);
	}

	/**
	 * The license policy id sent to the server, 1 when none was given.
	 */
	public long getPolicy() {

		return buildConfiguration.getPolicy();
	}

	/**
	 * For example, bomId 42 gives baseUrl + "/bom-view.html?resultId=42".
	 */
	public String getBomUrl() {

		return bomId > 0 ? baseUrl + "/bom-view.html?resultId=" + bomId : null;
	}

}
