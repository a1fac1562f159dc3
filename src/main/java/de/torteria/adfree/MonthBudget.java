/*
 * The budget of one category from one month on, row of table month_budget; it overrides the
 * category's own budget. writeObject and readObject store the fields for the sync file behind a
 * leading version number, in column order; the two methods must change together.
 */
package de.torteria.adfree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class MonthBudget {

    private static int version = 0;

    private String uuidCat;
    private Date month;
    private double budget = 0;
    private Date changed;

    public MonthBudget() {

    }

    // Backup into File

    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeObject(uuidCat);
        out.writeObject(month);
        out.writeDouble(budget);
        out.writeObject(changed);
    }

    // Restore from File

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();
        uuidCat = (String) in.readObject();
        month = (Date) in.readObject();
        budget = in.readDouble();
        changed = (Date) in.readObject();
    }

    public String getUuidCat() {
        return uuidCat;
    }

    public void setUuidCat(String uuidCat) {
        this.uuidCat = uuidCat;
    }

    public Date getMonth() {
        return month;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    public Date getChanged() {
        return changed;
    }

    public void setChanged(Date changed) {
        this.changed = changed;
    }
}
