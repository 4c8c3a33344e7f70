/*
 * Checks that FileModifiedComparator orders files newest first by last-modified time, using three
 * empty temp files that are stamped with distinct times and shuffled before sorting.
 */
package app.dataurl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileModifiedComparatorTest {
    @Test
    public void sortsNewestFirst() throws Exception {
        File dir = Files.createTempDirectory("cmp").toFile();
        File old = new File(dir, "old"), mid = new File(dir, "mid"), recent = new File(dir, "new");
        long[] times = {1_000_000_000L, 2_000_000_000L, 3_000_000_000L};
        File[] files = {old, mid, recent};
        for (int i = 0; i < 3; i++) {
            files[i].createNewFile();
            files[i].setLastModified(times[i]);
        }
        // Arrays.asList gives a fixed-size list that still supports sort; the start order mid,
        // old, recent is neither the sorted order nor its reverse.
        List<File> sorted = Arrays.asList(mid, old, recent);
        sorted.sort(new FileModifiedComparator(0));
        assertEquals(Arrays.asList(recent, mid, old), sorted);
    }
}
