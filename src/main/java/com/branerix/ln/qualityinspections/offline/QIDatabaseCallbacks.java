package com.branerix.ln.qualityinspections.offline;

/**
 * Receives the outcome of each database operation, along with the TableQuery that was run; selects
 * also receive their QIDBResult.
 */
public interface QIDatabaseCallbacks {

    void onInsertSuccess(TableQuery tableQuery);
    void onSelectSuccess(TableQuery tableQuery, QIDBResult dbResult);
    void onUpdateSuccess(TableQuery tableQuery);
    void onDeleteSuccess(TableQuery tableQuery);
    void onFailure(TableQuery tableQuery, String errorMessage);
}
