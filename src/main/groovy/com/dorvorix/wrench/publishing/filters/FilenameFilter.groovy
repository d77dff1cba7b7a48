/*
 * Adapts a closure that takes the directory and the entry name to java.io.FilenameFilter, for use
 * with File.listFiles; the closure must not be null.
 */
package com.dorvorix.wrench.publishing.filters

/**
 * Filename filter for e.g. File.listFiles() with the filter
 * implemented as a Closure.
 */
class FilenameFilter implements java.io.FilenameFilter {

  final Closure<Boolean> filter

  FilenameFilter(Closure<Boolean> filter) {
    this.filter = filter
    assert null != filter, 'Null filter.'
  }

  boolean accept(File dir, String name) {
    return filter.call(dir, name)
  }

}
