/*
 * Runs a wrapped action, adds a checksum to each artifact map it reports, and writes those maps to
 * a file, one artifact per line. The constructor takes its collaborators from an options map,
 * reading the destination file under the key 'dependencies', and rejects nulls. execute reads the
 * artifacts through getListed, builds and formats each map with ';' between cells, and returns the
 * built maps as a new result.
 */
package com.dorvorix.wrench.publishing.actions

import com.dorvorix.wrench.publishing.ArtifactMapBuilder
import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.DependencyFormatter

import org.gradle.api.Project
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.WorkResult
import org.slf4j.Logger

import java.util.concurrent.TimeUnit

/**
 * Save a list of artifacts to a file.
 */
class MemoizeAction implements Action {

  /**
   * The map to which the artifact map is applied.
   */
  protected final MapProperty<String, Object> artifactMap

  /**
   * The project to which the artifact is attached.
   */
  protected final Project project

  /**
   * The action whose resulting artifacts are memoized.
   */
  protected final Action wrapped

  /**
   * Where to write the artifact descriptors.
   */
  protected final File destinationFile

  /**
   * The task logger.
   */
  protected final Logger logger

  MemoizeAction(
    Map<String, Object> options) {
    this.artifactMap = options.artifactMap as MapProperty<String, Object>
    this.project = options.project as Project
    this.wrapped = options.wrapped as Action
    this.destinationFile = options.dependencies as File
    this.logger = options.logger as Logger
    // Groovy assertions are always enabled, so a missing option fails construction here rather
    // than later in execute.
    assert this.artifactMap != null : 'Null artifact map'
    assert this.project != null : 'Null project'
    assert this.wrapped != null : 'Null wrapped action'
    assert this.destinationFile != null : 'Null destination file'
    assert this.logger != null : 'Null logger'
  }

  /**
   * Each read of this property runs the wrapped action again; that action must return an
   * ArtifactsWorkResult or the cast fails.
   */
  List<Map> getListed() {
    (wrapped.execute() as ArtifactsWorkResult).artifacts
    }

  @Override
  WorkResult execute() {
    // Timing starts before listed is read, so the logged duration includes the wrapped action's
    // run.
    long t0 = System.nanoTime()
    List artifacts = listed.collect { Map map ->
      ArtifactMapBuilder.from(map, logger)
        .withChecksum()
        .build()
      }
    // Assigning text replaces any earlier file content; an empty artifact list leaves the file
    // empty.
    destinationFile.text = artifacts.collect { Map<String, Object> map ->
      "${DependencyFormatter.formatArtifactMap([ cellDelimiter: ';' ], map)}\n"
      }.join()
    long t1 = System.nanoTime()
    long ms = TimeUnit.NANOSECONDS.toMillis(t1 - t0)
    logger.info("Memoization completed in $ms [ms].")
    new ArtifactsWorkResult(artifacts)
  }
}
