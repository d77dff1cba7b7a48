/*
 * Stand-in for the maker's security library (not served): the message digests the steps call.
 */
package com.dorvorix.security

import java.security.MessageDigest

class Digests {

  /**
   * @param file The file to digest
   * @return The lower-case hex SHA-1 of the file's bytes
   */
  static String sha1(File file) {
    MessageDigest digest = MessageDigest.getInstance('SHA-1')
    file.eachByte(8192) { byte[] buffer, int length -> digest.update(buffer, 0, length) }
    digest.digest().encodeHex().toString()
  }
}
