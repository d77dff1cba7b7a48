/*
 * Builds a predicate over artifact maps from optional include and exclude options, each given as a
 * closure or as a collection of "groupId:artifactId" strings. create() turns the include option
 * into a predicate and the exclude option into its negation, then hands both to combine from the
 * superclass. A null options map or a missing option yields null for that part. Any other option
 * type raises UnsupportedOperationException.
 */
package com.dorvorix.wrench.publishing.filters

/**
 * The options:
 * - include  : Closure<Boolean:Map<String, Object>> | Collection<String>
 * - exclude  : Closure<Boolean:Map<String, Object>> | Collection<String>
 */
class ArtifactFilterFactory extends FilterFactory {

  final Map<String, Object> options

  ArtifactFilterFactory(Map<String, Object> options) {
    this.options = options
  }

  static Closure<Boolean> create(Map<String, Object> options) {
    return new ArtifactFilterFactory(options).create()
  }

  Closure<Boolean> create() {
    Closure include = createInclusion()
    Closure notExclude = createInvertedExclusion()
    return ArtifactFilterFactory.combine(include, notExclude)
  }

  Closure<Boolean> createInclusion() {
    if (null == options)
      return null
    Object filter = options.include
    switch (filter) {
      case null:
        return null
      case Closure:
        return filter as Closure
      case Collection:
        Collection collection = filter as Collection
        // For groupId "org.x" and artifactId "core" this looks up "org.x:core"; toString is needed
        // because a GString does not equal a String inside contains.
        return { Map<String, Object> artifact ->
          collection.contains("${artifact.groupId}:${artifact.artifactId}".toString())
        }
      default:
        throw new UnsupportedOperationException("Unexpected filter: $filter.")
    }
  }

  Closure<Boolean> createInvertedExclusion() {
    if (null == options)
      return null
    Object filter = options.exclude
    switch (filter) {
      case null:
        return null
      case Closure:
        Closure exclude = filter as Closure
        // Negated so an artifact the exclude closure accepts is rejected.
        return { Map<String, Object> artifact -> !exclude.call(artifact) }
      case Collection:
        Collection collection = filter as Collection
        return { Map<String, Object> artifact ->
          !collection.contains("${artifact.groupId}:${artifact.artifactId}".toString())
        }
      default:
        throw new UnsupportedOperationException("Unexpected filter: $filter.")
    }
  }

}
