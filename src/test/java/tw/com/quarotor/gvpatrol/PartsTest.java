package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.quarotor.gvpatrol.multipartform.HttpPostProgressHandler;
import tw.com.quarotor.gvpatrol.multipartform.MyMultipartEntity;
import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.StringUtil;

/** J15 parts offered to callers: their rules. */
public class PartsTest {

    @Test
    public void multipartEntityReportsTheRunningByteTotal() throws Exception {
        List<Long> reports = new ArrayList<>();
        MyMultipartEntity entity = new MyMultipartEntity(new HttpPostProgressHandler() {
            public void postStatusReport(long uploadedSize) {
                reports.add(uploadedSize);
            }

            public void setPostDataSize(long size) {
            }

            public void postException() {
            }
        });
        entity.addPart("pl_notes", new StringBody("door locked"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertTrue(reports.size() > 1);
        for (int i = 1; i < reports.size(); i++) {
            assertTrue(reports.get(i) > reports.get(i - 1));
        }
        assertEquals(Long.valueOf(out.size()), reports.get(reports.size() - 1));
    }

    @Test
    public void mkDirsCreatesEachLevelWhateverTheSeparator() {
        String made = FileUtil.mkDirs("target\\mkdirs-test//a/b");
        assertEquals("target/mkdirs-test/a/b/", made);
        assertTrue(new File("target/mkdirs-test/a/b").isDirectory());
    }

    @Test
    public void dateTimeFormatInsertsSeparatorsOrKeepsShortInput() {
        assertEquals("2026/12/17 09:30:05", StringUtil.dateTimeFormat("20261217093005"));
        assertEquals("20261217", StringUtil.dateTimeFormat("20261217"));
        assertNull(StringUtil.dateTimeFormat(null));
    }
}
