/*
 * Describes one database operation as a mutable set of public fields: the table, the where clause
 * with its args, the columns, having, groupBy, orderBy, and the rows for a bulk insert. A position
 * and an arbitrary object are carried along, so whatever the caller sets is visible again when
 * QIDatabaseCallbacks receive this query. toString prints every field, with arrays expanded
 * through Arrays.toString.
 */
package com.branerix.ln.qualityinspections.offline;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

public class TableQuery
{
    public String tableName;
    public String where;
    public String[] column;
    /**
     * Null unless set, which toString prints as "null".
     */
    public String[] selectionArgs = null;
    public String having;
    public String groupBy;
    public String orderBy;
    /**
     * Starts as an empty list rather than null.
     */
    public ArrayList<ContentValues> bulkList = new ArrayList<>();
    public int position;
    public Object optionalObject;

    @Override
    public String toString()
    {
        return "TableQuery{" +
                "tableName='" + tableName + '\'' +
                ", where='" + where + '\'' +
                ", column=" + Arrays.toString(column) +
                ", selectionArgs=" + Arrays.toString(selectionArgs) +
                ", having='" + having + '\'' +
                ", groupBy='" + groupBy + '\'' +
                ", orderBy='" + orderBy + '\'' +
                ", bulkList=" + bulkList +
                ", position=" + position +
                ", optionalObject=" + optionalObject +
                '}';
    }
}
