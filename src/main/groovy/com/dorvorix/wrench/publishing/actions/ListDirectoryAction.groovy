/*
 * Lists a source directory, optionally through a filename filter, and turns each file into an
 * artifact map. execute sorts the listing and drops the file already named in the shared
 * artifactMap property. It then builds a map for each remaining file, either from a file-name
 * lookup or from the file itself, applies group ids, logs each stage and wraps the list in an
 * ArtifactsWorkResult. All collaborators come from a single options map at construction.
 */
package com.dorvorix.wrench.publishing.actions

import com.dorvorix.wrench.publishing.ArtifactMapBuilder
import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.DependencyFormatter
import com.dorvorix.wrench.publishing.filters.FilenameFilter
import com.dorvorix.wrench.publishing.filters.FilenameFilterFactory
import com.dorvorix.wrench.publishing.lookup.FileNames
import com.dorvorix.wrench.publishing.lookup.Groups
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.WorkResult
import org.slf4j.Logger

/**
 * Create artifact maps for the files found at the given directory,
 * optionally restricted by a file name filter.
 */
class ListDirectoryAction implements Action {

  protected final MapProperty<String, Object> artifactMap
  protected final FilenameFilter filter
  protected final FileNames fileNames
  protected final Groups groups
  protected final Logger logger
  protected final File sourceDir

  ListDirectoryAction(final Map<String, Object> options) {
    this.artifactMap = options.artifactMap as MapProperty<String, Object>
    this.fileNames = options.fileNames as FileNames
    // The factory may yield null; findFiles then lists every entry unfiltered.
    this.filter = FilenameFilterFactory.create(options)
    this.groups = options.groups as Groups
    this.logger = options.logger as Logger
    this.sourceDir = options.source as File
  }

  @Override // Action
  WorkResult execute() {
    logger.info("Listing source directory: ${sourceDir}")
    List files = findFiles(sourceDir)
    logger.info("Directory listing:\n... ${files.collect({ it.absolutePath }).join("\n... ")}")
    // Excludes the file recorded in the artifactMap property, so that file never appears among its
    // own listed artifacts.
    List artifacts = files
        .findAll({File file -> file != artifactMap.get().file })
        .collect({File file -> createArtifactMap(file)})
    logger.info("Artifacts:\n${DependencyFormatter.formatArtifacts(artifacts)}")
    new ArtifactsWorkResult(artifacts)
  }

  List<File> findFiles(final File dir) {
    // listFiles gives null when the path is not a readable directory, and that case and an empty
    // listing both return an empty list.
    final File[] listed = filter != null ? dir.listFiles(filter) : dir.listFiles()
    // File.listFiles() does not guarantee any order, so sort the results:
    listed != null && 0 < listed.length ? Arrays.asList(listed).sort() : []
  }

  Map<String, Object> createArtifactMap(final File file) {
    // A lookup hit supplies the coordinates. With no fileNames or no match, the builder derives
    // them from the file, and groups are applied either way.
    final Map artifactMap = fileNames?.lookup(file)
    ArtifactMapBuilder builder =
        artifactMap != null
        ? ArtifactMapBuilder.from(artifactMap, logger)
        : ArtifactMapBuilder.from(file, logger)
    builder.withGroupId(groups).build()
  }
}
