package tordetix.continental.libtemplatecaturra;

public final class R {
    private R(){}
}
