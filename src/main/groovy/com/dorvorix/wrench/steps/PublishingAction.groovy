/*
 * Contract for a publishing step that runs once and returns Gradle's work result.
 */
package com.dorvorix.wrench.steps

import org.gradle.api.tasks.WorkResult

interface PublishingAction {

  WorkResult execute()
}
