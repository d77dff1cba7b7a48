/*
 * Turns DSL property reads and method calls into tasks created in the target's databases
 * container, optionally running a closure to configure each one.
 */
package com.dorvorix.wrench.builders

import com.dorvorix.wrench.Target
import org.gradle.api.Task

class DatabasesBuilder {

  Target target

  // Any property name read on the builder creates a database task of that name.
  def getProperty(String name) {
    return create(name)
  }

  // Method-style DSL: `name()` creates the database, `name { ... }` also configures it.
  def methodMissing(String name, def args) {
    switch (args.length) {
      case 0:
        return create(name)
      case 1:
        // The single argument is cast to Closure on return, so a non-closure argument fails here.
        return createAndConfigure(name, parseClosure(args))
      default:
        throw new UnsupportedOperationException("Unable to create ${name}: ${args}")
    }
  }

  Task create(String name) {
    return createAndConfigure(name, {})
  }

  private static Closure parseClosure(def args) {
    return ((Object[]) args)[0]
  }

  Task createAndConfigure(String name, Closure closure) {
    Task database = target.databases.create(name)
    // Names the closure's owner cannot resolve fall through to the new task.
    closure.delegate = database
    closure()
    return database
  }

}
