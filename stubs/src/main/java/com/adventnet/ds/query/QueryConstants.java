// Stand-in for the host server's class: criteria comparators (4 is greater or equal, 9 not in).
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;
}
