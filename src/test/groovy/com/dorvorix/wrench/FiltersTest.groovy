/*
 * Checks the two filter factories: file name filters built from lists and closures, and artifact
 * filters that take artifact maps.
 */
package com.dorvorix.wrench

import com.dorvorix.wrench.publishing.filters.ArtifactFilterFactory
import com.dorvorix.wrench.publishing.filters.FilenameFilterFactory
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class FiltersTest {

  @Test
  void filenameFiltersFromCollectionsAndClosures() {
    File dir = new File('.')
    // b.jar is both included by the list and excluded by the closure and must be rejected, so
    // exclusion wins; an empty options map gives null, not a filter.
    def filter = FilenameFilterFactory.create(include: ['a.jar', 'b.jar'], exclude: { File d, String name -> name == 'b.jar' })
    assertTrue(filter.accept(dir, 'a.jar'))
    assertFalse(filter.accept(dir, 'b.jar'))
    assertFalse(FilenameFilterFactory.create(exclude: ['a.jar']).accept(dir, 'a.jar'))
    assertNull(FilenameFilterFactory.create([:]))
  }

  @Test
  void artifactFiltersWithIncludeAndExclude() {
    Closure<Boolean> filter = ArtifactFilterFactory.create(
      include: { Map artifact -> artifact.groupId == 'org.x' }, exclude: ['org.x:old'])
    assertTrue(filter.call([groupId: 'org.x', artifactId: 'core']))
    assertFalse(filter.call([groupId: 'org.x', artifactId: 'old']))
    assertFalse(filter.call([groupId: 'org.y', artifactId: 'core']))
  }
}
