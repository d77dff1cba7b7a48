/*
 * Stand-in for the maker's databases plug-in (not served): the project extension that
 * DatabaseContainer fills with a database's settings.
 */
package com.dorvorix.gradle

class DatabasesExtension {

  /** How the database host is reached. */
  enum Access { LOCAL, SSH, DOCKER }

  Access access
  String hostname
  Map sshValues = [:]
  Map evolutionValues = [:]
  Map dockerValues = [:]
  Map schemaValues = [:]
  String serviceName
  String templateName
  String targetPath

  void ssh(Map values) {
    sshValues = values
  }

  void evolution(Map values) {
    evolutionValues = values
  }
}
