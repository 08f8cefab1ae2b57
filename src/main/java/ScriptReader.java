import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads one script: a command count, then per command its argument bytes
 * (a count, then the bytes, the first being the command) and a text.
 * Each command becomes Object[] {byte[] arguments, String text}.
 */
public final class ScriptReader {

    public static Vector readScript(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        Vector script = new Vector(count);
        for (int i = 0; i < count; i++) {
            byte[] args = new byte[in.readUnsignedByte()];
            in.readFully(args);
            script.addElement(new Object[]{args, in.readUTF()});
        }
        return script;
    }
}
