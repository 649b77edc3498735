/*
 * Finds the installation root from the location the bootstrap class was loaded from, guards the
 * installation with a file lock, reads the update transaction journal to decide whether recovery
 * is needed, and checks the updater JAR against a SHA-256 digest. Every public step first runs the
 * root through requireRoot, so the lock file, journal and updater are all resolved against the
 * same canonical directory. Reads use attributes that do not follow links, and attributes taken
 * before and after a read detect a file that changes meanwhile. The journal is read as phase
 * markers plus a recovery-agent digest, and a pre-begin journal is deleted only after it has been
 * inspected again.
 */
package ApplicationBootstrap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class InstallationGate {
    static final Path INSTALLATION_LOCK = Path.of(".program-update-lock-v1");
    static final Path TRANSACTION_DIRECTORY = Path.of(".program-update-transaction-v1");
    static final Path PROGRAM_UPDATER = Path.of("Binary", "ProgramUpdater.jar");

    private static final Path APPLICATION_BOOTSTRAP = Path.of("Binary", "ApplicationBootstrap.jar");
    private static final Path RECOVERY_AGENT_DIGEST = Path.of("recovery-agent-sha256");
    private static final Path LEGACY_PLAN = Path.of("plan");
    private static final Path COMMITTING = Path.of("committing");
    private static final Path COMMIT_DONE = Path.of("commit-done");
    /**
     * Phase markers are plain ASCII and must match byte for byte; a shorter file holding only
     * their opening bytes counts as a marker not yet written.
     */
    private static final byte[] COMMITTING_BYTES = bytes("BGUTXBEGIN");
    private static final byte[] COMMIT_DONE_BYTES = bytes("BGUTXDONE");
    private static final int SHA_256_BYTES = 32;
    /**
     * Names allowed in a journal that has no complete phase marker; any other entry blocks
     * PRE_BEGIN and its deletion.
     */
    private static final Set<Path> KNOWN_PRE_BEGIN_ENTRIES = Set.of(
            RECOVERY_AGENT_DIGEST, LEGACY_PLAN, COMMITTING, COMMIT_DONE);

    private InstallationGate() {
    }

    /**
     * The code must sit at root/Binary/ApplicationBootstrap.jar, the root is canonicalised, Binary
     * and the JAR are checked to be plain entries reached without links, and the JAR's real path
     * must equal the path built from the canonical root.
     */
    static Path deriveInstallationRoot() throws IOException {
        Path code;
        try {
            code = loadedCodePath();
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Bootstrap code source is not a local path", exception);
        }
        Path fileName = code.getFileName();
        Path binary = code.getParent();
        if (fileName == null || !fileName.toString().equals("ApplicationBootstrap.jar")
                || binary == null || binary.getFileName() == null
                || !binary.getFileName().toString().equals("Binary")
                || binary.getParent() == null) {
            throw new IOException("ApplicationBootstrap code source is not "
                    + "<installation>/Binary/ApplicationBootstrap.jar");
        }
        Path root = requireRoot(binary.getParent());
        Path expected = root.resolve(APPLICATION_BOOTSTRAP);
        validateOrdinaryPath(root.resolve("Binary"), expected);
        // Because expected is built from the canonical root, a link anywhere along the loaded path
        // makes the two real paths differ.
        if (!code.toRealPath().equals(expected)) {
            throw new IOException("Bootstrap code path does not belong to its installation root");
        }
        return root;
    }

    private static Path loadedCodePath() throws Exception {
        // For class ApplicationBootstrap in package ApplicationBootstrap this gives
        // "ApplicationBootstrap/ApplicationBootstrap.class".
        String resource = ApplicationBootstrap.class.getName().replace('.', '/') + ".class";
        ClassLoader loader = ApplicationBootstrap.class.getClassLoader();
        URL location = loader == null ? null : loader.getResource(resource);
        if (location == null) {
            throw new IOException("Bootstrap code source is unavailable");
        }
        if ("jar".equals(location.getProtocol())) {
            String value = location.toString();
            int separator = value.lastIndexOf("!/");
            // Strips the four-character "jar:" scheme and everything from the last "!/", leaving
            // the URI of the JAR file. If no "!/" is present, substring throws and the caller
            // wraps it.
            return Path.of(new URI(value.substring(4, separator))).toAbsolutePath().normalize();
        }
        Path path = Path.of(location.toURI()).toAbsolutePath().normalize();
        // One parent for the class file plus one per slash in the resource name. With one slash
        // that makes two steps up, from the .class file to the classes directory, whose name then
        // fails the caller's JAR check.
        int parents = 1;
        for (int index = 0; index < resource.length(); index++) {
            if (resource.charAt(index) == '/') {
                parents++;
            }
        }
        for (int index = 0; index < parents; index++) {
            path = path.getParent();
        }
        return path;
    }

    static Path requireRoot(Path root) throws IOException {
        if (root == null) {
            throw new IOException("Installation root is missing");
        }
        Path absolute = root.toAbsolutePath().normalize();
        // toRealPath resolves links and throws if the root does not exist, so the returned path is
        // absolute, existing and link-free.
        Path canonical = absolute.toRealPath();
        if (!ordinaryDirectory(attributes(canonical))) {
            throw new IOException("Installation root is not an ordinary directory: " + canonical);
        }
        return canonical;
    }

    static InstallationLock acquireShared(Path root) throws IOException {
        return acquire(root, true);
    }

    static InstallationLock acquireExclusive(Path root) throws IOException {
        return acquire(root, false);
    }

    /**
     * A missing journal gives NONE. A journal with no complete marker gives PRE_BEGIN, but only if
     * every entry is a known name. A journal with either complete marker gives a recovery state,
     * which requires a digest of exactly 32 bytes.
     */
    static JournalState inspectJournal(Path root) throws IOException {
        Path rootReal = requireRoot(root);
        Path journal = rootReal.resolve(TRANSACTION_DIRECTORY);
        BasicFileAttributes attributes;
        try {
            attributes = attributes(journal);
        } catch (NoSuchFileException exception) {
            return JournalState.NONE;
        }
        // The real path must equal the resolved path, which rejects a journal reached through a
        // link.
        if (!ordinaryDirectory(attributes) || !journal.toRealPath().equals(journal)) {
            throw new IOException("Update transaction journal is not an ordinary directory");
        }
        Set<Path> entries = inspectJournalEntries(journal);
        boolean committing = readPhase(journal, entries, COMMITTING, COMMITTING_BYTES);
        boolean commitDone = readPhase(journal, entries, COMMIT_DONE, COMMIT_DONE_BYTES);
        if (!committing && !commitDone) {
            requireKnownPreBeginEntries(entries);
            return JournalState.PRE_BEGIN;
        }
        if (!entries.contains(RECOVERY_AGENT_DIGEST)) {
            throw new IOException("Update journal has no recovery-agent digest");
        }
        byte[] digest = readExactRegularFile(
                journal.resolve(RECOVERY_AGENT_DIGEST), SHA_256_BYTES);
        // readExactRegularFile only caps the size, so a 31-byte digest file passes the read and is
        // rejected here.
        if (digest.length != SHA_256_BYTES) {
            throw new IOException("Update journal recovery-agent digest has the wrong size");
        }
        return JournalState.recovery(digest);
    }

    static void deleteProvenPreBeginJournal(Path root) throws IOException {
        Path rootReal = requireRoot(root);
        // Re-inspecting here means the deletion is based on the journal's current contents rather
        // than on an earlier result.
        if (inspectJournal(rootReal) != JournalState.PRE_BEGIN) {
            // Only a journal without a complete phase marker may be deleted.
            throw new IOException("Refusing to delete a journal that may describe a mutation");
        }
        Path journal = rootReal.resolve(TRANSACTION_DIRECTORY);
        // Entries are listed again, because the deletion loop needs the names and must refuse any
        // unknown one.
        Set<Path> entries = inspectJournalEntries(journal);
        requireKnownPreBeginEntries(entries);
        for (Path entry : entries) {
            Files.delete(journal.resolve(entry));
        }
        // Files must be removed first, because Files.delete fails on a non-empty directory.
        Files.delete(journal);
        // Flushes the root directory so the removal of the journal is persisted where the platform
        // allows it.
        forceDirectoryBestEffort(rootReal);
    }

    static UpdaterIdentity requireUpdater(Path root, byte[] expectedSha256)
            throws IOException {
        Path rootReal = requireRoot(root);
        if (expectedSha256 == null || expectedSha256.length != SHA_256_BYTES) {
            throw new IOException("Pending transaction has no valid ProgramUpdater digest");
        }
        Path binary = rootReal.resolve("Binary");
        if (!ordinaryDirectory(attributes(binary))
                || !binary.toRealPath().equals(binary)) {
            throw new IOException("Binary is not an ordinary installation directory");
        }
        Path updater = rootReal.resolve(PROGRAM_UPDATER);
        // These attributes do not follow links, so a symbolic link at the updater path fails the
        // regular-file check.
        BasicFileAttributes before = attributes(updater);
        if (!ordinaryRegularFile(before)
                || !updater.toRealPath().startsWith(rootReal)) {
            throw new IOException("ProgramUpdater is not an ordinary contained JAR");
        }
        long size = before.size();
        // Hashing against the size taken before the read, then comparing the after-attributes with
        // that identity, rejects a file that was replaced or rewritten while it was being hashed.
        byte[] actual = hashRegularFile(updater, size);
        BasicFileAttributes after = attributes(updater);
        UpdaterIdentity identity = new UpdaterIdentity(
                updater, before.fileKey(), size, before.lastModifiedTime().toMillis());
        if (!identity.matches(after)) {
            throw new IOException("ProgramUpdater changed while it was being verified");
        }
        // Both arrays are known to be 32 bytes here; MessageDigest.isEqual compares them in full.
        if (!MessageDigest.isEqual(expectedSha256, actual)) {
            throw new IOException("ProgramUpdater does not match the durable transaction digest");
        }
        return identity;
    }

    private static InstallationLock acquire(Path root, boolean shared) throws IOException {
        Path rootReal = requireRoot(root);
        Path lock = rootReal.resolve(INSTALLATION_LOCK);
        // The lock file is created if absent, and NOFOLLOW_LINKS keeps an existing link at that
        // path from being followed.
        FileChannel channel = FileChannel.open(lock,
                StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            if (!ordinaryRegularFile(attributes(lock))
                    || !lock.toRealPath().startsWith(rootReal)) {
                throw new IOException("Installation lock is not an ordinary contained file");
            }
            FileLock fileLock;
            try {
                // Locking from 0 to Long.MAX_VALUE covers the whole file whatever its size. Shared
                // locks can coexist, while an exclusive lock conflicts with any other lock.
                fileLock = channel.tryLock(0, Long.MAX_VALUE, shared);
            } catch (OverlappingFileLockException exception) {
                throw new IOException("The installation is already locked in this process",
                        exception);
            }
            // tryLock returns null when another process holds a conflicting lock, while an overlap
            // within this JVM throws instead.
            if (fileLock == null) {
                throw new IOException("The installation is already being updated or recovered");
            }
            return new InstallationLock(channel, fileLock);
        } catch (IOException | RuntimeException exception) {
            channel.close();
            throw exception;
        }
    }

    /**
     * Each entry must be a single name that is an ordinary regular file, so subdirectories and
     * links fail. The result is an immutable copy.
     */
    private static Set<Path> inspectJournalEntries(Path journal) throws IOException {
        Set<Path> entries = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(journal)) {
            for (Path entry : stream) {
                Path name = entry.getFileName();
                if (name == null || name.getNameCount() != 1) {
                    throw new IOException("Update journal contains an unexpected entry");
                }
                if (!ordinaryRegularFile(attributes(entry))) {
                    throw new IOException("Update journal entry is not an ordinary file: " + name);
                }
                if (!entries.add(name)) {
                    throw new IOException("Update journal contains a duplicate entry: " + name);
                }
            }
        }
        return Set.copyOf(entries);
    }

    /**
     * Returns false if the marker is absent, true on an exact match, and false for a partial
     * marker. For example, an empty file or one holding the first five marker bytes gives false,
     * while any other content throws.
     */
    private static boolean readPhase(Path journal, Set<Path> entries, Path name, byte[] bytes)
            throws IOException {
        if (!entries.contains(name)) {
            return false;
        }
        // Capping the read at the marker's length makes a longer file throw inside the read
        // instead of being compared.
        byte[] actual = readExactRegularFile(journal.resolve(name), bytes.length);
        if (Arrays.equals(actual, bytes)) {
            return true;
        }
        if (isPrefix(actual, bytes)) {
            // A partially written marker counts as not yet reached.
            return false;
        }
        throw new IOException("Update transaction phase marker is corrupt: " + name);
    }

    private static void requireKnownPreBeginEntries(Set<Path> entries) throws IOException {
        for (Path entry : entries) {
            if (!KNOWN_PRE_BEGIN_ENTRIES.contains(entry)) {
                throw new IOException(
                        "Update journal has an unrecognized pre-begin entry; preserving it: "
                                + entry);
            }
        }
    }

    /**
     * The size is checked against maxBytes before allocating, so the buffer never exceeds that
     * bound. The file is read to its recorded size, one more read must hit end of file, and the
     * attributes must match afterwards.
     */
    private static byte[] readExactRegularFile(Path file, int maxBytes) throws IOException {
        if (maxBytes < 0) {
            throw new IOException("Negative file-read bound");
        }
        BasicFileAttributes before = attributes(file);
        if (!ordinaryRegularFile(before)
                || before.size() > maxBytes || before.size() > Integer.MAX_VALUE) {
            throw new IOException("Update metadata file is not an ordinary bounded file: "
                    + file);
        }
        byte[] result = new byte[(int) before.size()];
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(result);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    throw new IOException("Update metadata file ended while being read: " + file);
                }
            }
            // A further one-byte read returning anything but -1 means bytes were appended after
            // the size was taken.
            if (channel.read(ByteBuffer.allocate(1)) != -1) {
                throw new IOException("Update metadata file grew while being read: " + file);
            }
        }
        if (!sameIdentity(before, attributes(file))) {
            throw new IOException("Update metadata file changed while being read: " + file);
        }
        return result;
    }

    private static byte[] hashRegularFile(Path file, long expectedSize) throws IOException {
        MessageDigest digest = sha256();
        long total = 0L;
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Reads in 64 KiB chunks and counts bytes. digest.update consumes the buffer's
            // remaining bytes after flip, so each chunk is hashed exactly once.
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            while (true) {
                buffer.clear();
                int read = channel.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                total += read;
                buffer.flip();
                digest.update(buffer);
            }
        }
        // expectedSize comes from attributes taken before opening, so truncation or growth during
        // hashing is caught here.
        if (total != expectedSize) {
            throw new IOException("ProgramUpdater size changed while hashing");
        }
        return digest.digest();
    }

    private static BasicFileAttributes attributes(Path path) throws IOException {
        // NOFOLLOW_LINKS makes the attributes describe a link itself, so the ordinary checks below
        // reject links.
        return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    private static boolean ordinaryDirectory(BasicFileAttributes attributes) {
        // isOther excludes special files such as devices and sockets.
        return attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther();
    }

    private static boolean ordinaryRegularFile(BasicFileAttributes attributes) {
        return attributes.isRegularFile() && !attributes.isSymbolicLink()
                && !attributes.isOther();
    }

    private static boolean sameIdentity(BasicFileAttributes before, BasicFileAttributes after) {
        // File keys are compared only when both are present, since a file system may report none.
        // Size and modification time must always match.
        if ((before.fileKey() != null && after.fileKey() != null
                && !before.fileKey().equals(after.fileKey()))
                || before.size() != after.size()
                || !before.lastModifiedTime().equals(after.lastModifiedTime())) {
            return false;
        }
        return ordinaryRegularFile(after);
    }

    private static void validateOrdinaryPath(Path base, Path target) throws IOException {
        Path current = base;
        Path relative = base.relativize(target);
        // Index -1 checks base itself before descending. For base root/Binary and target
        // root/Binary/ApplicationBootstrap.jar, Binary must be a directory and the JAR a regular
        // file, each with a real path equal to itself.
        for (int index = -1; index < relative.getNameCount(); index++) {
            if (index >= 0) {
                current = current.resolve(relative.getName(index));
            }
            BasicFileAttributes attributes = attributes(current);
            boolean expected = current.equals(target)
                    ? ordinaryRegularFile(attributes) : ordinaryDirectory(attributes);
            if (!expected) {
                throw new IOException("Bootstrap code path traverses a non-ordinary entry: "
                        + current);
            }
            if (!current.toRealPath().equals(current)) {
                throw new IOException("Bootstrap code path traverses a filesystem link: "
                        + current);
            }
            if (current.equals(target)) {
                return;
            }
        }
        throw new IOException("Bootstrap code path did not terminate at its JAR");
    }

    private static boolean isPrefix(byte[] prefix, byte[] value) {
        // A zero-length prefix matches any value, which is how an empty marker file counts as not
        // yet reached.
        if (prefix.length > value.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if (prefix[index] != value[index]) {
                return false;
            }
        }
        return true;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this branch turns a checked
            // exception into an unchecked one.
            throw new IllegalStateException("JDK does not provide SHA-256", exception);
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static void forceDirectoryBestEffort(Path directory) {
        // Forcing a directory channel is not supported everywhere, so failures are ignored and the
        // deletion's result does not depend on it.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * NONE and PRE_BEGIN are shared instances compared by identity, and only recovery states carry
     * a digest. The digest is cloned on the way in and on the way out, so holders cannot alter
     * each other's copy.
     */
    static final class JournalState {
        static final JournalState NONE = new JournalState("none", null);
        static final JournalState PRE_BEGIN = new JournalState("pre-begin", null);

        private final String name;
        private final byte[] recoveryAgentDigest;

        private JournalState(String name, byte[] recoveryAgentDigest) {
            this.name = name;
            this.recoveryAgentDigest = recoveryAgentDigest == null
                    ? null : recoveryAgentDigest.clone();
        }

        static JournalState recovery(byte[] recoveryAgentDigest) {
            return new JournalState("recovery", recoveryAgentDigest);
        }

        boolean requiresRecovery() {
            return recoveryAgentDigest != null;
        }

        byte[] recoveryAgentDigest() {
            return recoveryAgentDigest == null ? null : recoveryAgentDigest.clone();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Owns the channel and its lock. Closing releases the lock and then closes the channel, and
     * the finally block closes the channel even if the release throws.
     */
    static final class InstallationLock implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock lock;

        private InstallationLock(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

        @Override
        public void close() throws IOException {
            try {
                lock.release();
            } finally {
                channel.close();
            }
        }
    }

    /**
     * Records the updater file key, size and millisecond modification time so that matches can
     * tell whether the file was replaced. A null file key on either side counts as no evidence of
     * a change, but size, time and ordinariness must still agree.
     */
    record UpdaterIdentity(Path path, Object fileKey, long size, long modifiedMillis) {
        boolean matches(BasicFileAttributes attributes) {
            return (fileKey == null || attributes.fileKey() == null
                    || fileKey.equals(attributes.fileKey()))
                    && size == attributes.size()
                    && modifiedMillis == attributes.lastModifiedTime().toMillis()
                    && ordinaryRegularFile(attributes);
        }
    }
}
