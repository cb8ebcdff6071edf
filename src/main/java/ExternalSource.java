import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Packs outside the jar (load mode 2, Config.secondarySourceEnabled): a JSR-75 file URL,
// read whole into Engine.secondaryData (freed when the pack is finished).
class ExternalSource {
    static InputStream open(String name) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(name, Connector.READ);
            Engine.secondaryData = ResourceLoader.readAll(file.openInputStream());
            return new ByteArrayInputStream(Engine.secondaryData);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (file != null) file.close();
            } catch (Exception e) {
            }
        }
    }
}
