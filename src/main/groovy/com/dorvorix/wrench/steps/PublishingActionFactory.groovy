/*
 * Picks the publishing action for a source value. A null source, or any source that is not an
 * existing directory File, fails the build. A directory gets a PublishDirectoryAction, which
 * receives the other arguments unchanged.
 */
package com.dorvorix.wrench.steps

import com.dorvorix.wrench.steps.publish.Groups

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.MapProperty

/**
 * Creates the publishing action for the given source.
 */
class PublishingActionFactory {

  static PublishingAction create(
    MapProperty<String, Object> application,
    Project project,
    Configuration configuration,
    def source,
    Groups groups
  ) {
    switch (source) {
      case null:
        throw new GradleException('No source defined; set source property.')
      // A Groovy closure case matches when the closure returns true, so a missing path or a plain
      // file falls through to the unsupported-type error.
      case { it instanceof File && it.isDirectory() }:
        return new PublishDirectoryAction(
          application,
          project,
          configuration,
          source as File,
          groups
        )
    }
    throw new GradleException("Unsupported source type: ${source}")
  }
}
