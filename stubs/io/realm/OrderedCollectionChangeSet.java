// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java): the indices a commit changed in live results.
// Deletions are indices in the old list; insertions and changes are indices in the new one.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Realm's interface also has getState and getError; this one lacks both, so an initial or error
 * notice cannot be told apart.
 */
public interface OrderedCollectionChangeSet {
    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();

    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}

final class ChangeSet implements OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    ChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    private static Range[] ranges(int[] sorted) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < sorted.length) {
            int start = i;
            while (i + 1 < sorted.length && sorted[i + 1] == sorted[i] + 1) {
                i++;
            }
            ranges.add(new Range(sorted[start], i - start + 1));
            i++;
        }
        return ranges.toArray(new Range[0]);
    }

    @Override
    public int[] getDeletions() {
        return deletions.clone();
    }

    @Override
    public int[] getInsertions() {
        return insertions.clone();
    }

    @Override
    public int[] getChanges() {
        return changes.clone();
    }

    @Override
    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    @Override
    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    @Override
    public Range[] getChangeRanges() {
        return ranges(changes);
    }
}
