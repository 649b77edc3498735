/*
 * Starts a separate Java process that runs the accepted updater jar in recovery mode, then blocks
 * until that process proves it is running by writing a random token into a marker file under the
 * install root. launchAndAwaitReady first checks the restart request and asks InstallationGate for
 * the updater identity. It then picks a random marker name and token, builds a command line that
 * carries them as system properties, and checks the identity again. Only then does it start the
 * process and poll the marker. Deletion of the marker is attempted on every exit path, and a child
 * that never acknowledged is forcibly stopped. Process creation goes through ProcessStarter, so
 * callers can supply their own starter and timeout.
 */
package ApplicationBootstrap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

final class RecoveryLauncher {
    /**
     * Upper bound on the restart vector; validateRestart rejects larger lists, as well as empty
     * ones.
     */
    static final int MAXIMUM_RESTART_ARGUMENTS = 4_096;
    private static final long DEFAULT_READY_TIMEOUT_MILLIS = 15_000L;
    /**
     * The marker file name is this prefix followed by a random hex suffix.
     */
    private static final String READY_PREFIX = ".program-update-bootstrap-ready-v1-";

    static final String RECOVERY_PROTOCOL = "--recover-v1";
    static final String READY_NAME_PROPERTY = "programUpdater.bootstrapReadyName";
    static final String READY_TOKEN_PROPERTY = "programUpdater.bootstrapReadyToken";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Both output streams are discarded, so a chatty child never blocks on pipes that nobody
     * reads.
     */
    private static final ProcessStarter DEFAULT_STARTER = (command, workingDirectory) -> {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDirectory.toFile());
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        return new JdkStartedProcess(builder.start());
    };

    private RecoveryLauncher() {}

    static void launchAndAwaitReady(
            Path installRoot,
            byte[] trusted,
            long parentPid,
            Path workingDirectory,
            List<String> restartArguments) throws IOException {
        launchAndAwaitReady(
                installRoot,
                trusted,
                parentPid,
                workingDirectory,
                restartArguments,
                DEFAULT_STARTER,
                DEFAULT_READY_TIMEOUT_MILLIS);
    }

    /**
     * Same flow as the overload above, but the starter and timeout are injectable; the timeout
     * must be positive.
     */
    static void launchAndAwaitReady(
            Path installRoot,
            byte[] trusted,
            long parentPid,
            Path workingDirectory,
            List<String> restartArguments,
            ProcessStarter starter,
            long timeoutMillis) throws IOException {
        validateRestart(parentPid, workingDirectory, restartArguments);
        if (starter == null || timeoutMillis <= 0L) {
            throw new IOException("Recovery process configuration is invalid");
        }

        InstallationGate.UpdaterIdentity accepted = InstallationGate.requireUpdater(installRoot, trusted);
        // 16 random bytes give a 32-character name suffix, and 32 bytes give a 64-character token.
        String readyName = randomHex(16);
        String readyToken = randomHex(32);
        String marker = READY_PREFIX + readyName;
        Path readyMarker = installRoot.resolve(marker);
        // Fails if anything already sits at the marker path, so a stale or pre-placed file cannot
        // be mistaken for this child's acknowledgement.
        requireAbsent(readyMarker);

        Path executable = accepted.path();
        List<String> command = createCommand(
                installRoot,
                executable,
                parentPid,
                workingDirectory,
                restartArguments,
                marker,
                readyToken);
        // The identity is re-read after the command is built, and any difference from the first
        // check aborts before a process exists.
        if (!accepted.equals(InstallationGate.requireUpdater(installRoot, trusted))) {
            throw new IOException("ProgramUpdater changed before recovery process creation");
        }

        StartedProcess process = null;
        boolean acknowledged = false;
        try {
            // The child runs in the jar's own directory, while the requested working directory
            // travels only as an argument.
            process = starter.start(command, executable.getParent());
            if (process == null) {
                throw new IOException("Recovery process starter returned no process");
            }
            awaitAcknowledgement(process, readyMarker, readyToken, timeoutMillis);
            acknowledged = true;
        } finally {
            // The marker is removed whether or not acknowledgement succeeded; only an
            // unacknowledged, still-running child is killed, and an acknowledged one is left
            // running.
            deleteReadyMarkerBestEffort(readyMarker);
            if (!acknowledged && process != null && process.isAlive()) {
                process.terminateAndWait();
            }
        }
    }

    static List<String> createCommand(
            Path installRoot,
            Path executable,
            long parentPid,
            Path workingDirectory,
            List<String> restartArguments,
            String readyMarker,
            String readyToken) {
        // An OS name containing "win" selects java.exe; otherwise the plain "java" launcher is
        // used.
        String javaName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe"
                : "java";
        Path java = Path.of(System.getProperty("java.home"), "bin", javaName).toAbsolutePath().normalize();
        ArrayList<String> command = new ArrayList<>(11 + restartArguments.size());
        command.add(java.toString());
        command.add("-D" + READY_NAME_PROPERTY + "=" + readyMarker);
        command.add("-D" + READY_TOKEN_PROPERTY + "=" + readyToken);
        command.add("-jar");
        command.add(executable.toString());
        command.add(RECOVERY_PROTOCOL);
        command.add(installRoot.toString());
        command.add(Long.toString(parentPid));
        command.add(workingDirectory.toString());
        // The restart vector is prefixed by its size, for example "2", "a", "b", so its length is
        // explicit even when arguments are empty strings.
        command.add(Integer.toString(restartArguments.size()));
        command.addAll(restartArguments);
        // Returns an unmodifiable copy.
        return List.copyOf(command);
    }

    private static void validateRestart(
            long parentPid,
            Path workingDirectory,
            List<String> restartArguments) throws IOException {
        if (parentPid <= 0L) {
            throw new IOException("Recovery parent PID must be positive");
        }
        // The directory must already be normalized, so a path like /a/../b is rejected because it
        // normalizes to /b.
        if (workingDirectory == null || !workingDirectory.isAbsolute()
                || !workingDirectory.equals(workingDirectory.normalize())) {
            throw new IOException("Recovery restart working directory must be absolute and normalized");
        }
        if (restartArguments == null || restartArguments.isEmpty()
                || restartArguments.size() > MAXIMUM_RESTART_ARGUMENTS) {
            throw new IOException("Recovery restart vector size is outside its bounds");
        }
        for (String argument : restartArguments) {
            if (argument == null) {
                throw new IOException("Recovery restart vector contains a null argument");
            }
        }
    }

    private static void awaitAcknowledgement(
            StartedProcess process,
            Path readyMarker,
            String readyToken,
            long timeoutMillis) throws IOException {
        // For the default 15000 ms, the deadline is 15,000,000,000 ns ahead. The marker is checked
        // before liveness, so a child that wrote its token and then exited still counts as
        // acknowledged.
        long deadlineNanos = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (System.nanoTime() < deadlineNanos) {
            if (readAcknowledgementIfPresent(readyMarker, readyToken)) {
                return;
            }
            if (!process.isAlive()) {
                throw new IOException("ProgramUpdater exited before acknowledging recovery readiness ("
                        + "exit " + process.exitValue() + ")");
            }
            try {
                Thread.sleep(25L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for ProgramUpdater readiness", exception);
            }
        }
        throw new IOException("ProgramUpdater did not acknowledge recovery readiness in time");
    }

    /**
     * Returns false while the marker is absent or shorter than the token, which treats it as a
     * write still in progress. Returns true only on an exact match and throws in every other case.
     */
    private static boolean readAcknowledgementIfPresent(Path readyMarker, String readyToken) throws IOException {
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(
                    readyMarker,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            return false;
        }
        // Attributes are read without following links, so a symlink shows up as one and is
        // rejected.
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException("ProgramUpdater readiness marker is not an ordinary token file");
        }
        // With the 64-character token, a 40-byte file means the write has not finished and polling
        // continues, while a 65-byte file is an error.
        if (attributes.size() < readyToken.length()) {
            return false;
        }
        if (attributes.size() > readyToken.length()) {
            throw new IOException("ProgramUpdater readiness marker is oversized");
        }
        // The cast cannot overflow because the size here equals the token length.
        byte[] token = new byte[(int) attributes.size()];
        try (FileChannel channel = FileChannel.open(
                readyMarker,
                StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(token);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    throw new IOException("ProgramUpdater readiness marker is truncated");
                }
            }
            // One more read must report end of stream; any extra byte means the file grew after
            // its size was checked.
            if (channel.read(ByteBuffer.allocate(1)) != -1) {
                throw new IOException("ProgramUpdater readiness marker grew while reading");
            }
        }
        // Hex tokens are pure ASCII, so decoding this way makes the comparison byte-for-byte.
        String actual = new String(token, StandardCharsets.US_ASCII);
        if (!actual.equals(readyToken)) {
            throw new IOException("ProgramUpdater readiness marker has the wrong token");
        }
        return true;
    }

    /**
     * Because links are not followed, any existing entry, including a dangling symlink, counts as
     * occupied.
     */
    private static void requireAbsent(Path readyMarker) throws IOException {
        try {
            Files.readAttributes(
                    readyMarker,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            throw new IOException("Recovery readiness marker name is already occupied");
        } catch (NoSuchFileException expected) {
            // Desired state.
        }
    }

    /**
     * Errors are swallowed so that cleanup inside the finally block never replaces the exception
     * that is already propagating.
     */
    private static void deleteReadyMarkerBestEffort(Path readyMarker) {
        try {
            Files.deleteIfExists(readyMarker);
        } catch (IOException | RuntimeException suppressed) {
            // Cleanup is best effort.
        }
    }

    /**
     * Produces lowercase hex twice as long as byteCount, for example 16 bytes become 32
     * characters.
     */
    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The seam through which launchAndAwaitReady creates the child; it must return a non-null
     * process or throw.
     */
    @FunctionalInterface
    interface ProcessStarter {
        StartedProcess start(List<String> command, Path workingDirectory) throws IOException;
    }

    /**
     * The three operations the launcher needs from a child: polling, reading the exit code for
     * error text, and stopping it.
     */
    interface StartedProcess {
        boolean isAlive();

        int exitValue();

        void terminateAndWait();
    }

    private static final class JdkStartedProcess implements StartedProcess {
        private final Process process;

        private JdkStartedProcess(Process process) {
            this.process = process;
        }

        @Override
        public boolean isAlive() {
            return process.isAlive();
        }

        @Override
        public int exitValue() {
            return process.exitValue();
        }

        @Override
        public void terminateAndWait() {
            process.destroyForcibly();
            boolean interrupted = false;
            while (process.isAlive()) {
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
