package com.dorvorix.wrench.publishing.lookup

/**
 * Something that can be called to look up (some sort of) data
 * under certain conditions.
 * @param <In> The type of data used as input to perform the lookup
 * @param <Out> The type of data resulting from a successful lookup
 */
interface Lookup<In, Out> {
  /**
   * Look up data under certain conditions.
   * @param data Some data used as the basis for the lookup (of type {@code <In>})
   * @return Some data presumed to fulfill the condition (of type {@code <Out>})
   */
  Out lookup(In data)
}
