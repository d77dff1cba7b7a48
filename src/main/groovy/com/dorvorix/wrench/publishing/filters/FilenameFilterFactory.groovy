/*
 * Turns an options map into a filename filter: the optional include and exclude entries may each
 * be a closure or a collection, and each becomes a closure over directory and name. The exclusion
 * closure is negated so both act as acceptance tests, which the inherited combine joins with a
 * logical and.
 */
package com.dorvorix.wrench.publishing.filters

class FilenameFilterFactory extends FilterFactory {

  final Map<String, Object> options

  FilenameFilterFactory(Map<String, Object> options) {
    this.options = options
  }

  static FilenameFilter create(Map<String, Object> options) {
    // Builds a one-off factory around the options and delegates to the instance create.
    new FilenameFilterFactory(options).create()
  }
    
  FilenameFilter create() {
    Closure include = createInclusion()
    Closure notExclude = createInvertedExclusion()
    Closure combined = combine(include, notExclude)
    // Null results when neither option is set.
    null != combined ? new FilenameFilter(combined) : null
  }
    
  Closure<Boolean> createInclusion() {
    // A key mapped to null counts as absent.
    if (!options.containsKey('include') || options.include == null) return null
    def filter = options.include
    if (filter instanceof Closure) return filter as Closure
    if (filter instanceof Collection) {
      Collection inclusion = filter as Collection
      return { File dir, String name -> inclusion.contains(name) }
    }
    throw new IllegalArgumentException("Invalid inclusion filter: ${filter}")
  }
    
  // Returns a filter that accepts what the exclude option does not match
  Closure<Boolean> createInvertedExclusion() {
    if (!options.containsKey('exclude') || options.exclude == null) return null
    def filter = options.exclude
    if (filter instanceof Closure) {
      Closure exclusion = filter as Closure
      return { File dir, String name -> !exclusion.call(dir, name) }
    }
    if (filter instanceof Collection) {
      Collection exclusion = filter as Collection
      return { File dir, String name -> !exclusion.contains(name) }
    }
    throw new IllegalArgumentException("Invalid inclusion filter: ${filter}")
  }
}
