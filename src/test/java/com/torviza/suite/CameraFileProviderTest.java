/*
 * Tests the snapshot content provider through the application's ContentResolver under Robolectric.
 * One test writes bytes to a snapshot URI, reads them back, and checks the metadata row and MIME
 * type the provider reports. The other checks that names breaking the provider's naming rule are
 * refused both when opened and when queried. Both tests build their URIs with cam.
 */
package com.torviza.suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraFileProviderTest {

  /**
   * Builds a content URI under the snapshot authority whose only path segment is the given name.
   */
  static Uri cam(String name) {
    // appendPath encodes the name, so "../x.jpg" stays one segment.
    return new Uri.Builder().scheme("content").authority("com.torviza.securevault.cam")
        .appendPath(name).build();
  }

  @Test public void writesReadsAndDescribesASnapshot() throws Exception {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    Uri u = cam("shot_1.jpg");
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    // The try-with-resources block closes the stream and the descriptor before the read below, so
    // all seven bytes are written by the time they are read back.
    try (ParcelFileDescriptor w = cr.openFileDescriptor(u, "w");
         FileOutputStream out = new FileOutputStream(w.getFileDescriptor())) {
      out.write(jpeg);
    }
    byte[] back = new byte[jpeg.length];
    try (ParcelFileDescriptor r = cr.openFileDescriptor(u, "r");
         FileInputStream in = new FileInputStream(r.getFileDescriptor())) {
      // One read must fill all seven bytes, and the next read must return -1, so the file holds
      // exactly what was written and nothing more.
      assertEquals(jpeg.length, in.read(back));
      assertEquals(-1, in.read());
    }
    assertArrayEquals(jpeg, back);
    // A null projection must still yield one row whose display name is the URI's last segment and
    // whose size is the written length, seven.
    try (Cursor c = cr.query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("shot_1.jpg", c.getString(c.getColumnIndexOrThrow("_display_name")));
      assertEquals(jpeg.length, c.getLong(c.getColumnIndexOrThrow("_size")));
    }
    assertEquals("image/jpeg", cr.getType(u));
  }

  @Test public void refusesNamesOutsideTheRule() {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    // The first name tries to step out of its directory, and the second has a different extension.
    for (String name : new String[]{"../x.jpg", "x.png"}) {
      // Only FileNotFoundException counts as a refusal. Opening successfully, or any other
      // exception, fails the test with the offending name.
      try {
        cr.openFileDescriptor(cam(name), "w").close();
        fail(name);
      } catch (FileNotFoundException expected) {
      } catch (Exception e) {
        fail(name + ": " + e);
      }
      // For a refused name, the query must return null rather than an empty cursor.
      assertNull(name, cr.query(cam(name), null, null, null, null));
    }
  }
}
