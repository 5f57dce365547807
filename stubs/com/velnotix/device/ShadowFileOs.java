// Stand-in for the device's android.system.Os where Robolectric has none: open (a directory
// too), fsync, close and rename, with their real effects on this machine's file system.
package com.velnotix.device;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowFileOs {
  private static final Map<FileDescriptor, FileChannel> channels = new ConcurrentHashMap<>();

  @Implementation
  protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    try {
      // Only the access bits of flags count and mode is ignored, unlike the platform: a writable
      // open always creates a missing file, never truncates, and every failure gives ENOENT.
      FileChannel channel = (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY
          ? FileChannel.open(Path.of(path), StandardOpenOption.READ)
          : FileChannel.open(Path.of(path), StandardOpenOption.READ, StandardOpenOption.WRITE,
              StandardOpenOption.CREATE);
      // It holds no real file number; it only keys the channel map.
      FileDescriptor descriptor = new FileDescriptor();
      channels.put(descriptor, channel);
      return descriptor;
    } catch (IOException error) {
      throw new ErrnoException("open", OsConstants.ENOENT);
    }
  }

  @Implementation
  protected static void fsync(FileDescriptor descriptor) throws ErrnoException {
    try {
      channel(descriptor, "fsync").force(true);
    } catch (IOException error) {
      throw new ErrnoException("fsync", OsConstants.EIO);
    }
  }

  @Implementation
  protected static void close(FileDescriptor descriptor) throws ErrnoException {
    try {
      channel(descriptor, "close").close();
      channels.remove(descriptor);
    } catch (IOException error) {
      throw new ErrnoException("close", OsConstants.EIO);
    }
  }

  /** rename(2): replaces the target in one step. */
  @Implementation
  protected static void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException error) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    }
  }

  private static FileChannel channel(FileDescriptor descriptor, String call) throws ErrnoException {
    FileChannel channel = channels.get(descriptor);
    if (channel == null) throw new ErrnoException(call, OsConstants.EBADF);
    return channel;
  }
}
