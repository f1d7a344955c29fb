// Stand-in for the host server's class: reads one column of the row found by another column.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class DBUtil {
    public static Object getValueFromDB(String tableName, String criteriaColumn, Object value, String targetColumn) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get(tableName, new Criteria(new Column(tableName, criteriaColumn), value, 0));
        Row row = dataObject.getFirstRow(tableName);
        return row == null ? null : row.get(targetColumn);
    }
}
