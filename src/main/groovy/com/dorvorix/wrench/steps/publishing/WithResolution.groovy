/*
 * Base for publishing tasks that record, in CSV memo files, which downloads were resolved, stayed
 * unresolved or were unmatched. It requires the file property and gives any omitted memo file a
 * default path under the build directory. createActionSpec gathers the filters, project, source
 * and memo files into one map for an action. logMemos prints each memo's path and contents.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.GradleException
import org.gradle.api.tasks.Internal

/**
 * A typed publishing task which writes a resolution memo, with information
 * about how the installation matched with the desired set of artifacts.
 */
abstract class WithResolution extends Publish {

  /**
   * A file for writing a listing of resolved downloads.
   */
  @Internal
  File resolved

  /**
   * A file for writing a listing of unresolved downloads.
   */
  @Internal
  File unresolved

  /**
   * A file for writing a listing of unmatched downloads.
   */
  @Internal
  File unmatched

  @Override
  void configureFileIf() {
    if (file == null) {
      throw new GradleException("Set file property")
    }
  }

  /**
   * Default memos are used when a memo property has been omitted.
   */
  @Override
  void configureMemosIf() {
    // Only null memos are replaced, so explicitly configured files are kept.
    if (resolved == null) { resolved = findDefaultMemoForResolved() }
    if (unmatched == null) { unmatched = findDefaultMemoForUnmatched() }
    if (unresolved == null) { unresolved = findDefaultMemoForUnresolved() }
  }

  File findDefaultMemoForResolved() {
    findDefaultMemo("Resolved")
  }

  File findDefaultMemoForUnmatched() {
    findDefaultMemo("Unmatched")
  }

  File findDefaultMemoForUnresolved() {
    findDefaultMemo("Unresolved")
  }

  File findDefaultMemo(String suffix) {
    // Example: artifact name 'foo' with suffix 'Resolved' gives tmp/resolution/fooResolved.csv
    // inside the project build directory.
    new File(project.buildDir, "tmp/resolution/${artifactName}${suffix}.csv")
  }

  Map<String, Object> createActionSpec() {
    [
      artifactMap: artifactMap,
      exclude: exclude,
      include: include,
      project: project,
      resolution: [
        resolved: resolved,
        unresolved: unresolved,
        unmatch: unmatched
      ],
      source: source as File
    ]
  }

  @Override
  void logMemos() {
    // Reads each memo's text, so all three files must exist when this is called or reading throws.
    project.logger.lifecycle("Resolved installation for: $dependency." +
      "\n... resolved: ${resolved.absolutePath}." +
        "\n${resolved.text}" +
      "\n... unresolved: ${unresolved.absolutePath}." +
        "\n${unresolved.text}" +
      "\n... unmatched: ${unmatched.absolutePath}." +
        "\n${unmatched.text}\n")
  }
}
