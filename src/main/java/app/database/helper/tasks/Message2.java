/*
 * Holds the values of one message row: msgId, address, date, text, type and a bookmarked flag,
 * plus an id that the constructor leaves at 0. The constructor throws if address, date or text is
 * null. equals and hashCode compare only the six constructor fields and leave id out. As a result,
 * two objects with different ids but the same content are equal and hash alike. toString labels
 * the object "Message(...)".
 */
package app.database.helper.tasks;

import kotlin.jvm.internal.Intrinsics;

public final class Message2 {

    /**
     * Not set by the constructor, so it stays 0 until assigned. equals and hashCode ignore it.
     */
    public int id;
    public long msgId;

    public String address;

    public String date;

    public String text;

    public int type;
    public boolean bookmarked;

    public Message2(final long msgId, final String address, final String date,
            final String text, final int type, final boolean bookmarked) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(text, "text");
        this.msgId = msgId;
        this.address = address;
        this.date = date;
        this.text = text;
        this.type = type;
        this.bookmarked = bookmarked;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message2)) {
            return false;
        }

        final Message2 other = (Message2) o;
        if (this.msgId != other.msgId) return false;
        if (!Intrinsics.areEqual(this.address, other.address)) return false;
        if (!Intrinsics.areEqual(this.date, other.date)) return false;
        if (!Intrinsics.areEqual(this.text, other.text)) return false;
        if (this.type != other.type) return false;
        if (this.bookmarked != other.bookmarked) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This mixes the fields in the same order that equals checks them. It calls hashCode on
        // address, date and text directly, so it relies on those fields still being non-null.
        int result = Long.hashCode(msgId);
        result = 31 * result + this.address.hashCode();
        result = 31 * result + this.date.hashCode();
        result = 31 * result + this.text.hashCode();
        result = 31 * result + this.type;
        // The flag adds 1 when true and 0 when false, after the running total is multiplied by 31.
        result = 31 * result + (this.bookmarked ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Message(msgId=" + this.msgId + ", address=" + this.address + ", date=" + this.date +
                ", text=" + this.text + ", type=" + this.type + ", bookmarked=" + this.bookmarked
                + ')';
    }
}
