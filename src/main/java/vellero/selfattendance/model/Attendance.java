/*
 * A plain mutable holder with a no-arg constructor and a getter and setter for each field. Nothing
 * here checks or converts values, so all five fields stay null until set.
 */
package vellero.selfattendance.model;

/** One marked day of a subject; "not set" marks an empty status, note or ot. */
public class Attendance {
    /**
     * The day of the month is kept as text, and together with monthYear it names the date.
     */
    private String day;
    private String monthYear;
    private String status;
    private String note;
    private String ot;

    public Attendance() {
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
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
