/*
 * Tests drive ApplicationBootstrap.launch against a JUnit temporary directory that serves as the
 * installation root. Most calls pass false for publishRetainedLock, so the lock is closed as soon
 * as the target returns. Helpers build transaction journals and an updater jar, and lambda
 * starters play the recovery agent by writing the ready marker themselves. Each test checks
 * launch's result, whether Target ran (through the static field), and often that no lock was left
 * behind.
 */
package ApplicationBootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class ApplicationBootstrapTest {
    /**
     * Target is reached only by reflection, so it reports through static state. The field is
     * volatile and is reset before each test, so null means the target never ran.
     */
    static volatile String[] received;

    public static final class Target {
        public static void main(String[] args) {
            received = args;
        }
    }

    public static final class FailingTarget {
        public static void main(String[] args) {
            throw new IllegalStateException("target failed");
        }
    }

    @TempDir
    Path root;

    private final long pid = ProcessHandle.current().pid();
    /**
     * Four entries, so the recovery command carries the count "4" ahead of this list.
     */
    private final List<String> restart = List.of("java", "-jar", "app.jar", "x");

    @BeforeEach
    void reset() {
        received = null;
    }

    private boolean launch(String targetMain, String[] args,
            RecoveryLauncher.ProcessStarter starter) throws Exception {
        // Passes false for publishRetainedLock, which keeps these runs from retaining a lock. The
        // real root path is the working directory, and shutdown waits allow 2,000 ms.
        return ApplicationBootstrap.launch(root, targetMain, args, pid, root.toRealPath(),
                restart, false, starter, 2_000L);
    }

    private boolean launch(RecoveryLauncher.ProcessStarter starter) throws Exception {
        return launch(Target.class.getName(), new String[] {"a", "b"}, starter);
    }

    /**
     * Arguments come in name/content pairs. For example, ("plan", "p") writes one file named plan.
     * createDirectory fails if the directory already exists, so each test calls this at most once.
     */
    private Path journal(String... namesAndContents) throws IOException {
        Path journal = Files.createDirectory(root.resolve(InstallationGate.TRANSACTION_DIRECTORY));
        for (int index = 0; index < namesAndContents.length; index += 2) {
            Files.writeString(journal.resolve(namesAndContents[index]), namesAndContents[index + 1]);
        }
        return journal;
    }

    /**
     * Stores the SHA-256 of the updater jar's bytes beside a committing phase marker. The recorded
     * digest then matches the file until a test overwrites it.
     */
    private void interruptedJournal() throws Exception {
        Path updater = Files.createDirectories(root.resolve("Binary")).resolve("ProgramUpdater.jar");
        Files.writeString(updater, "updater bytes");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(updater));
        Files.write(journal("committing", "BGUTXBEGIN").resolve("recovery-agent-sha256"), digest);
    }

    /**
     * Returns the value of the first matching -D entry. orElseThrow fails the test when the
     * starter received no such property.
     */
    private static String property(List<String> command, String name) {
        String prefix = "-D" + name + "=";
        return command.stream().filter(value -> value.startsWith(prefix)).findFirst()
                .orElseThrow().substring(prefix.length());
    }

    /**
     * Stays alive until terminateAndWait is called, so tests can see whether the launcher killed
     * it.
     */
    private static final class FakeProcess implements RecoveryLauncher.StartedProcess {
        boolean terminated;

        @Override
        public boolean isAlive() {
            return !terminated;
        }

        @Override
        public int exitValue() {
            return 0;
        }

        @Override
        public void terminateAndWait() {
            terminated = true;
        }
    }

    /**
     * Taking and closing the exclusive lock checks that launch left no lock behind.
     */
    private void assertLockFree() throws IOException {
        InstallationGate.acquireExclusive(root).close();
    }

    @Test
    void startsTargetWithACopyOfTheArgumentsAndReleasesTheLock() throws Exception {
        String[] args = {"a", "b"};
        assertFalse(launch(Target.class.getName(), args, null));
        assertArrayEquals(args, received);
        // Fails unless invokeTargetMain handed the target a clone rather than the caller's array.
        assertNotSame(args, received);
        assertLockFree();
    }

    @Test
    void deletesAPreBeginJournalAndStartsTheTarget() throws Exception {
        // A journal like this is deleted as pre-begin, and the loop retries and then runs the
        // target.
        Path journal = journal("recovery-agent-sha256", "partial", "committing", "BGUTX");
        assertFalse(launch(null));
        assertFalse(Files.exists(journal));
        assertArrayEquals(new String[] {"a", "b"}, received);
    }

    @Test
    void keepsAPreBeginJournalWithAnUnknownEntry() throws Exception {
        // An unknown entry keeps the journal from being deleted. The finally block in launch still
        // releases the exclusive lock, which assertLockFree confirms.
        Path journal = journal("plan", "p", "notes", "unknown");
        IOException failure = assertThrows(IOException.class, () -> launch(null));
        assertTrue(failure.getMessage().contains("unrecognized"));
        assertTrue(Files.exists(journal.resolve("notes")));
        assertNull(received);
        assertLockFree();
    }

    @Test
    void handsAnInterruptedUpdateToTheRecoveryAgent() throws Exception {
        interruptedJournal();
        List<List<String>> commands = new ArrayList<>();
        // Acts as the agent by writing the expected token into the marker file named on its
        // command line.
        boolean handedOver = launch((command, directory) -> {
            commands.add(command);
            Files.writeString(root.resolve(property(command, RecoveryLauncher.READY_NAME_PROPERTY)),
                    property(command, RecoveryLauncher.READY_TOKEN_PROPERTY));
            return new FakeProcess();
        });
        assertTrue(handedOver);
        assertNull(received);
        List<String> command = commands.get(0);
        Path realRoot = root.toRealPath();
        // After -jar come the updater path, the protocol flag, the root, the bootstrap pid, the
        // working directory and the restart count, then the restart list itself.
        List<String> expected = new ArrayList<>(List.of(
                realRoot.resolve(InstallationGate.PROGRAM_UPDATER).toString(),
                RecoveryLauncher.RECOVERY_PROTOCOL, realRoot.toString(), Long.toString(pid),
                realRoot.toString(), "4"));
        expected.addAll(restart);
        assertEquals(expected, command.subList(command.indexOf("-jar") + 1, command.size()));
        // The launcher must remove its ready marker once the hand-over is confirmed.
        try (Stream<Path> entries = Files.list(root)) {
            assertTrue(entries.noneMatch(entry -> entry.getFileName().toString()
                    .startsWith(".program-update-bootstrap-ready-v1-")));
        }
        assertLockFree();
    }

    @Test
    void refusesARecoveryAgentWithAnotherDigest() throws Exception {
        interruptedJournal();
        // Overwriting the updater changes its digest, so launch must refuse before the starter is
        // ever called.
        Files.writeString(root.resolve(InstallationGate.PROGRAM_UPDATER), "changed");
        AtomicBoolean started = new AtomicBoolean();
        IOException failure = assertThrows(IOException.class, () -> launch((command, directory) -> {
            started.set(true);
            return new FakeProcess();
        }));
        assertTrue(failure.getMessage().contains("does not match"));
        assertFalse(started.get());
    }

    @Test
    void terminatesARecoveryAgentThatWritesTheWrongToken() throws Exception {
        interruptedJournal();
        FakeProcess process = new FakeProcess();
        IOException failure = assertThrows(IOException.class, () -> launch((command, directory) -> {
            String token = property(command, RecoveryLauncher.READY_TOKEN_PROPERTY);
            // A reversed token differs from the expected one, so the launcher must terminate the
            // process it started.
            Files.writeString(root.resolve(property(command, RecoveryLauncher.READY_NAME_PROPERTY)),
                    new StringBuilder(token).reverse());
            return process;
        }));
        assertTrue(failure.getMessage().contains("wrong token"));
        assertTrue(process.terminated);
    }

    @Test
    void refusesMalformedTargetNames() {
        // "1a" fails because a segment may not begin with a digit. The other names have an empty
        // segment.
        for (String name : new String[] {".Main", "a..b", "a.", "1a"}) {
            assertThrows(IOException.class, () -> launch(name, new String[0], null), name);
        }
    }

    @Test
    void refusesACorruptPhaseMarker() throws Exception {
        // A commit-done marker with unexpected contents must stop startup before the target runs.
        journal("commit-done", "BGUTXBAD");
        IOException failure = assertThrows(IOException.class, () -> launch(null));
        assertTrue(failure.getMessage().contains("corrupt"));
        assertNull(received);
    }

    @Test
    void refusesAnInstallationLockedElsewhere() throws Exception {
        // The lock is held through a separate channel, and launch must fail with an IOException.
        try (FileChannel channel = FileChannel.open(root.resolve(InstallationGate.INSTALLATION_LOCK),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock()) {
            assertThrows(IOException.class, () -> launch(null));
        }
        assertNull(received);
    }

    @Test
    void releasesTheRetainedLockWhenTheTargetFails() throws Exception {
        // Passes true for publishRetainedLock. The target's IllegalStateException arrives
        // unwrapped from reflection, and the catch in launch must release the retained lock first.
        assertThrows(IllegalStateException.class, () -> ApplicationBootstrap.launch(root,
                FailingTarget.class.getName(), new String[0], pid, root.toRealPath(), restart,
                true, null, 2_000L));
        assertLockFree();
    }

    @Test
    void buildsTheRestartVectorFromTheProcessRecord() {
        // The three cases are: a full command line reused as is, a java launcher with no argument
        // record giving null, and another launcher getting just the application arguments.
        String[] application = {"x"};
        assertEquals(List.of("/usr/bin/java", "-Dk=v", "-jar", "b.jar", "x"),
                ApplicationBootstrap.processRestart("/usr/bin/java",
                        new String[] {"-Dk=v", "-jar", "b.jar", "x"}, application));
        assertNull(ApplicationBootstrap.processRestart("/usr/bin/java", null, application));
        assertEquals(List.of("/opt/app/launcher", "x"),
                ApplicationBootstrap.processRestart("/opt/app/launcher", null, application));
    }
}
