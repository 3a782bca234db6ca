package app.database.helper.tasks;

import g.o.b.j_2;

/**
 * equals and hashCode use the same four fields and ignore id. A stored row and a fresh copy with
 * id 0 therefore compare equal.
 */
public final class Visitor {
    public int id;
    public String address;
    public String date;
    public int type;
    public String name;

    /**
     * id is not taken here and stays 0 until set. The DAO's insert binds 0 as NULL, so SQLite
     * assigns the id.
     */
    public Visitor(final String address, final String date, final int type,
            final String name) {
        j_2.c(address, "address");
        j_2.c(date, "date");
        j_2.c(name, "name");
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
        if (!j_2.a((Object) this.address, (Object) other.address)) return false;
        if (!j_2.a((Object) this.date, (Object) other.date)) return false;
        if (this.type != other.type) return false;
        if (!j_2.a((Object) this.name, (Object) other.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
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
