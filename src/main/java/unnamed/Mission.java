/*
 * Holds one mission record. write and read stream id, text and state in the same order, so the two
 * must change together. SceneTwo shows state 0 as in progress and any other state as done.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Mission {

    public int id;
    public String text;
    /** 0 new. */
    public int state;

    public Mission(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.id);
        out.writeUTF(this.text);
        out.writeInt(this.state);
    }

    public void read(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.text = in.readUTF();
        this.state = in.readInt();
    }
}
