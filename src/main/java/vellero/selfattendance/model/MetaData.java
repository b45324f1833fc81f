/*
 * A bean mapped to and from Firestore through its no-arg constructor and getter and setter pairs.
 * Each getter name fixes a stored key, so renaming a property changes what is written and what is
 * read back.
 */
package vellero.selfattendance.model;

/** The cloud backup's record of a purchase and of the last backup; property names are Firestore keys. */
public class MetaData {
    private String subName;
    private String purchaseStatus;
    private String purchaseToken;
    /**
     * This is a primitive long, so it reads 0 rather than null when never set, unlike the String
     * fields.
     */
    private long purchaseTime;
    private String purchaseOrderID;
    /**
     * The time of the last backup is kept as text; no format is enforced here.
     */
    private String lastBackup;

    public MetaData() {
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(String purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseOrderID() {
        return purchaseOrderID;
    }

    public void setPurchaseOrderID(String purchaseOrderID) {
        this.purchaseOrderID = purchaseOrderID;
    }

    public String getLastBackup() {
        return lastBackup;
    }

    public void setLastBackup(String lastBackup) {
        this.lastBackup = lastBackup;
    }
}
