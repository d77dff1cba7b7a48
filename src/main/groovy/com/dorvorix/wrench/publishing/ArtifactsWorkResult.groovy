/*
 * Reports which artifacts a publishing step handled. Gradle sees it as having done work only when
 * that list is non-empty.
 */
package com.dorvorix.wrench.publishing

import org.gradle.api.tasks.WorkResult

class ArtifactsWorkResult implements WorkResult {

  final List<Map> artifacts

  ArtifactsWorkResult(List<Map> artifacts) {
    this.artifacts = artifacts
  }

  @Override
  boolean getDidWork() {
    !artifacts.isEmpty()
  }
}
