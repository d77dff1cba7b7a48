/*
 * Extends Publish with three CSV memo files, for resolved, unresolved and unmatched dependencies,
 * plus in-memory record lists. configureMemosIf gives any unset file a default path under the build
 * directory, keyed by the artifact name. createActionSpec passes these files, with the artifact,
 * project, source and logger, to an action as one map. logMemoization prints each file's path and
 * contents, so the files must be set and must exist before it runs.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.tasks.Internal

abstract class PublishWithResolution extends Publish {

  /** Records of resolved dependencies. */
  @Internal List<Map<String, Object>> resolved = []

  /** A file where successful resolution attempts are recorded (CSV-format). */
  @Internal File resolvedFile

  /** Records of unresolved dependencies. */
  @Internal List<Map<String, Object>> unresolved = []

  /** A file where unsuccessful resolution attempts are recorded (CSV-format) */
  @Internal File unresolvedFile

  /** Records of unmatched dependencies. */
  @Internal List<Map<String, Object>> unmatched = []

  /** A file where matched resolution mismatches are recorded (CSV-format) */
  @Internal File unmatchedFile

  @Override
  void configureMemosIf() {
    // Only files still null get defaults, so a file configured beforehand is kept.
    if (null == resolvedFile) resolvedFile = findDefaultMemoForResolved()
    if (null == unmatchedFile) unmatchedFile = findDefaultMemoForUnmatched()
    if (null == unresolvedFile) unresolvedFile = findDefaultMemoForUnresolved()
  }

  File findDefaultMemoForResolved() { findDefaultMemo('resolved') }

  File findDefaultMemoForUnmatched() { findDefaultMemo('unmatched') }

  File findDefaultMemoForUnresolved() { findDefaultMemo('unresolved') }

  File findDefaultMemo(String suffix) {
    // With artifactName 'app' and suffix 'resolved', this gives tmp/resolution/app_resolved.csv
    // inside the build directory.
    new File(project.buildDir, "tmp/resolution/${artifactName}_${suffix}.csv")
  }

  /** Create the given file if it does not already exist. */
  static void maybeCreateFile(File file) {
    // Parent directories come first because writing the file fails without them. An existing file
    // keeps its content.
    if (!file.parentFile.exists()) file.parentFile.mkdirs()
    if (!file.exists()) file.text = ''
  }

  /**
   * The unmatched file sits under the key 'unmatch', and consumers must read it by that name.
   */
  Map<String, Object> createActionSpec() {
    [
      artifactMap: artifactMap,
      project: project,
      source: source as File,
      resolution: [
        resolved: resolvedFile,
        unresolved: unresolvedFile,
        unmatch: unmatchedFile
      ],
      logger: project.logger
    ]
  }

  /**
   * Reads the text of all three files, so each must already exist, for example through
   * maybeCreateFile.
   */
  void logMemoization() {
    project.logger.lifecycle("""\
Resolved installation for: ${dependency}.
... resolved: ${resolvedFile.absolutePath}.
${resolvedFile.text}
... unresolved: ${unresolvedFile.absolutePath}.
${unresolvedFile.text}
... unmatched: ${unmatchedFile.absolutePath}.
${unmatchedFile.text}
""")
  }

}
