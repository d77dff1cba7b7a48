/*
 * Merges two optional acceptance closures into one, returning null when neither is given.
 */
package com.dorvorix.wrench.publishing.filters

class FilterFactory {

  /**
   * Combine two filters into a single filter.
   * @param include Positive filter
   * @param notExclude Filter that accepts what is not excluded
   * @return The combined filter, or null if both filters are null
   */
  static Closure<Boolean> combine(Closure<Boolean> include, Closure<Boolean> notExclude) {
    if (include != null) {
      if (notExclude != null) {
        // Both must accept; notExclude is called only if include returns true.
        return { File dir, String name -> include.call(dir, name) && notExclude.call(dir, name) }
      }
      return include
    }
    // A single present filter is returned unwrapped.
    if (notExclude != null) return notExclude
    return null
  }
}
