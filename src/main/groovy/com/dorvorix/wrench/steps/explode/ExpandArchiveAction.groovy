/*
 * Expands each archive that a Gradle copy stream delivers into a directory named after the
 * archive, optionally without its last extension. execute builds a fresh inner action and passes
 * it to the stream, which calls processFile once per file. For each file, processFile resolves the
 * target from the file's relative path. If the archive sits at the target path itself, it moves
 * the archive to a backup name. It then refuses any existing target, creates the directory and
 * unzips into it through project.copy and zipTree. Finally it deletes the backup. The didWork flag
 * set there becomes the task's work result.
 */
package com.dorvorix.wrench.steps.explode

import com.dorvorix.wrench.steps.ExpandArchives

import java.nio.file.Files
import java.nio.file.Path

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.file.CopyActionProcessingStreamAction
import org.gradle.api.internal.file.copy.CopyAction
import org.gradle.api.internal.file.copy.CopyActionProcessingStream
import org.gradle.api.internal.file.copy.FileCopyDetailsInternal
import org.gradle.api.tasks.WorkResult
import org.gradle.api.tasks.WorkResults
import org.gradle.internal.FileUtils
import org.gradle.internal.file.PathToFileResolver

/**
 * Provides the copy action that does the actual work of the ExpandArchives task.
 */
class ExpandArchiveAction implements CopyAction {

  private final Project project
  private final PathToFileResolver fileResolver
  private final Map<String, Object> options

  ExpandArchiveAction(Project project, PathToFileResolver fileResolver, Map<String, Object> options) {
    this.fileResolver = fileResolver
    this.project = project
    this.options = options
  }

  @Override
  WorkResult execute(CopyActionProcessingStream stream) {
    // The inner action is new on each execution, so didWork covers only this stream and stays
    // false when the stream yields no files.
    def action = new ExpandArchiveDetailsInternalAction(project, options)
    stream.process(action)
    WorkResults.didWork(action.didWork)
  }

  class ExpandArchiveDetailsInternalAction implements CopyActionProcessingStreamAction {

    private final Project project
    private final String backupExtension
    private final boolean removeExtension
    private boolean didWork

    private ExpandArchiveDetailsInternalAction(Project project, Map<String, Object> options) {
      this.project = project
      // Groovy's elvis operator falls back to '.0' when the option is missing or empty, so
      // archive.zip is backed up as archive.zip.0.
      this.backupExtension = options.backupExtension ?: ExpandArchives.DEFAULT_BACKUP_EXTENSION
      // A missing key or any other Groovy-false value keeps the extension.
      this.removeExtension = options.removeExtension ?: ExpandArchives.DEFAULT_REMOVE_EXTENSION
    }

    /**
     * Copy the archive contents to the target directory.
     * <p>
     * This method moves the source archive to a backup file before expanding the archive contents.
     * That is to handle the {@literal in-place} case where the source archive is located in
     * the target directory.
     * </p>
     * <p>
     * Before the contents can be copied the target directory needs to be tested and created. The
     * test is for whether the directory already exists. It needs to test this before the
     * directory is created, and it should not be overwritten.
     * </p>
     */
    @Override
    void processFile(final FileCopyDetailsInternal details) {
      File target = processTarget(details)
      // The archive is moved aside, and later deleted, only in the in-place case, where the
      // resolved target equals the archive's own path. That can happen only when the extension is
      // kept.
      Map source = processSource(details.file, details.file == target)
      // This must follow processSource. In the in-place case the archive still occupies the target
      // path until it is moved, and prepareTarget would reject that path.
      prepareTarget(target)
      project.copy {
        from project.zipTree(source.file as File)
        into target
      }
      // Only a backup is deleted; an archive expanded to a different path is left untouched.
      if (source.delete) project.delete(source.file as File)
      didWork = true
    }

    /**
     * Renames an existing target whose name differs from its canonical name, e.g. only in case.
     * @param target A file corresponding to a soon-to-be-expanded archive.
     */
    private void renameIfCaseChanged(File target) {
      if (!target.exists()) return
      // When the canonical name differs from the requested name, the existing file is renamed to
      // the requested spelling, so the steps that follow see that name.
      File canonicalizedTarget = FileUtils.canonicalize(target)
      if (target.getName() != canonicalizedTarget.getName()) {
        canonicalizedTarget.renameTo(target)
      }
    }

    private File processTarget(FileCopyDetailsInternal details) {
      File target = fileResolver.resolve(details.getRelativePath().getPathString())
      renameIfCaseChanged(target)
      // This runs after the case check, so that check applies to the archive path rather than the
      // extension-less directory.
      if (removeExtension) target = removeExtension(target)
      target
    }

    private File removeExtension(File file) {
      String baseName = file.getName()
      int offset = baseName.lastIndexOf('.')
      // An offset of 0 means a leading dot, as in .zip, and the name is kept whole so it never
      // becomes empty. For a.tar.gz, only the last extension goes, giving a.tar.
      if (0 < offset) {
        String withoutExtension = baseName.substring(0, offset)
        new File(file.parentFile, withoutExtension)
      } else {
        file
      }
    }

    private Map<String, Object> processSource(File source, boolean doBackup) {
      if (doBackup) {
        File backup = new File(source.parentFile, source.getName() + backupExtension)
        // A stale backup from an earlier run is removed first, because Files.move without options
        // fails when the destination already exists.
        if (backup.exists()) {
          boolean deleted = backup.delete()
          if (!deleted)
            throw new GradleException("Unable to delete existing backup file: ${backup}")
        }
        Path sourcePath = source.toPath()
        // resolveSibling keeps the backup in the archive's own directory.
        Files.move(sourcePath, sourcePath.resolveSibling(backup.getName()))
        source = backup
      }
      // delete is true only when source now names the backup, which processFile removes after
      // copying.
      [file: source, delete: doBackup]
    }

    private void prepareTarget(File target) {
      if (target.exists()) // Do not overwrite the target
        throw new GradleException("Unable to expand archive, destination exists: ${target}")
      // The result of mkdirs is ignored; the existence check that follows decides whether creation
      // failed.
      target.mkdirs()
      if (!target.exists())
        throw new GradleException("Unable to create destination directory: ${target}")
    }
  }
}
