// Stand-in for ProgramUpdater, the installation's recovery agent, which is another program.
// It only acknowledges the bootstrap's hand-over: it writes the ready token into the marker file
// the bootstrap named, prints what it was given and exits 0. It performs no recovery and leaves
// the update journal as it is.

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public final class ProgramUpdater {
    private ProgramUpdater() {}

    public static void main(String[] args) throws Exception {
        String readyName = System.getProperty("programUpdater.bootstrapReadyName");
        String readyToken = System.getProperty("programUpdater.bootstrapReadyToken");
        if (args.length < 5 || !args[0].equals("--recover-v1") || readyName == null
                || readyToken == null || args.length != 5 + Integer.parseInt(args[4])) {
            System.err.println("usage: java -DprogramUpdater.bootstrapReadyName=<marker> "
                    + "-DprogramUpdater.bootstrapReadyToken=<token> -jar ProgramUpdater.jar "
                    + "--recover-v1 <root> <parentPid> <workingDirectory> <n> <n restart arguments>");
            System.exit(2);
        }
        Path root = Path.of(args[1]);
        Files.writeString(root.resolve(readyName), readyToken,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        System.out.println("ProgramUpdater stand-in: root " + root + ", parent pid " + args[2]
                + ", working directory " + args[3] + ", restart "
                + Arrays.toString(Arrays.copyOfRange(args, 5, args.length)));
    }
}
