/**
 * Lends the single, lazily created ClipState.cache buffer, and returns null when the caller passes
 * that same buffer in.
 */
public class BufferCache {
    static byte[] borrowBuffer(byte[] buffer) {
        // don't share request
        if (buffer != null)
            if (buffer == ClipState.cache)
                return null;

        if (ClipState.cache == null)
            ClipState.cache = new byte[Config2.bufferSize];
        return ClipState.cache;
    }
}
