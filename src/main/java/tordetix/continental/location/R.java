package tordetix.continental.location;

public final class R {
    private R(){}
}
