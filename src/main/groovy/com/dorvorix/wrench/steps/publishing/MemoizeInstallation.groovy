/*
 * A Publish step that does not publish artifacts; it hands a memoize action a map of its settings,
 * with the CSV memo file passed as 'dependencies', and takes back the artifacts the action
 * reports. Only after that does it run the parent's artifact check, which flags artifacts with an
 * unknown group or a blank version. Defaults name the memo after artifactName and the handled file
 * after artifactId, version and type under source.
 */
package com.dorvorix.wrench.steps.publishing

import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.actions.Action
import com.dorvorix.wrench.publishing.actions.ActionFactory
import com.dorvorix.wrench.publishing.lookup.FileNames
import com.dorvorix.wrench.publishing.lookup.Groups

import org.gradle.api.GradleException
import org.gradle.api.tasks.Internal

/**
 * Memoizes the installation of a dependency to a CSV-file.
 */
class MemoizeInstallation
  extends Publish {

  @Internal
  FileNames fileNames

  @Internal
  Groups groups

  @Internal
  File destinationFile

  @Override
  void configureFileIf() {
    // For example, artifactId 'core', version '1.0' and type 'jar' give source/core-1.0.jar; a
    // file that is already set is kept.
    if (file == null) file = new File(source as File, "${artifactId}-${version}.${type}")
  }

  @Override
  void configureMemosIf() {
    // With artifactName 'app' the base name is 'appDependencies.csv', which is passed to
    // getDefaultMemoFile.
    if (destinationFile == null) destinationFile = getDefaultMemoFile(this, getDefaultMemoBaseName(artifactName))
  }

  static String getDefaultMemoBaseName(String prefix) {
    "${prefix}Dependencies.csv"
  }

  @Override
  void configureArtifacts() {
  }

  /**
   * Fails without a destination file, otherwise initializes the memo.
   */
  @Override
  void checkMemosBefore() {
    if (destinationFile == null) throw new GradleException('No destination file to write to; set destinationFile property.')
    initializeMemo(destinationFile)
  }

  // Left empty because the artifacts are not known yet; execute runs the parent's check once the
  // action has supplied them.
  @Override
  void checkArtifactsBefore() {
  }

  @Override
  void execute() {
    Action action = createAction()
    ArtifactsWorkResult result = action.execute() as ArtifactsWorkResult
    artifacts = result.artifacts
    checkArtifacts()
  }

  Action createAction() {
    ActionFactory.create(createActionSpec(), ActionFactory.Directive.memoize)
  }

  Map<String, Object> createActionSpec() {
    [
      artifactMap: artifactMap,
      dependencies: destinationFile,
      exclude: exclude,
      fileNames: fileNames,
      groups: groups,
      include: include,
      logger: project.logger,
      project: project,
      source: source
    ]
  }

  @Override
  Map<String, Object> checkArtifact(Map<String, Object> artifact) {
    def messages = []
    if (isGroupUnknown(artifact)) messages.add('Unknown group.')
    if (isVersionMissing(artifact)) messages.add('Missing version.')
    // Returns null when both checks pass, otherwise the artifact with its messages; an unknown
    // group together with a blank version yields two messages.
    !messages.isEmpty() ? [artifact: artifact, messages: messages] : null
  }

  boolean isGroupUnknown(Map<String, Object> artifact) {
    Groups.UNKNOWN.equalsIgnoreCase(artifact.groupId as String)
  }

  boolean isVersionMissing(Map<String, Object> artifact) {
    isStringPropertyMissingOrEmpty(artifact, 'version')
  }

  protected boolean isStringPropertyMissingOrEmpty(Map<String, Object> artifact, String propertyName) {
    // A missing key, a null value or a value that is blank after trim, such as '  ', all count as
    // missing.
    !artifact.containsKey(propertyName) ||
      null == artifact[propertyName] ||
      artifact[propertyName].toString().trim().isEmpty()
  }

  @Override
  void logMemos() {
    project.logger.lifecycle("Memoized installation for: ${dependency}\n... path to memo: ${destinationFile}\n... memoization: \n${destinationFile.text}\n")
  }
}
