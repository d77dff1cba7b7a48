/*
 * Resolves a list of installation artifacts through Gradle and sorts each one into a resolved,
 * checksum-mismatched or unresolved memo. The artifact list comes from a resolve action built with
 * the configured groups. During configure, each listed artifact gets its own non-transitive
 * configuration, and its dependency notation is added to that configuration. When the task runs,
 * apply initializes the three memos and delegates to the inherited apply. It then fails the build
 * only if some checksum did not match.
 */
package com.dorvorix.wrench.steps.publishing

import com.dorvorix.security.Digests
import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.DependencyFormatter
import com.dorvorix.wrench.publishing.actions.Action
import com.dorvorix.wrench.publishing.actions.ActionFactory
import com.dorvorix.wrench.publishing.lookup.Groups

import java.util.concurrent.TimeUnit

import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ResolveException
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

class ResolveInstallation extends WithResolution {

  @Internal
  Groups groups

  @Override
  Task configure(Closure closure) {
    super.configure(closure)
    // Both steps iterate artifacts, so the list must already be filled when super.configure
    // returns, and configurations must exist before dependencies refer to them by name.
    configureConfigurations()
    configureDependencies()
    this
  }

  @Override
  void configureArtifacts() {
    Action action = createAction()
    ArtifactsWorkResult result = action.execute() as ArtifactsWorkResult
    this.artifacts = result.artifacts
    logger.info("${artifacts.size()} artifacts listed.")
  }

  Action createAction() {
    Map actionSpec = createActionSpec()
    // The groups are added to the spec before the factory builds an action under the resolve
    // directive.
    actionSpec.groups = this.groups
    ActionFactory.create(actionSpec, ActionFactory.Directive.resolve)
  }

  void configureConfigurations() {
    StringBuilder message = new StringBuilder('Creating configurations:')
    artifacts.each {
      it.configuration =
        project.configurations.maybeCreate(createConfigurationName(it))
      // Non-transitive, so resolving yields just the artifact's own file, which check reads as
      // singleFile.
      it.configuration.setTransitive(false)
      message.append("\n... ${it.configuration.name}")
    }
    project.logger.info(message.toString())
  }

  String createConfigurationName(Map<String, Object> artifact) {
    // For example, groupId com.x, artifactId lib and version 1.0 give resolve_com.x_lib_1.0, so
    // maybeCreate returns one shared configuration for duplicate coordinates.
    return "resolve_${artifact.groupId}_${artifact.artifactId}_${artifact.version}"
  }

  void configureDependencies() {
    StringBuilder message = new StringBuilder('Configuring dependencies:\n')
    project.dependencies {
      DependencyHandler handler ->
        artifacts.each {
          handler.add(it.configuration.name as String, it.dependency as String)
          message.append("... ${it.configuration.name}: ${it.dependency}\n")
        }
    }
    project.logger.info(message.toString())
  }

  @Override
  @TaskAction
  void apply() {
    [resolved, unmatched, unresolved ].each {
      initializeMemo(it)
    }
    super.apply()
    // This runs after every artifact has been attempted, so all mismatches are reported together;
    // unresolved artifacts are only recorded and do not fail the build here.
    if (!unmatched.text.isEmpty()) {
      throw new GradleException("Bad checksums:\n${unmatched.text}")
    }
  }

  @Override
  void checkMemosBefore() {
    if (null == resolved) throw new GradleException('Configure resolved property.')
    if (null == unresolved) throw new GradleException('Configure unresolved property.')
    if (null == unmatched) throw new GradleException('Configure unmatched property.')
  }

  @Override
  Map<String, Object> checkArtifact(Map<String, Object> artifact) {
    null // Checks are performed after each resolution attempt
  }

  @Override
  void execute() {
    resolve(artifacts)
  }

  void resolve(List<Map<String, Object>> artifacts) {
    // nanoTime is used only as a difference of two readings, converted to milliseconds.
    long t0 = System.nanoTime()
    artifacts.each { resolve(it) }
    long t1 = System.nanoTime()
    long ms = TimeUnit.NANOSECONDS.toMillis(t1 - t0)
    logger.info("Resolution completed in ${ms} [ms].")
  }

  boolean resolve(Map<String, Object> artifact) {
    try {
      (artifact.configuration as Configuration).resolve()
      // A successful resolution returns true even when the checksum mismatches; only a
      // ResolveException leads to false.
      if (check(artifact)) {
        resolved << DependencyFormatter.formatArtifactMap(artifact) + '\n'
        project.logger.lifecycle("Resolved ${artifact.dependency}, updated ${resolved}.")
      } else {
        unmatched << DependencyFormatter.formatArtifactMap(artifact) + '\n'
        project.logger.lifecycle("Artifact ${artifact.dependency} failed checksum match, updated ${unmatched}.")
      }
      return true
    } catch (ResolveException x) {
      unresolved << DependencyFormatter.formatArtifactMap(artifact) + '\n'
      // Clumsy way to get the dependency notation back
      int offset = "Could not find ".length()
      String message = x.causes.get(0).getMessage()
      String dependency = message.substring(offset, message.length() - 2)
      project.logger.lifecycle("Failed to resolve dependency: ${dependency} [${message}]")
      project.logger.lifecycle("Artifact ${artifact.dependency} was not resolved, updated ${unresolved}.")
    }
    return false
  }

  boolean check(Map<String, Object> artifact) {
    // We can only have an artifact - because resolution didn't fail
    File file = (artifact.configuration as Configuration).singleFile
    String installationHash = artifact.checksum as String
    String resolutionHash = Digests.sha1(file)
    // This is exact string equality, so the recorded checksum must have the same form and case as
    // the output of Digests.sha1.
    boolean match = resolutionHash == installationHash
    if (!match) {
      project.logger.warn("\nChecksum check failed:\n... Dependency:   ${artifact.dependency}\n... Installation: ${installationHash}\n... Resolution:   ${resolutionHash}\n")
    }
    match
  }

}
