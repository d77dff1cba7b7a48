/*
 * Resolves a publishing group name from an artifact's name and version, first through an exact
 * name-to-group map and then by asking each mask closure in turn. Instances come from the
 * constructor, from create, or from from, which reads an options map. lookup throws a
 * GradleException when neither source gives a group.
 */
package com.dorvorix.wrench.steps.publish

import org.gradle.api.GradleException

/**
 * Maps artifact names to their respective groups.
 * <p>
 * This class provides a (very basic) mechanism for generating the group name
 * from the artifact name.
 * </p>
 */
class Groups {

  /**
   * Mapping of artifact names to groups – {@code name1: group1, name2: group2}.
   */
  Map<String, String> mapping

  /**
   * Collection of closures taking artifact name and version as arguments and returning
   * a group name if it matches, otherwise {@code null}.
   */
  List<Closure<String>> masks

  Groups(Map<String, String> mapping, List<Closure<String>> masks = []) {
    this.mapping = mapping
    this.masks = masks
  }

  static Groups create(Map<String, String> mapping, List<Closure<String>> masks = []) {
    new Groups(mapping, masks)
  }

  /**
   * @param options {@code mapping: [name1: group1, name2: group2], masks: [ { name, version -> …group… } ]}
   * @return The configured instance
   */
  static Groups from(Map<String, Object> options) {
    // A missing, null or empty entry for mapping or masks falls back to an empty collection, so
    // instances built here never hold a null map or list.
    create((options.mapping ?: [:]) as Map, (options.masks ?: []) as List)
  }

  /**
   * Look up the group name for an artifact.
   *
   * @param artifactId The variable {@code name} part of the artifact’s GAV (group:artifact:version) identifier
   * @param artifactVersion The variable {@code version} part of the artifact’s GAV (group:artifact:version) identifier
   * @return The group name, if found, never {@code null} – if not found, GradleException is thrown
   */
  String lookup(String artifactId, String artifactVersion) {
    // An exact mapping entry is checked before any mask is called, so it takes priority.
    if (mapping.containsKey(artifactId))
      return mapping[artifactId]
    // collect calls every mask, even after one matches, and find keeps the first non-null result,
    // so list order sets priority: masks returning null and then 'com.x' yield 'com.x'.
    String masked = masks.collect { Closure<String> mask ->
      mask(artifactId, artifactVersion)
    }.find { null != it }
    if (null != masked)
      return masked
    throw new GradleException("Unknown artifact: $artifactId:$artifactVersion")
  }

}
