/*
 * Records a timestamped message with an optional id and serializes it field by field in its own
 * compact format instead of default Java serialization.
 */
package com.soltator.monterey.control.rtt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public final class MarkEvent implements Serializable, Externalizable {
    private static final long serialVersionUID = 7644490954496980082L;

    public long timestamp;
    public String message;
    public String id;


    /**
     * The no-argument constructor is required by Externalizable and used when reports are read;
     * read then overwrites the timestamp and the empty message.
     */
    public MarkEvent() {
        this("");
    }

    public MarkEvent(String msg) {
        timestamp = System.currentTimeMillis();
        message = msg;
        id = null;
    }

    public MarkEvent(String msg, String id) {
        timestamp = System.currentTimeMillis();
        message = msg;
        this.id = id;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        write(out);
        out.flush();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        read(in);
    }

    public void read(ObjectInput in) throws IOException {
        timestamp = in.readLong();

        // Each optional string is preceded by a presence flag, so null survives the round trip;
        // read must consume fields in the same order write emits them.
        if (in.readBoolean()) message = in.readUTF();
        else message = null;

        if (in.readBoolean()) id = in.readUTF();
        else id = null;
    }

    public void write(ObjectOutput out) throws IOException {
        out.writeLong(timestamp);

        // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
        out.writeBoolean(message != null);
        if (message != null) {
            out.writeUTF(message);
        }

        out.writeBoolean(id != null);
        if (id != null) {
            out.writeUTF(id);
        }
    }
    
    @Override
    public String toString() {
        return message+":"+id+"@"+timestamp;
    }
}
