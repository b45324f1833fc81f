/*
 * Holds one subjects row as immutable values: its id, name, sort position and table name, all set
 * once by the constructor.
 */
package vellero.selfattendance.data.store;

/**
 * One row of the subjects table.
 */
public final class StoreSubject {
    public final String id;
    public final String name;
    public final long sortOrder;

    public final String tableName;

    public StoreSubject(String id, String name, long sortOrder, String tableName) {
        this.id = id;
        this.name = name;
        this.sortOrder = sortOrder;
        this.tableName = tableName;
    }
}
