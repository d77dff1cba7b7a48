/*
 * Wraps the published artifact maps as a Gradle work result that reports work only when the list
 * is non-empty.
 */
package com.dorvorix.wrench.steps

import org.gradle.api.tasks.WorkResult

class PublishingWorkResult implements WorkResult {

  final List<Map> artifacts

  PublishingWorkResult(List<Map> artifacts) {
    this.artifacts = artifacts
  }

  boolean getDidWork() {
    !artifacts.isEmpty()
  }
}
