/*
 * Adds POM-file and publication details to the shared artifact map property. execute copies the
 * current map and hands the copy to ArtifactMapBuilder with the project and configuration. It then
 * stores the copy back into the property and returns it as the only artifact of the result.
 */
package com.dorvorix.wrench.publishing.actions

import com.dorvorix.wrench.publishing.ArtifactMapBuilder
import com.dorvorix.wrench.publishing.ArtifactsWorkResult

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.WorkResult

/**
 * Enrich the artifact map with the POM file and publication details.
 */
class PublishFileAction implements Action {

  /**
   * The map to which to add descriptions of the artifacts.
   */
  protected final MapProperty<String, Object> artifactMap

  /**
   * The project to use for the publish action.
   */
  protected final Project project

  /**
   * The configuration whose dependencies should be published.
   */
  protected final Configuration configuration

  /**
   * The source file.
   */
  protected final File sourceFile

  PublishFileAction(
    Map<String, Object> options) {
    this.artifactMap = options.artifactMap as MapProperty
    this.project = options.project as Project
    this.configuration = options.configuration as Configuration
    this.sourceFile = options.sourceFile as File
  }

  @Override
  WorkResult execute() {
    // Passing a copy to the builder leaves the property's value untouched until the set call
    // below.
    Map enriched = [:]
    enriched.putAll(artifactMap.get())
    ArtifactMapBuilder.from(enriched, project.logger)
      .withPomFile(project)
      .withPublicationName(artifactMap.get().name as String)
      .withPublication(project, configuration)
      .build()
    artifactMap.set(enriched)
    new ArtifactsWorkResult([ enriched ])
  }
}
