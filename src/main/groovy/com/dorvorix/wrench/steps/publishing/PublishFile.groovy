/*
 * Publishes a local file as an artifact by filling in the configure hooks of Publish. It rejects a
 * missing file property and creates a configuration named after the artifact when none was set. It
 * then runs an ActionFactory action with the artifact map, project, configuration and source file,
 * and keeps the artifacts from its result. configureArtifacts reads configuration, so it depends
 * on configureConfigurationsIf having run first.
 */
package com.dorvorix.wrench.steps.publishing

import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.actions.Action
import com.dorvorix.wrench.publishing.actions.ActionFactory
import org.gradle.api.GradleException
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.Internal

/**
 * Publishes a given local file, making it available for download.
 */
class PublishFile extends Publish {

  @Internal
  Configuration configuration

  @Override
  void configureFileIf() {
    if (file == null) {
      throw new GradleException("File property not configured")
    }
  }

  /**
   * Ensure a configuration named after the artifact is available.
   */
  @Override
  void configureConfigurationsIf() {
    if (configuration == null) {
      // maybeCreate returns an existing configuration with this name or creates one, so tasks that
      // share an artifact name share the configuration.
      configuration = project.configurations.maybeCreate(artifactName)
    }
  }

  @Override
  void configureArtifacts() {
    Action action = ActionFactory.create(
      artifactMap: artifactMap,
      project: project,
      configuration: configuration,
      source: source as File)
    ArtifactsWorkResult result = action.execute() as ArtifactsWorkResult
    this.artifacts = result.artifacts
  }

  /**
   * Unlike the dependency installs, there is nothing to check for
   * the direct file installs - all files should already be present.
   * But we could check that the source exists at this point.
   */
  @Override
  Map<String, Object> checkArtifact(Map<String, Object> artifact) {
    // A null result means no check is reported for any artifact.
    null
  }
}
