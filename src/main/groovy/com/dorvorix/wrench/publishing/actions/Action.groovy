/*
 * Contract for a unit of work that runs once and reports a Gradle WorkResult.
 */
package com.dorvorix.wrench.publishing.actions

import org.gradle.api.tasks.WorkResult

interface Action {
  WorkResult execute()
}
