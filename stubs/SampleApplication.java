// Stand-in for the application that ApplicationBootstrap starts: it prints its arguments.

public final class SampleApplication {
    private SampleApplication() {}

    public static void main(String[] args) {
        System.out.println("SampleApplication received " + args.length + " argument(s): "
                + String.join(" ", args));
    }
}
