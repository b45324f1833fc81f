/*
 * Carries the same day fields as Attendance plus the subject name, so one object stands on its
 * own. Firestore's object mapping needs the public no-arg constructor and the getter and setter
 * pairs. Each getter name fixes a stored key, so renaming one changes what is written and read.
 */
package vellero.selfattendance.model;

/** One day of a subject as the cloud backup stores it; property names are Firestore keys. */
public class FirestoreSubjectData {
    private String subName;
    private String monthYear;
    private String day;
    private String status;
    private String note;
    private String ot;

    public FirestoreSubjectData() {
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }
}
