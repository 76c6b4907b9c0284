package tordetix.continental.libplatformmisc;

/**
 *  No materials
 */
public final class R {
    private R() {
    }
}
