/*
 * Holds the values of one visitor row: address, date, type and name, plus an id that the
 * constructor leaves at 0 for the caller or DAO to set. The constructor throws if address, date or
 * name is null. equals and hashCode compare the four constructor fields and ignore id, so the same
 * visitor read twice under different ids compares equal.
 */
package app.database.helper.tasks;

import kotlin.jvm.internal.Intrinsics;

public final class Visitor {
    /**
     * 0 means no id has been set yet. The DAO's insert turns 0 into NULL so SQLite picks a new id.
     */
    public int id;
    public String address;
    public String date;
    public int type;
    public String name;

    public Visitor(final String address, final String date, final int type,
            final String name) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(name, "name");
        this.address = address;
        this.date = date;
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Visitor)) {
            return false;
        }

        Visitor other = (Visitor) o;
        if (!Intrinsics.areEqual(this.address, other.address)) return false;
        if (!Intrinsics.areEqual(this.date, other.date)) return false;
        if (this.type != other.type) return false;
        if (!Intrinsics.areEqual(this.name, other.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields, in the same order, as equals. Because it calls address.hashCode()
        // and name.hashCode() directly, those fields must be non-null.
        int result = this.address.hashCode();
        result = 31 * result + this.date.hashCode();
        result = 31 * result + this.type;
        result = 31 * result + this.name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Visitor(address=" + this.address + ", date=" + this.date + ", type=" + this.type +
                ", name=" + this.name + ')';
    }
}
