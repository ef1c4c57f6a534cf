/*
 * Tests that ShareHelper turns a JSON share request into a chooser that wraps a send intent. When
 * the request carries base64 image data, the wrapped intent holds the text, the MIME type and a
 * content URI from the library's file provider that points at a copy of the bytes in the cache. A
 * text-only request becomes text/plain with no stream, and malformed JSON starts no activity.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    /**
     * Shares the request and waits until the activity has started something. It then returns the
     * intent wrapped in the chooser under EXTRA_INTENT, or null if nothing was started.
     */
    static Intent shared(Activity activity, String json) throws Exception {
        ShareHelper.share(activity, json);
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSharedImageReachesTheChooserThroughTheFileProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These bytes are compared verbatim with the shared file, so only their round trip
        // matters.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        String image = Base64.encodeToString(png, Base64.NO_WRAP);

        Intent send = shared(activity, "{\"text\": \"I scored 120!\", \"imageBase64\": \"" + image + "\", \"mimeType\": \"image/png\"}");
        assertEquals(Intent.ACTION_SEND + " image/png I scored 120!", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the scheme and authority are checked here; the file is then found by resolving the
        // URI path against the cache directory.
        assertEquals("content://so.plotline.insights.plotline.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // the paths resource names the share folder in the cache after the authority
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getCacheDir(), uri.getPath()).toPath()));

        Intent text = shared(activity, "{\"text\": \"I scored 120!\"}");
        assertEquals("text/plain", text.getType());
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        // Malformed JSON starts no activity, so idleUntil gives up and the helper returns null.
        assertNull(shared(activity, "{not json"));
    }
}
