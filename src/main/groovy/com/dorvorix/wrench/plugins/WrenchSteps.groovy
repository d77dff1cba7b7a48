/*
 * Registers a Gradle plugin whose apply method leaves the project unchanged.
 */
package com.dorvorix.wrench.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applies common build steps.
 */
class WrenchSteps implements Plugin<Project> {

    @Override
    void apply(Project project) {
    }
}
