/*
 * Publishes the dependencies that a wrapped action lists, then the shared artifact itself. Two
 * memo files are loaded at construction into sets of dependency strings. Each listed artifact is
 * matched against these sets: it gets a publication when it is in the unresolved set, and it is
 * recorded as corrupt when it is in neither set. Only after every artifact has been checked and
 * none is corrupt does execute write the POM and publication into the shared map. It then returns
 * the dependencies followed by that map.
 */
package com.dorvorix.wrench.publishing.actions

import com.dorvorix.wrench.publishing.ArtifactMapBuilder
import com.dorvorix.wrench.publishing.ArtifactsWorkResult
import com.dorvorix.wrench.publishing.DependencyFormatter
import com.dorvorix.wrench.publishing.DependencyParser
import com.dorvorix.wrench.publishing.Publishing

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.WorkResult

/**
 * Creates publications for the artifacts in the wrapped action's result that
 * are listed as unresolved, and returns these artifacts together with the
 * artifact of the shared state.
 */
class PublishListedAction implements Action {

  /**
   * The state shared with other actions.
   */
  protected final MapProperty<String, Object> artifactMap

  /**
   * The project to check.
   */
  protected final Project project

  /**
   * The configuration to check.
   */
  protected final Configuration configuration

  /**
   * The action that lists the artifacts to check.
   */
  protected final Action wrapped

  /**
   * Listing of resolved (published) artifacts.
   */
  protected final File resolved

  /**
   * Content of the resolved file in set form.
   */
  protected final Set<String> resolvedCache

  /**
   * Listing of unresolved (but expected) artifacts.
   */
  protected final File unresolved

  /**
   * Content of the unresolved file in set form.
   */
  protected final Set<String> unresolvedCache

  /**
   * List of invalid dependencies.
   */
  protected final List<Map<String, Object>> corrupt = []

  /**
   * The transitive dependencies of the artifact specified (a publication
   * must list them in its POM.)
   */
  protected final List<String> transitive

  /**
   * @param options A map containing entries for the 'artifactMap', 'project',
   * 'configuration', 'wrapped' action, 'resolved' and 'unresolved' files,
   * and optionally 'transitive'.
   */
  PublishListedAction(Map<String, Object> options) {
    artifactMap = options.artifactMap as MapProperty<String, Object>
    project = options.project as Project
    configuration = options.configuration as Configuration
    wrapped = options.wrapped as Action
    this.resolved = options.resolved as File
    // The cache is built eagerly, so a missing or corrupt resolved file makes construction fail
    // rather than execution.
    resolvedCache = prepareCache(resolved)
    this.unresolved = options.unresolved as File
    unresolvedCache = prepareCache(unresolved)
    // An absent, null or empty entry becomes an empty list, so the POM call never receives null.
    this.transitive = (options.transitive ?: []) as List<String>
  }

  /**
   * Create a set listing the dependency of each artifact listed in the given file.
   * @param file The file to inspect
   * @return The result of the operation
   */
  static Set<String> prepareCache(File file) {
    // Each parsed entry adds its dependency string, and equal strings collapse into one set
    // element.
    Set cache = DependencyParser.parseArtifactsMemo(file).inject(new HashSet<>()) {
      Set s, Map a ->
        s.add(a.dependency as String)
        return s
    }
    int lineCount = Arrays.asList(file.text.split('\n')).findAll {
      !it.trim().isEmpty()
    }.size()
    // The artifacts memo is corrupt if there are duplicate keys...
    if (cache.size() != lineCount)
      throw new GradleException("Corrupt artifact memo:\n... ${file.absolutePath}.\n${file.text}")
    return cache
  }

  /**
   * Get the artifacts listed by the wrapped action.
   * @return The result of the operation
   */
  List<Map> getListed() {
    // Each call runs the wrapped action again, and its result must be an ArtifactsWorkResult or
    // the cast fails.
    return (wrapped.execute() as ArtifactsWorkResult).artifacts
  }

  /**
   * Create a ArtifactsWorkResult with all the artifacts listed by this action.
   * @return The result of the operation
   */
  WorkResult execute() {
    List<Map<String, Object>> artifacts = prepareDependencies(listed)
    // Corruption is checked before the shared map is touched, so a failure leaves its pom and
    // publication entries unset.
    throwIfCorrupted()
    artifactMap.put('pom', Publishing.createArtifactPomFile(project, artifactMap.get(), artifacts, transitive))
    // The POM is stored first so that the map handed to createPublication already contains it.
    artifactMap.put('publication', Publishing.createPublication(project, configuration, artifactMap.get()))
    // The shared artifact is appended after all its dependencies, so it is always the last element
    // of the result.
    artifacts.add(artifactMap.get())
    return new ArtifactsWorkResult(artifacts)
  }

  /**
   * Create publications from artifacts given if necessary.
   * @param artifacts The artifacts to prepare
   * @return The result of the operation
   */
  List<Map<String, Object>> prepareDependencies(List<Map<String, Object>> artifacts) {
    return artifacts.collect { Map<String, Object> a -> prepareDependency(a) }
  }

  /**
   * Create publications from the artifact given - if its dependency is
   * listed in the unresolved cache. An artifact whose dependency is listed
   * in neither the unresolved nor the resolved cache is recorded as corrupt.
   * @param artifact The artifact to inspect
   * @return Then input artifact, either unchanged or amended with publication
   */
  Map<String, Object> prepareDependency(Map<String, Object> artifact) {
    // The unresolved set is checked first, so a dependency present in both sets is published and
    // never reported as corrupt.
    if (unresolvedCache.contains(artifact.dependency)) {
      // The publication is named after the shared artifact's name entry.
      ArtifactMapBuilder.from(artifact, project.logger)
        .withPublicationName(artifactMap.get().name as String)
        .withPublication(project, configuration)
        .build()
    }
    else if (!resolvedCache.contains(artifact.dependency))
      // Entries accumulate on the instance and are never cleared, and they surface only through
      // throwIfCorrupted.
      corrupt.add(artifact)
    return artifact
  }

  /**
   * Check the instance state and throw an exception if it indicates failure.
   */
  void throwIfCorrupted() {
    if (corrupt.isEmpty())
      return // No reason to throw
    // With two corrupt artifacts the message reads 'Unexpected dependencies:', then each formatted
    // artifact on its own line prefixed by '... ', ending in a newline from the trailing empty
    // element.
    throw new GradleException([
        'Unexpected dependencies:',
        "... ${corrupt.collect {
          Map<String, Object> a -> DependencyFormatter.formatArtifactMap(a)
        }.join('\n... ')}",
        ''
      ].join('\n'))
  }
}
