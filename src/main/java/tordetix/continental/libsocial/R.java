package tordetix.continental.libsocial;

public final class R {
    private R(){}
}
