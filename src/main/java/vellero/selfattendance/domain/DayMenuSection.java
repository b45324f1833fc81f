/*
 * Immutable question row. withName, withOrder and archivedCopy each return a new instance with one
 * field changed, and no method here clears archived.
 */
package vellero.selfattendance.domain;

/**
 * One editable day-detail question. The built-in work-mode section is also a
 * row, known by its fixed id.
 */
public final class DayMenuSection {

    public final String id;
    public final String code;
    public final String name;
    public final int sortOrder;
    public final boolean archived;

    public DayMenuSection(String id, String code, String name, int sortOrder, boolean archived) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.sortOrder = sortOrder;
        this.archived = archived;
    }

    public boolean isWorkMode() {
        // Calling equals on the constant makes a null id give false instead of throwing.
        return "00000000-0000-4000-8000-000000000101".equals(id);
    }

    public DayMenuSection withName(String name) {
        return new DayMenuSection(id, code, name, sortOrder, archived);
    }

    public DayMenuSection withOrder(int sortOrder) {
        return new DayMenuSection(id, code, name, sortOrder, archived);
    }

    public DayMenuSection archivedCopy() {
        return new DayMenuSection(id, code, name, sortOrder, true);
    }
}
