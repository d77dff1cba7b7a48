/*
 * Reads artifact entries from a memo file, keeps those accepted by an optional filter, and
 * rebuilds each one with a checksum. The filter is built once at construction from the same
 * options map. Each call to execute parses the file anew, logs the resulting artifacts and wraps
 * them in an ArtifactsWorkResult.
 */
package com.dorvorix.wrench.publishing.actions

import com.dorvorix.wrench.publishing.ArtifactMapBuilder
import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.DependencyFormatter
import com.dorvorix.wrench.publishing.DependencyParser
import com.dorvorix.wrench.publishing.filters.ArtifactFilterFactory

import org.gradle.api.Project
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.WorkResult

/**
 * Retrieves artifacts from a text file and returns them as a list of maps.
 */
class ReadAction implements Action {

  /**
   * The state shared with other actions.
   */
  protected final MapProperty<String, Object> artifactMap

  /**
   * A project that gives access to the artifacts mentioned in the listings.
   */
  protected final Project project

  /**
   * The text file listing the artifacts we're interested in.
   */
  protected final File sourceFile

  /**
   * Indicates if we should retain artifact or not.
   */
  protected final Closure<Boolean> filter

  /**
   * @param options A map containing entries for the 'artifactMap', 'project'
   * and 'source'.
   */
  ReadAction(Map<String, Object> options) {
    artifactMap = options.artifactMap as MapProperty<String, Object>
    // The factory receives the whole options map, and a null result is treated as no filtering.
    this.filter = ArtifactFilterFactory.create(options)
    this.project = options.project as Project // Logger, mostly
    this.sourceFile = options.source as File // The source file to filter
  }

  /**
   * Get the artifacts listed in the source file, filtered by any filters given.
   * @return The result of the operation
   */
  List<Map> getListed() {
    // A missing source file yields an empty listing rather than an error.
    if (!sourceFile.exists())
      return []
    List<Map> listed = DependencyParser.parseArtifactsMemo(sourceFile)
    return (null == filter)
      ? listed // No filter, ...
      : listed.findAll { Map a -> filter.call(a) } // filter, ...
  }

  /**
   * Create a ArtifactsWorkResult with all the artifacts listed in the source file for this action.
   * @return The result of the operation
   */
  WorkResult execute() {
    // Every kept entry is rebuilt with a checksum, using the project's logger.
    List<Map<String, Object>> artifacts = listed.collect { Map a ->
      ArtifactMapBuilder.from(a, project.logger)
        .withChecksum().build()
    }
    // This is logged at info level, so the listing appears only when Gradle runs with info logging
    // or finer.
    project.logger.info("Artifacts:\n${
      DependencyFormatter.formatArtifacts([rowPrefix: '... '], artifacts)
    }")
    return new ArtifactsWorkResult(artifacts)
  }
}
