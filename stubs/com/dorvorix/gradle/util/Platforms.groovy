/*
 * Stand-in for the maker's Gradle utility library (not served): what the steps ask of the platform.
 */
package com.dorvorix.gradle.util

class Platforms {

  static boolean isWindows() {
    System.getProperty('os.name').toLowerCase().contains('windows')
  }

  /** The root of the file system holding the working directory, e.g. / or C:\. */
  static File getRootDirectory() {
    new File('.').absoluteFile.toPath().root.toFile()
  }
}
