package app.iso.gk.main;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * A folder's descriptor dups as the kernel's does (robolectric.properties names this shadow): Robolectric's
 * dup copies a file's bytes into a new file, and a folder has none. The view-only folder walks folders by
 * descriptor. Other descriptors dup as in Robolectric.
 */
@Implements(ParcelFileDescriptor.class)
public class FolderDupShadow extends ShadowParcelFileDescriptor {
    private FileDescriptor folder;

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        Path path = Paths.get("/proc/self/fd/" + DescriptorStatShadow.number(fd));
        if (!Files.isDirectory(path)) return ShadowParcelFileDescriptor.dup(fd);
        FileDescriptor copy = DescriptorStatShadow.folder(path);
        try {
            ParcelFileDescriptor dup = ParcelFileDescriptor.class.getConstructor(FileDescriptor.class).newInstance(copy);
            ((FolderDupShadow) Shadow.extract(dup)).folder = copy;
            return dup;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    @Override
    protected int getFd() {
        return folder != null ? DescriptorStatShadow.number(folder) : super.getFd();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (folder == null) super.close();
    }
}
