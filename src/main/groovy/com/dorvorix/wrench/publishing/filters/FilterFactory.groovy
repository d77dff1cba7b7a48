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
        return { Object... args -> include.call(*args) && notExclude.call(*args) }
      }
      return include
    }
    // A single present filter is returned unwrapped.
    if (notExclude != null) return notExclude
    return null
  }
}
