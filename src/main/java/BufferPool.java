/**
 * Hands out int work buffers kept in ClipState so that a caller passing one buffer gets a
 * different one back. A caller not holding the primary gets the primary, and a holder of the
 * primary gets the secondary. Under Config2 conditions the shared buffer is returned instead.
 * isEnabled gates separately on a Config2 flag and on ClipState.stateFlags.
 */
public class BufferPool {
    // Returns a work buffer other than the given one, allocating it on first use;
    // the shared buffer is preferred when enabled and large enough.
    static int[] selectBuffer(int[] buf) {
        if (buf == null || buf != ClipState.primaryBuffer) {
            // With logBodies on, the shared buffer wins when the primary is unallocated or
            // tileWidth exceeds the primary's length maxUploadBytes, e.g. tileWidth 600 against
            // maxUploadBytes 512.
            if (Config2.logBodies && ClipState.sharedBuffer != null && buf != ClipState.sharedBuffer && (ClipState.primaryBuffer == null || Config2.tileWidth > Config2.maxUploadBytes)) {
                return ClipState.sharedBuffer;
            }
            if (ClipState.primaryBuffer == null) {
                ClipState.primaryBuffer = new int[Config2.maxUploadBytes];
            }
            return ClipState.primaryBuffer;
        }
        if (buf == null || buf != ClipState.secondaryBuffer) {
            // tileWidth must exceed both maxUploadBytes and requestTimeoutMs, the two lengths the
            // secondary can take.
            if (Config2.logBodies && ClipState.sharedBuffer != null && buf != ClipState.sharedBuffer && (ClipState.secondaryBuffer == null || Config2.tileWidth > Config2.maxUploadBytes && Config2.tileWidth > Config2.requestTimeoutMs)) {
                return ClipState.sharedBuffer;
            }
            if (ClipState.secondaryBuffer == null) {
                // A positive requestTimeoutMs sets the secondary's length; zero or less falls back
                // to maxUploadBytes.
                if (Config2.requestTimeoutMs > 0) {
                    ClipState.secondaryBuffer = new int[Config2.requestTimeoutMs];
                } else {
                    ClipState.secondaryBuffer = new int[Config2.maxUploadBytes];
                }
            }
            return ClipState.secondaryBuffer;
        }
        // Reached only when buf is both the primary and the secondary.
        return null;
    }

    static final boolean isEnabled() {
        if (!Config2.routeAvoidTolls) {
            return false;
        }
        // Integer.MIN_VALUE masks the sign bit, so any negative stateFlags disables.
        if ((ClipState.stateFlags & Integer.MIN_VALUE) != 0) {
            return false;
        }
        return true;
    }

    // a work buffer other than the given one (see selectBuffer)
    static int[] acquire(int[] buf) {
        return selectBuffer(buf);
    }

    static int[] getBuffer(int[] buf) {
        return selectBuffer(buf);
    }
}
