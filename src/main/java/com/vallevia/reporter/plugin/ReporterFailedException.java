/*
 * Thrown by ReportBuilder.build when a stage fails; as a direct Throwable subclass, catch
 * (Exception) does not catch it.
 */
package com.vallevia.reporter.plugin;

public class ReporterFailedException extends Throwable {

}
