/*
 * Maps a request path to a file under the root folder. size reports what is already stored, and
 * write stores a new body through a temporary file. Both go through file, which drops the leading
 * slash before resolving.
 */
package com.bratazo.maven.repository.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps fetched files on disk, in the repository's layout under a root folder.
 */
public class FileCache {

  private final Path root;

  private FileCache(Path root) {
    this.root = root;
  }

  public static FileCache create(Path root) {
    return new FileCache(root);
  }

  /**
   * The size of the file kept for the path, or null when there is none.
   */
  public Long size(String pathInfo) throws IOException {
    Path file = file(pathInfo);
    // Folders and missing paths both give null, so only a regular file counts as stored.
    return Files.isRegularFile(file) ? Files.size(file) : null;
  }

  /**
   * Stores the body for the path and returns its size. The body goes to a temporary file in the
   * same folder first and is then moved into place, so a reader never sees a partial file.
   */
  public long write(String pathInfo, InputStream body) throws IOException {
    Path file = file(pathInfo);
    Files.createDirectories(file.getParent());
    // The temporary file is created in the target's own folder, so the move below stays within one
    // folder, which an atomic move needs.
    Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
    try {
      long size = Files.copy(body, temp, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      return size;
    } finally {
      // After a successful move the temporary file is gone, so this only deletes what a failed
      // copy or move left behind.
      Files.deleteIfExists(temp);
    }
  }

  // The path starts with a slash; without it the path resolves under the root.
  private Path file(String pathInfo) {
    // For example, /com/x/a.jar gives root/com/x/a.jar.
    return root.resolve(pathInfo.substring(1));
  }
}
