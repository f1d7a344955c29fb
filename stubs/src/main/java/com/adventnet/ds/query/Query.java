// Stand-in for the host server's class: any query that can stand as a derived table.
package com.adventnet.ds.query;

public interface Query {
}
