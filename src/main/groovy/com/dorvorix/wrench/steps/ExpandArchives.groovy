/*
 * Expands zip archives with a Gradle Copy task: each file that the copy would deliver is unpacked
 * into a directory at its resolved destination path instead of being written as a file.
 * createCopyAction checks that a destination is set and builds ExpandArchiveAction from a path
 * resolver and the options map from createOptions. The action's execute passes an inner per-file
 * action to the copy stream. It passes over the folders that the stream delivers. For each file,
 * that inner action resolves the target and may strip
 * its extension. If the archive already sits at the target, it moves it aside, then creates the
 * directory, copies in the zip contents and deletes the backup.
 */
package com.dorvorix.wrench.steps

import java.nio.file.Files
import java.nio.file.Path

import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.internal.file.CopyActionProcessingStreamAction
import org.gradle.api.internal.file.copy.CopyAction
import org.gradle.api.internal.file.copy.CopyActionProcessingStream
import org.gradle.api.internal.file.copy.FileCopyDetailsInternal
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.WorkResult
import org.gradle.api.tasks.WorkResults
import org.gradle.internal.FileUtils
import org.gradle.internal.file.PathToFileResolver

/**
 * Expands archives (zip-files) using a {@link Copy} as base.
 *
 * <p>
 * Each copied archive is expanded into a directory at its target path. An archive
 * that already sits at its target path is first moved aside by appending
 * {@link #backupExtension} to its name, and that backup is deleted once the archive
 * has been expanded.
 * {@code removeExtension} allows to trigger the removal of the file extension
 * from the target directory name.
 */
class ExpandArchives extends Copy {

  /**
   * For example, an archive lib.zip that is expanded in place is first moved to lib.zip.0.
   */
  static final String DEFAULT_BACKUP_EXTENSION = '.0'
  static final boolean DEFAULT_REMOVE_EXTENSION = false

  /** The extension given to an archive that is moved aside to be expanded in place. */
  @Internal
  String backupExtension = DEFAULT_BACKUP_EXTENSION

  /** Whether the extension should be removed from archive names when expanding. */
  @Internal
  boolean removeExtension = DEFAULT_REMOVE_EXTENSION

  /**
   * Delegates to the base task's copy, which drives the action built by createCopyAction.
   */
  void apply() {
    super.copy()
  }

  protected CopyAction createCopyAction() {
    final File destinationDir = getDestinationDir()
    if (destinationDir == null) {
      throw new InvalidUserDataException(
          "No copy destination directory has been specified, use 'into' " +
          "to specify the target directory.")
    }
    // The resolver maps each relative path of a copied file to a File under destinationDir.
    new ExpandArchiveAction(project,
        getFileLookup().getFileResolver(destinationDir), createOptions())
  }

  protected Map<String, Object> createOptions() {
    [
        backupExtension: backupExtension,
        removeExtension: removeExtension,
    ]
  }

  class ExpandArchiveAction implements CopyAction {

    private final PathToFileResolver fileResolver
    private final Project project
    private final Map<String, Object> options

    ExpandArchiveAction(
        Project project, PathToFileResolver fileResolver, Map<String, Object> options) {
      this.fileResolver = fileResolver
      this.project = project
      this.options = options
    }

    public WorkResult execute(CopyActionProcessingStream stream) {
      final ExpandArchiveDetailsInternalAction action =
          new ExpandArchiveDetailsInternalAction(project, options)
      stream.process(action)
      return WorkResults.didWork(action.didWork)
    }

    class ExpandArchiveDetailsInternalAction implements CopyActionProcessingStreamAction {

      private final Project project
      private final String backupExtension
      private final boolean removeExtension
      /**
       * Set once any file has been processed, so execute reports no work when the stream delivers
       * no files.
       */
      private boolean didWork

      private ExpandArchiveDetailsInternalAction(
          Project project, Map<String, Object> options) {

        this.project = project
        // The Elvis operator falls back to the default when the option is null or empty. For
        // removeExtension a false value falls back to a default that is also false, so the result
        // is the same.
        backupExtension = options.backupExtension ?: DEFAULT_BACKUP_EXTENSION
        removeExtension = options.removeExtension ?: DEFAULT_REMOVE_EXTENSION
      }

      @Override
      public void processFile(final FileCopyDetailsInternal details) {
        // A folder is not an archive; the archives inside it are delivered on their own.
        if (details.directory) {
          return
        }
        File target = processTarget(details)
        // The comparison uses the target after any extension removal. With removeExtension,
        // lib.zip maps to lib, the paths differ and no backup is made. Without it, both paths are
        // lib.zip and the archive is moved aside.
        Map source = processSource(details.file, details.file == target)
        // This only succeeds in the in-place case because processSource has already moved the
        // archive off the target path.
        prepareTarget(target)
        // Expand the archive into the target directory.
        project.copy {
          from project.zipTree(source.file as File)
          into target
        }
        if (source.delete) {
          // Remove the backup made of an archive that was expanded in place.
          project.delete(source.file as File)
        }
        didWork = true
      }

      private File processTarget(final FileCopyDetailsInternal details) {
        // For example, the relative path libs/a.zip resolves to destinationDir/libs/a.zip.
        File target = fileResolver.resolve(details.getRelativePath().getPathString())
        // If an existing file's canonical name differs from the requested name, the file is
        // renamed to the requested name.
        renameIfCaseChanged(target)
        if (removeExtension) {
          target = removeExtension(target)
        }
        target
      }

      private File removeExtension(File file) {
        final String baseName = file.getName()
        // For example, lib.zip becomes lib and lib.tar.gz becomes lib.tar, while .hidden and names
        // without a dot stay unchanged.
        final int offset = baseName.lastIndexOf('.')
        if (0 < offset) {
          // Skip offset 0; would correspond to a hidden file, not extension
          final String withoutExtension = baseName.substring(0, offset)
          return new File(file.parentFile, withoutExtension)
        }
        file
      }

      private void renameIfCaseChanged(final File target) {
        if (!target.exists()) {
          return
        }
        final File canonicalizedTarget = FileUtils.canonicalize(target)
        if (target.getName() != canonicalizedTarget.getName()) {
          canonicalizedTarget.renameTo(target)
        }
      }

      /**
       * Returns the file to expand and whether that file is a backup to delete afterwards.
       */
      private Map<String, Object> processSource(File source, boolean doBackup) {
        if (doBackup) {

          /*
           * The archive occupies the target path; move it aside so the target
           * directory can be created there.
           */

          final File backup = new File(source.parentFile, source.getName() + backupExtension)
          // A stale backup is removed first because Files.move without options fails when its
          // destination already exists. If that deletion fails, the build stops.
          if (backup.exists()) {
            final boolean deleted = backup.delete()
            if (!deleted) {
              throw new GradleException("Unable to delete existing backup file: ${backup}")
            }
          }
          final Path sourcePath = source.toPath()
          Files.move(sourcePath, sourcePath.resolveSibling(backup.getName()))
          source = backup
        }
        [file: source, delete: doBackup]
      }

      /**
       * An existing file or directory at the target aborts the build rather than being merged
       * into.
       */
      private void prepareTarget(File target) {
        if (target.exists()) {
          throw new GradleException("Unable to expand archive, destination exists: ${target}")
        }
        // mkdirs also creates missing parents, and its outcome is checked through exists
        // afterwards.
        target.mkdirs()
        if (!target.exists()) {
          throw new GradleException("Unable to create destination directory: ${target}")
        }
      }
    }
  }
}
