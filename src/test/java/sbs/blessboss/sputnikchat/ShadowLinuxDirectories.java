/*
 * Robolectric shadow for libcore.io.Linux that lets a directory be opened and passed to fstat.
 * open hands out a fresh descriptor for a directory and remembers its path, and fstat on that
 * descriptor stats the remembered path. Any other path or descriptor goes to ShadowLinux
 * unchanged.
 */
package sbs.blessboss.sputnikchat;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part: Android opens a directory read-only to fsync it, as OmemoStore does;
 * Robolectric's libcore opens paths through RandomAccessFile, which refuses directories.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDirectories extends ShadowLinux {
    /**
     * Keyed by descriptor identity, and synchronized so concurrent opens can share the map.
     */
    private static final Map<FileDescriptor, String> DIRECTORIES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        // The descriptor is not backed by any open file; only fstat, through the map, knows which
        // path it stands for.
        FileDescriptor fd = new FileDescriptor();
        DIRECTORIES.put(fd, path);
        return fd;
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        String directory = DIRECTORIES.get(fd);
        return directory != null ? stat(directory) : super.fstat(fd);
    }
}
