// Stand-in for the host server's class: the rows of a select from an offset, at most a count.
package com.adventnet.ds.query;

public class Range {
    final int offset;
    final int count;

    public Range(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }
}
