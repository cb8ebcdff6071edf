import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Opens the packs and their parts ("/13", "/13.1", ...) from the jar's root.
class ResourceLoader {
    // the whole resource in memory: available() is then the bytes left in the part, as
    // GameLoopCanvas.openStreamEntry/readStreamBytes expect, and mark/reset and skip work
    static InputStream open(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            return new ByteArrayInputStream(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
