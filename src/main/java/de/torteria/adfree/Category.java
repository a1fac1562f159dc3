/*
 * Holds one budget category with its name, income or expense flag, budget, color, sort order and
 * soft-delete state, plus an in-memory list of its entries. writeObject and readObject store and
 * restore the persistent fields in one fixed order behind a leading version number, so the two
 * methods must change together. Entries and the header flag are never written, so a restored
 * category starts with an empty entry list and isHeader false.
 */
package de.torteria.adfree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Category object
 * 
 */
public class Category {

    /**
     * Leads every written record; readObject reads sortOrder only when the stored value is at
     * least 1.
     */
    private static int version = 1; // Versionierung speichern

    private String uuid;

    private long isExpense = 0; // 1 = isExpense, 0 = isIncome
    private double budget = 0;
    /**
     * Soft-delete flag, kept and serialized alongside the other fields.
     */
    private boolean deleted = false;
    private long color = 0;
    boolean isHeader = false;
    private String category;
    private ArrayList<Entry> entries;
    private Date changed;
    private long sortOrder = 0;

    /**
     * Create Category
     */
    public Category() {

    }

    /**
     * Create Category
     *
     * @param category Category name
     * @param isExpense IS EXPENSE? otherwise INCOME
     * @param budget Category budget
     * @param color Category color
     * @param sort Sort order (Custom Sorting)
     */
    public Category(String category, long isExpense, double budget, long color, long sort) {

        this.category = category;
        this.isExpense = isExpense;
        this.budget = budget;
        this.color = color;
        this.sortOrder = sort;
    }

    // Backup into File

    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        // uuid, category and changed go through writeObject, so null values round-trip as null.
        out.writeObject(uuid);
        out.writeObject(category);
        out.writeLong(isExpense);
        out.writeDouble(budget);
        out.writeBoolean(deleted);
        out.writeObject(changed);
        out.writeLong(color);
        out.writeLong(sortOrder);

    }

    // Restore from File

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Streams written with version 0 lack sortOrder; for them the check below is skipped and
        // sortOrder keeps its default 0.
        int myversion = in.readInt();

        uuid = (String) in.readObject();
        category = (String) in.readObject();
        isExpense = in.readLong();
        budget = in.readDouble();
        deleted = in.readBoolean();
        changed = (Date) in.readObject();
        color = in.readLong();

        if (myversion >= 1) {
            sortOrder = in.readLong();
        }
    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Created lazily on first access, so this never returns null, even after setEntries(null).
     */
    public ArrayList<Entry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<Entry>();
        }
        return entries;
    }

    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
    }

    public boolean isDeleted() {
        return deleted;
    }


    public long getColor() {
        return color;
    }

    public void setColor(long color) {
        this.color = color;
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


    public long getIsExpense() {
        return isExpense;
    }

    public void setIsExpense(long isExpense) {
        this.isExpense = isExpense;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        // Returns the category name, which is null for a category built with the no-argument
        // constructor until setCategory is called.
        return category;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        this.isHeader = header;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sort) {
        this.sortOrder = sort;
    }
}
