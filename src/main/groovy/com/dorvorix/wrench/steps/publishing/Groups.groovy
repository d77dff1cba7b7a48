/*
 * Finds the group for an artifact from its ID and version. An exact artifact-ID map is checked
 * first, then caller-supplied closures. Factories build it from a map and list, or from a loose
 * options map where missing entries become empty. An artifact that matches nothing fails the build
 * with a GradleException.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.GradleException

/** Mappings from artifact-IDs to groups. */
class Groups {

  final static String UNKNOWN = 'UNKNOWN'

  /** The exact group mappings. */
  Map<String, String> mapping

  /** For cases where the exact mappings doesn't work. */
  List<Closure<String>> masks

  /** Construct a group-mappings object. */
  Groups(Map<String, String> mapping, List<Closure<String>> masks = []) {
    this.mapping = mapping
    this.masks = masks
  }

  /** Convenience factory method. */
  static Groups create(Map<String, String> mapping,
                       List<Closure<String>> masks = []) {
    new Groups(mapping, masks)
  }

  /** Config-friendly factory method. */
  static Groups from(Map<String, Object> options) {
    // Absent or empty options entries fall back to an empty map or list, so such a Groups resolves
    // nothing and every lookup throws.
    Groups.create(
      (options.mapping ?: [:]) as Map,
      (options.masks ?: []) as List)
  }

  /**
   * Get the group name that corresponds to this artifact map spec.
   * @param artifactMap Map with artifact-id and version keys.
   * @return The group name.
   */
  String lookup(Map<String, Object> artifactMap) {
    lookup(artifactMap.artifactId as String,
      artifactMap.version as String)
  }

  /**
   * Get the group name that corresponds to these artifact parameters.
   * @param artifactId The artifact identifier.
   * @param version The artifact version.
   * @return The group name.
   */
  String lookup(String artifactId, String version) {
    // Groovy asserts always run, so a null ID or version raises an AssertionError before any
    // matching.
    assert null != artifactId: 'null artifactId'
    assert null != version: 'null version'
    // An exact artifact-ID entry takes priority, and no mask is consulted.
    if (mapping.containsKey(artifactId)) return mapping[artifactId]
    // Every mask is called before the first non-null result is picked, so list order sets
    // priority: masks returning null, then 'com.x', yield 'com.x'.
    String masked = masks.collect { Closure<String> mask ->
      mask.call(artifactId, version) }.find { null != it }
    if (null != masked) return masked
    throw new GradleException("Unknown artifact: $artifactId:$version")
  }

}
