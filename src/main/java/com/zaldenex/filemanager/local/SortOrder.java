/*
 * Turns a stored sort name into a SortOrder, which pairs a FileEntry comparator with a flag saying
 * whether folders are kept apart from files. getByName looks in a static map and builds and stores
 * the order on a miss; "None" and unknown names give null. Name comparators use a Collator at
 * IDENTICAL strength with canonical decomposition. The date and type comparators fall back to the
 * matching name order on ties. Recursive size ordering asks StorageAnalyzer for each entry's total
 * size.
 */
package com.zaldenex.filemanager.local;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.socialnmobile.commons.reporter.CrashReporter;

public class SortOrder {

    /**
     * Shared by all callers and keyed by the exact name. Null results are stored too, but a null
     * from get still leads createSortOrder to run again.
     */
    static HashMap<String, SortOrder> cache = new HashMap<String, SortOrder>();

    Comparator<FileEntry> comparator;
    boolean separateFolders;

    public static SortOrder getByName(String name) {
        SortOrder order = cache.get(name);
        if ( order == null ) {
            order = createSortOrder(name);
        }
        return order;
    }

    /**
     * Names must match exactly, including case, e.g. "nameup" matches no branch and gives null.
     */
    private static SortOrder createSortOrder(String name) {
        SortOrder order = null;

        if ( name.equals("None")) {
            order = null;
        } else if ( name.equals("NameUp") ) {
            order = new SortOrder(new NameAscComparator(), true);
        } else if (name.equals("NameDown")) {
            order = new SortOrder(new NameDescComparator(), true);
        } else if (name.equals("SizeUp")) {
            order = new SortOrder(new SizeAscComparator(), true);
        } else if (name.equals("SizeDown")) {
            order = new SortOrder(new SizeDescComparator(), true);
        } else if (name.equals("DateUp")) {
            order = new SortOrder(new DateAscComparator(), true);
        } else if (name.equals("DateDown")) {
            order = new SortOrder(new DateDescComparator(), true);
        } else if (name.equals("DateDownNoSeparate")) {
            // The NoSeparate variants use the same date comparators as DateUp and DateDown but
            // leave folders mixed in with files.
            order = new SortOrder(new DateDescComparator(), false);
        } else if (name.equals("DateUpNoSeparate")) {
            order = new SortOrder(new DateAscComparator(), false);
        } else if (name.equals("TypeUp")) {
            order = new SortOrder(new TypeAscComparator(), true);
        } else if (name.equals("TypeDown")) {
            order = new SortOrder(new TypeDescComparator(), true);
        } else if (name.equals("RecursiveUp")) {
            // RecursiveSizeComparator puts larger totals first, so RecursiveDown lists the biggest
            // entries first and RecursiveUp reverses that to smallest first. Neither keeps folders
            // apart.
            order = new SortOrder(Collections.reverseOrder(new RecursiveSizeComparator()), false);
        } else if (name.equals("RecursiveDown")) {
            order = new SortOrder(new RecursiveSizeComparator(), false);
        }

        cache.put(name, order);
        return order;
    }

    SortOrder(Comparator<FileEntry> comparator, boolean separate) {
        this.comparator = comparator;
        this.separateFolders = separate;
    }

    public Comparator<FileEntry> getComparator() {
        return comparator;
    }

    public boolean isSeparateFolders() {
        return separateFolders;
    }

    static public class RecursiveSizeComparator implements Comparator<FileEntry> {
        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareFolderSize(lhs, rhs);
        }

        public int compareFolderSize(FileEntry lhs, FileEntry rhs) {
            // Each side's total comes from the StorageAnalyzer instance chosen for that entry, and
            // equal totals give 0 with no name tie-break.
            long lhsSize = StorageAnalyzer.getInstanceOf(lhs).getTotalSize(lhs);
            long rhsSize = StorageAnalyzer.getInstanceOf(rhs).getTotalSize(rhs);
            if ( lhsSize > rhsSize) {
                return -1;
            } else if ( lhsSize == rhsSize)
                return 0;
            else {
                return 1;
            }
        }
    }

    static public class TypeDescComparator implements Comparator<FileEntry> {
        NameDescComparator nameComparator = new NameDescComparator();
        Collator collator = Collator.getInstance();

        public TypeDescComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            String lhsExt = PathUtils.getExtensionLower(lhs.getName());
            String rhsExt = PathUtils.getExtensionLower(rhs.getName());
            // The arguments are swapped compared with TypeAscComparator, so extensions sort in
            // reverse collation order. Equal extensions fall back to descending name order.
            int comp = collator.compare(rhsExt, lhsExt);
            if ( comp == 0 ) {
                return nameComparator.compareEntries(lhs, rhs);
            } else {
                return comp;
            }
        }
    }

    static public class TypeAscComparator implements Comparator<FileEntry> {
        NameAscComparator nameComparator = new NameAscComparator();
        Collator collator = Collator.getInstance();

        public TypeAscComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            String lhsExt = PathUtils.getExtensionLower(lhs.getName());
            String rhsExt = PathUtils.getExtensionLower(rhs.getName());
            int comp = collator.compare(lhsExt, rhsExt);
            if ( comp == 0 ) {
                return nameComparator.compareEntries(lhs, rhs);
            } else {
                return comp;
            }
        }
    }

    static public class DateDescComparator implements Comparator<FileEntry> {
        NameDescComparator nameComparator = new NameDescComparator();

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            long lhsModified = timeOf(lhs);
            long rhsModified = timeOf(rhs);
            // Newer times come first, e.g. times 2000 and 1000 give -1 for the 2000 entry. Equal
            // times, including two entries without a time (both 0), are ordered by descending
            // name.
            if ( lhsModified < rhsModified) {
                return 1;
            } else if ( lhsModified == rhsModified) {
                return nameComparator.compareEntries(lhs, rhs);
            } else {
                return -1;
            }
        }
    }

    /**
     * An entry without a time, such as an FTP file whose listing date could not be read, gives 0.
     */
    static long timeOf(FileEntry entry) {
        Long time = entry.getLastModified();
        return time != null ? time : 0L;
    }

    static public class DateAscComparator implements Comparator<FileEntry> {
        NameAscComparator nameComparator = new NameAscComparator();
        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }
        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            long lhsModified = timeOf(lhs);
            long rhsModified = timeOf(rhs);
            // Older times come first, and ties are broken by ascending name.
            if ( lhsModified < rhsModified) {
                return -1;
            } else if ( lhsModified == rhsModified) {
                return nameComparator.compareEntries(lhs, rhs);
            } else {
                return 1;
            }
        }
    }


    static public class SizeDescComparator implements Comparator<FileEntry> {
        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }
        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            // Subtracting lhs from rhs puts the larger size first. Only the sign of the difference
            // is used, so equal sizes give 0 with no name tie-break.
            long diff = rhs.getSize() - lhs.getSize();
            if ( diff == 0) {
                return 0;
            } else if ( diff > 0 ) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    static public class SizeAscComparator implements Comparator<FileEntry> {
        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            // Smaller sizes come first, e.g. sizes 10 and 25 give diff -15 and so -1.
            long diff = lhs.getSize() - rhs.getSize();
            if ( diff == 0) {
                return 0;
            } else if ( diff > 0 ) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    static public class NameDescComparator implements Comparator<FileEntry> {
        Collator collator = Collator.getInstance();

        public NameDescComparator() {
            // setDecomposition can throw IllegalArgumentException. That case is reported with the
            // default locale, the collator keeps its default decomposition, and the strength is
            // still set below.
            try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                CrashReporter.getInstance().newEvent().message("COLLATOR EXCEPTION 2").extra((Object) Locale.getDefault().toString()).send();
            }
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            // rhs and lhs are swapped compared with NameAscComparator, which reverses the
            // collation order.
            return collator.compare(rhs.getName(), lhs.getName());
        }
    }

    static public class NameAscComparator implements Comparator<FileEntry> {
        Collator collator = Collator.getInstance();

        public NameAscComparator() {
            try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                CrashReporter.getInstance().newEvent().message("COLLATOR EXCEPTION 1").extra((Object) Locale.getDefault().toString()).send();
            }
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(FileEntry lhs, FileEntry rhs) {
            // At IDENTICAL strength, names that differ only in case or accents still compare as
            // unequal.
            return collator.compare(lhs.getName(), rhs.getName());
        }
    }


}
