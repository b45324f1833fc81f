package vellero.selfattendance.model;

/** A row of the subjects table: its id, name and the name of its attendance table. */
public class Subject {
    private int id;
    private String subject_name;
    private String attendance_tbl;

    public Subject() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }

    public String getAttendance_tbl() {
        return attendance_tbl;
    }

    public void setAttendance_tbl(String attendance_tbl) {
        this.attendance_tbl = attendance_tbl;
    }
}
