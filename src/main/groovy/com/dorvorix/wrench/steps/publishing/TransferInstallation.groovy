/*
 * A Gradle task that gets its artifact list by running a publish action built from its
 * configuration and memo files, rather than by checking artifacts one at a time. Configuring it
 * skips the maven-publish POM generation task for its own publication and makes it depend on every
 * GenerateMavenPom task. Before work runs, the resolved, unresolved and unmatched memos must be
 * set and must be existing files. Publication names can only be read once artifacts have been
 * listed.
 */
package com.dorvorix.wrench.steps.publishing

import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.actions.Action
import com.dorvorix.wrench.publishing.actions.ActionFactory
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.publish.maven.tasks.GenerateMavenPom
import org.gradle.api.tasks.Internal

class TransferInstallation extends WithResolution {

  /** The configuration resolving to the artifacts to process (this is set automatically for some operations) */
  @Internal
  Configuration configuration

  @Internal
  List<String> transitive

  @Override
  Task configure(Closure closure) {
    // The closure runs first, so values it sets are in place before the POM hooks below read
    // artifactMap.
    super.configure(closure)
    disableDefaultArtifactPomGeneration()
    setPomGenerationDependencies()
    return this
  }

  /**
   * Create configurations, if necessary and possible.
   */
  @Override
  void configureConfigurationsIf() {
    if (configuration == null)
      // maybeCreate reuses a configuration named artifactName if one exists, so repeated calls do
      // not fail.
      configuration = project.configurations.maybeCreate(artifactName)
  }

  /**
   * Configure the artifacts.
   */
  @Override
  void configureArtifacts() {
    Action action = createAction()
    ArtifactsWorkResult result = action.execute() as ArtifactsWorkResult
    this.artifacts = result.artifacts
    logger.info("${artifacts.size()} artifacts listed.")
  }

  /**
   * Factory method.
   * @return An action that can be executed via <code>execute()</code>
   */
  Action createAction() {
    Map actionSpec = createActionSpec()
    actionSpec.configuration = configuration
    actionSpec.resolved = resolved
    actionSpec.unresolved = unresolved
    // An empty or null list leaves the transitive key out of the spec entirely.
    if (null != transitive && !transitive.isEmpty())
      actionSpec.transitive = transitive
    // Groovy returns this last expression as the created Action.
    ActionFactory.create(actionSpec, ActionFactory.Directive.publish)
  }

  /**
   * Disable the default 'pom' artifact.
   */
  void disableDefaultArtifactPomGeneration() {
    // Example: a name of "app" gives "generatepomfileforapppublication", which the
    // case-insensitive comparison matches against "generatePomFileForAppPublication".
    String taskNameMask = "generatepomfilefor${artifactMap.get().name}publication"
    project.afterEvaluate {
      project.tasks.withType(GenerateMavenPom) { Task t ->
        if (t.name.equalsIgnoreCase(taskNameMask)) {
          // onlyIf false skips the task at execution time but keeps it in the graph, so tasks
          // depending on it still resolve.
          t.onlyIf { false }
          project.logger.debug("Disabling maven-publish task ${t.name}")
        }
      }
    }
  }

  /**
   * Make this task depend on the pom generation tasks.
   */
  void setPomGenerationDependencies() {
    // The task is captured so that dependsOn inside the closures is applied to this task and not
    // to a closure delegate.
    TransferInstallation self = this
    project.afterEvaluate {
      project.tasks.withType(GenerateMavenPom) { Task t ->
        self.dependsOn t
      }
    }
  }

  @Override
  void checkMemosBefore() {
    // The memos are checked in order, and the first one that is unset or not an existing file
    // throws.
    if  (resolved == null)                        // Check the resolved memo
      throw new GradleException('Configure resolved property.')
    if  (!resolved.exists() || !resolved.isFile())
      throw new FileNotFoundException("Missing resolved: ${resolved}.")
    if  (unresolved == null)                      // Check the unresolved memo
      throw new GradleException('Configure unresolved property.')
    if  (!unresolved.exists() || !unresolved.isFile())
      throw new FileNotFoundException("Missing unresolved: ${unresolved}.")
    if (unmatched == null)                        // Check the unmatched memo
      throw new GradleException('Configure unmatched property.')
    if (!unmatched.exists() || !unmatched.isFile())
      throw new FileNotFoundException("Missing unmatched: ${unmatched}.")
  }

  /**
   * Check and update an artifact early during configuration.
   * @param artifact An artifact
   * @return The transformed artifact
   */
  @Override
  Map<String, Object> checkArtifact(Map<String, Object> artifact) {
    return null // We get artifacts from the action in "configureArtifacts"
  }

  @Internal
  List<String> getPublicationNames() {
    if (artifacts == null)
      throw new GradleException('Task must execute before publication names are available.')
    // Artifacts with no publicationName are dropped, so the list can be shorter than artifacts.
    return artifacts.collect {
      it.publicationName as String
    }.findAll { it != null }
  }
}
