/*
 * Robolectric tests of small shared helpers, each test on its own: MyMultipartEntity's progress
 * reports, FileUtil's folder creation and moves, DisplayUtil's font changes across a layout, and
 * StringUtil.dateTimeFormat. Files and folders are made under target/ relative to the working
 * directory.
 */
package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.quarotor.gvpatrol.TestUtil.app;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tw.com.quarotor.gvpatrol.multipartform.HttpPostProgressHandler;
import tw.com.quarotor.gvpatrol.multipartform.MyMultipartEntity;
import tw.com.quarotor.gvpatrol.util.DisplayUtil;
import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.StringUtil;

/** Parts offered to callers: their rules. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void multipartEntityReportsTheRunningByteTotal() throws Exception {
        // Collects each uploadedSize the entity reports while it writes.
        List<Long> reports = new ArrayList<>();
        MyMultipartEntity entity = new MyMultipartEntity(new HttpPostProgressHandler() {
            public void postStatusReport(long uploadedSize) {
                reports.add(uploadedSize);
            }

            // Only the running total is checked, so the size and failure callbacks do nothing.
            public void setPostDataSize(long size) {
            }

            public void postException() {
            }
        });
        entity.addPart("pl_notes", new StringBody("door locked"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        // Several reports, each larger than the last, with the last equal to the bytes written,
        // show that totals are cumulative rather than per chunk.
        assertTrue(reports.size() > 1);
        for (int i = 1; i < reports.size(); i++) {
            assertTrue(reports.get(i) > reports.get(i - 1));
        }
        assertEquals(Long.valueOf(out.size()), reports.get(reports.size() - 1));
    }

    @Test
    public void mkDirsCreatesEachLevelWhateverTheSeparator() {
        // Backslashes and doubled slashes each count as one separator; the result uses single
        // forward slashes and ends with one.
        String made = FileUtil.mkDirs("target\\mkdirs-test//a/b");
        assertEquals("target/mkdirs-test/a/b/", made);
        assertTrue(new File("target/mkdirs-test/a/b").isDirectory());
    }

    @Test
    public void movesKeepTheSourceWhenTheCopyFails() throws Exception {
        File dir = new File("target/move-test");
        // Clearing the folder first makes every run start from the same state.
        FileUtil.delFolder(dir.getPath());
        new File(dir, "from/sub").mkdirs();
        Files.write(new File(dir, "from/sub/photo.jpg").toPath(), new byte[]{1, 2, 3});
        // a-file is a plain file, so no path inside it can be written.
        Files.write(new File(dir, "a-file").toPath(), new byte[]{4});

        // A file move and a folder move into a path under a file both fail, and the source must
        // still exist after each.
        FileUtil.moveFile(dir + "/from/sub/photo.jpg", dir + "/a-file/photo.jpg");
        assertTrue(new File(dir, "from/sub/photo.jpg").isFile());
        FileUtil.moveFolder(dir + "/from", dir + "/a-file/from");
        assertTrue(new File(dir, "from/sub/photo.jpg").isFile());

        // A folder move that works removes the source; the file move then leaves a 3-byte copy and
        // no source.
        FileUtil.moveFolder(dir + "/from", dir + "/to");
        assertFalse(new File(dir, "from").exists());
        FileUtil.moveFile(dir + "/to/sub/photo.jpg", dir + "/photo.jpg");
        assertFalse(new File(dir, "to/sub/photo.jpg").exists());
        assertEquals(3, new File(dir, "photo.jpg").length());
    }

    @Test
    public void displayUtilSetsEveryTextAndPassesOverOtherViews() {
        LinearLayout layout = new LinearLayout(app());
        TextView text = new TextView(app());
        // The ProgressBar is not a TextView; both helpers must pass over it without failing.
        layout.addView(new ProgressBar(app()));
        layout.addView(text);
        DisplayUtil display = new DisplayUtil(app());
        display.setFontSize(layout, 20);
        display.setFontColor(layout, Color.RED);
        // setFontSize takes sp: 20 becomes 20 times scaledDensity in pixels.
        assertEquals(20 * app().getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    @Test
    public void dateTimeFormatInsertsSeparatorsOrKeepsShortInput() {
        // A 14-digit yyyyMMddHHmmss string gets slashes, a space and colons; an 8-digit one comes
        // back unchanged, and null gives null.
        assertEquals("2026/12/17 09:30:05", StringUtil.dateTimeFormat("20261217093005"));
        assertEquals("20261217", StringUtil.dateTimeFormat("20261217"));
        assertNull(StringUtil.dateTimeFormat(null));
    }
}
