/*
 * Signals a wrench configuration that can't be carried out, e.g. a database created twice.
 */
package com.dorvorix.wrench

import org.gradle.api.GradleException

class WrenchException extends GradleException {

  WrenchException(String message) {
    super(message)
  }
}
