/*
 * Checks that CmfFileProvider, under the authority zw.cmf.wordconnect.fileprovider, maps a file in
 * the cache's share folder to a content URI whose path starts with "share", and that reading that
 * URI back through the ContentResolver returns the file's bytes.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FileProviderTest extends PageTest {
    @Test public void aSharedFileMapsToAContentUriThatReadsBack() throws Exception {
        // The provider has to be set up before getUriForFile can resolve its authority.
        Robolectric.setupContentProvider(CmfFileProvider.class);
        File f = new File(ctx.getCacheDir(), "share/verse.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "John 3:16".getBytes("UTF-8"));
        Uri u = FileProvider.getUriForFile(ctx, "zw.cmf.wordconnect.fileprovider", f);
        // The share subfolder of the cache appears as the URI's first path segment.
        assertEquals("content://zw.cmf.wordconnect.fileprovider/share/verse.txt", u.toString());
        try (InputStream in = ctx.getContentResolver().openInputStream(u)) {
            assertEquals("John 3:16", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
