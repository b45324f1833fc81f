/*
 * A plain holder whose two fields stay null until set; nothing here validates them.
 */
package vellero.selfattendance.model;

/** A subject and its status on one date. */
public class Attended {
    private String subName;
    private String status;

    public Attended() {
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
