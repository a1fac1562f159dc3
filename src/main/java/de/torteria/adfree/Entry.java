/*
 * Holds one bookkeeping record: a dated value tied to category, parent, account, person and
 * second-account uuids, with recurrence settings, a note and a transfer flag. Several getters turn
 * missing ids into fixed defaults, so callers never see null there. writeObject and readObject
 * serialize the fields in one fixed order behind a leading format number, and readObject reads the
 * later field groups only when that number allows, so older streams still load. A per-month
 * display date for recurring entries lives beside the stored fields and is not serialized.
 */
package de.torteria.adfree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class Entry {
    /**
     * SimpleDateFormat-style pattern: two-digit day, month, then four-digit year, separated by
     * dots.
     */
    public static String DATE_FORMAT = "dd.MM.yyyy";


    /**
     * Written first by writeObject; readObject uses the value from the stream to choose which
     * field groups to read.
     */
    private static int version = 3;
    /**
     * Codes stored in intervalType; MONTH is the default set by the no-argument constructor.
     */
    public static int WEEK = 1;
    public static int MONTH = 0;

    /**
     * Occurrence date for a recurring entry in the month being shown; not written by writeObject.
     */
    private Date tempDateInCurrentMonth = null;

    private String uuid;

    private String categoryUuid;

    private String fatherUuid;

    private String name;

    private Date date;

    private Double val;

    private boolean deleted;

    private String accountUuid;

    private String personUuid;

    private Date changed;

    private boolean recurring;

    private int interval;

    private int intervalType;

    private Date endDate;

    private String note;

    private String accountUuid2;

    private int isTransfer;

    /**
     * val stays null here, so getValue, writeObject and toString throw until setValue is called.
     */
    public Entry() {
        intervalType = MONTH;
        note = "";
    }

    public Entry(String uuid, String categoryUuid, String fatherUuid,
                 String name, Date date, Double val, boolean deleted,
                 Date changed, String accountUuid, String personUuid, boolean recurring, Date endDate,
                 int interval, int intervalType, String note, int isTransfer, String accountUuid2) {
        super();
        this.uuid = uuid;
        this.categoryUuid = categoryUuid;
        this.fatherUuid = fatherUuid;
        this.name = name;
        this.date = date;
        this.val = val;
        this.deleted = deleted;
        this.changed = changed;
        this.accountUuid = accountUuid;
        this.personUuid = personUuid;
        this.recurring = recurring;
        this.endDate = endDate;
        this.interval = interval;
        this.intervalType = intervalType;
        this.note = note;
        this.isTransfer = isTransfer;
        this.accountUuid2 = accountUuid2;
    }

    public boolean isRecurring() {
        return recurring;
    }

    /**
     * A recurring entry with interval 0 or negative reports 1 (for example recurring with 0 gives
     * 1); non-recurring entries return the stored value unchanged.
     */
    public int getInterval() {
        if (isRecurring() && this.interval <= 0)
            return 1;
        return this.interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Copies through the getters, so normalized values are copied: a null accountUuid becomes "0",
     * a null fatherUuid becomes "" and a recurring interval of 0 becomes 1. tempDateInCurrentMonth
     * is not copied.
     */
    public Entry(Entry copy) {
        this(copy.getUuid(), copy.getCategoryUuid(), copy.getFatherUuid(), copy.getName(),
                copy.getDate(), copy.getValue(), copy.isDeleted(), copy.getChanged(), copy.getAccountUuid(),
                copy.getPersonUuid(), copy.isRecurring(), copy.getEndDate(), copy.getInterval(),
                copy.getIntervalType(), copy.getNote(), copy.getIsTransfer(), copy.getAccountUuid2());
    }

    public void setEndDate(Date endDate) {
        // The date is stored after passing through DateHelper.setToLastMinute, not as given.
        this.endDate = DateHelper.setToLastMinute(endDate);
    }

    /**
     * The write order must match readObject exactly; val is unboxed, so it must be set.
     */
    public void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(version);
        stream.writeObject(uuid);
        stream.writeObject(categoryUuid);
        stream.writeObject(fatherUuid);
        stream.writeObject(name);
        stream.writeObject(date);
        stream.writeDouble(val);
        stream.writeBoolean(deleted);
        stream.writeObject(changed);
        stream.writeObject(accountUuid);
        stream.writeObject(personUuid);
        stream.writeBoolean(recurring);
        stream.writeObject(endDate);
        stream.writeInt(interval);
        stream.writeInt(intervalType);
        stream.writeObject(note);
        stream.writeInt(isTransfer);
        stream.writeObject(accountUuid2);
    }

    public void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        // This local shadows the static field and holds the number read from the stream.
        int version = stream.readInt();

        uuid = (String) stream.readObject();
        categoryUuid = (String) stream.readObject();
        fatherUuid = (String) stream.readObject();
        name = (String) stream.readObject();
        date = (Date) stream.readObject();
        val = stream.readDouble();
        deleted = stream.readBoolean();
        changed = (Date) stream.readObject();
        accountUuid = (String) stream.readObject();
        personUuid = (String) stream.readObject();
        // Version 1 adds recurrence, version 2 interval type and note, version 3 the transfer
        // fields; groups missing from an older stream keep whatever the fields held before the
        // call.
        if (version >= 1) {
            recurring = stream.readBoolean();
            endDate = (Date) stream.readObject();
            interval = stream.readInt();

        }
        if (version >= 2) {
            intervalType = stream.readInt();
            note = (String) stream.readObject();
        }
        if (version >= 3) {
            isTransfer = stream.readInt();
            accountUuid2 = (String) stream.readObject();
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getChanged() {
        return changed;
    }

    public void setChanged(Date changed) {
        this.changed = changed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stored trimmed; a null name throws NullPointerException.
        this.name = name.trim();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getValue() {
        return val;
    }

    public void setValue(double val) {
        this.val = val;
    }

    public String getCategoryUuid() {
        return categoryUuid;
    }

    public void setCategoryUuid(String categoryUuid) {
        this.categoryUuid = categoryUuid;
    }

    @Override
    public String toString() {
        // Requires non-null date and val.
        return name + " " + date.toString() + " " + val.toString();
    }

    public String getFatherUuid() {
        // A missing parent is reported as "" rather than null.
        if (fatherUuid == null)
            return "";
        return fatherUuid;
    }

    public void setFatherUuid(String fatherUuid) {
        this.fatherUuid = fatherUuid;
    }

    public String getAccountUuid() {
        // Null or empty is reported as "0"; getPersonUuid and getAccountUuid2 apply the same rule.
        if (accountUuid == null || accountUuid.equals(""))
            return "0";
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public String getPersonUuid() {
        if (personUuid == null || personUuid.equals(""))
            return "0";
        return personUuid;
    }

    public void setPersonUuid(String personUuid) {
        this.personUuid = personUuid;
    }

    public int getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDateInCurrentMonth() {
        // A recurring entry returns the occurrence date when one was set, otherwise its base date;
        // non-recurring entries always return the base date.
        if (isRecurring()) {
            if (tempDateInCurrentMonth == null)
                return date;
            return tempDateInCurrentMonth;
        }
        return date;
    }

    public void setDateInCurrentMonth(Date date) {
        tempDateInCurrentMonth = date;
    }

    public int getIsTransfer() {
        return isTransfer;
    }

    public void setIsTransfer(int isTransfer) {
        this.isTransfer = isTransfer;
    }

    public String getAccountUuid2() {
        if (accountUuid2 == null || accountUuid2.equals(""))
            return "0";
        return accountUuid2;
    }

    public void setAccountUuid2(String accountUuid2) {
        this.accountUuid2 = accountUuid2;
    }

}
