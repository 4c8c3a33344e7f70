/*
 * Raw Comparator over java.io.File values: compare casts both arguments to File, so any other type
 * throws ClassCastException, and ranks them by lastModified.
 */
package app.dataurl;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    public final int kind;

    public FileModifiedComparator(int kind) {
        this.kind = kind;
    }

    // Orders files newest first by last-modified time.
    @Override
    public final int compare(Object file1, Object file2) {
        switch (this.kind) {
            case 0: {
                // Reading file2 before file1 reverses the ascending order: file1 at 100 and file2
                // at 200 give a positive result, placing file1 after file2.
                Long first = ((File) file2).lastModified();
                Long second = ((File) file1).lastModified();
                return first == second ? 0 : first.compareTo(second);
            }
            default: {
                Long first = ((File) file2).lastModified();
                Long second = ((File) file1).lastModified();
                return first == second ? 0 : first.compareTo(second);
            }
        }
    }
}
