/*
 * The opening balance of one account in one month, row of table month_start. A balance the user
 * set (manuallyChanged) is kept when later balances are recomputed. writeObject and readObject
 * store the fields for the sync file behind a leading version number, in column order; the two
 * methods must change together.
 */
package de.torteria.adfree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class MonthStart {

    private static int version = 0;

    private String uuidAccount;
    private Date month;
    private double balance = 0;
    private Date changed;
    private boolean manuallyChanged = false;

    public MonthStart() {

    }

    // Backup into File

    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeObject(uuidAccount);
        out.writeObject(month);
        out.writeDouble(balance);
        out.writeObject(changed);
        out.writeBoolean(manuallyChanged);
    }

    // Restore from File

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();
        uuidAccount = (String) in.readObject();
        month = (Date) in.readObject();
        balance = in.readDouble();
        changed = (Date) in.readObject();
        manuallyChanged = in.readBoolean();
    }

    public String getUuidAccount() {
        return uuidAccount;
    }

    public void setUuidAccount(String uuidAccount) {
        this.uuidAccount = uuidAccount;
    }

    public Date getMonth() {
        return month;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Date getChanged() {
        return changed;
    }

    public void setChanged(Date changed) {
        this.changed = changed;
    }

    public boolean isManuallyChanged() {
        return manuallyChanged;
    }

    public void setManuallyChanged(boolean manuallyChanged) {
        this.manuallyChanged = manuallyChanged;
    }
}
