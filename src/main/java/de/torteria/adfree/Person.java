/*
 * One person an entry can belong to, row of table persons: uuid, name, soft-delete flag and
 * time of the last change. writeObject and readObject store the fields for the sync file behind a
 * leading version number, in column order; the two methods must change together.
 */
package de.torteria.adfree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class Person {

    private static int version = 0;

    private String uuid;
    private String name;
    private boolean deleted = false;
    private Date changed;

    public Person() {

    }

    public Person(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    // Backup into File

    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeObject(uuid);
        out.writeObject(name);
        out.writeBoolean(deleted);
        out.writeObject(changed);
    }

    // Restore from File

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();
        uuid = (String) in.readObject();
        name = (String) in.readObject();
        deleted = in.readBoolean();
        changed = (Date) in.readObject();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
