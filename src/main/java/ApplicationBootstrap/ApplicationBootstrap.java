/*
 * Starts an application whose main class is named by a system property, but only after inspecting
 * an installation-wide update journal under an installation lock. main validates the name, derives
 * the installation root, working directory and a command line for restarting this process, then
 * hands them to launch. launch loops: under a shared lock it runs the target when no journal
 * exists; otherwise it switches to an exclusive lock, re-inspects, and either deletes a pre-begin
 * journal and retries or starts a recovery agent. A lock kept for the life of the process sits in
 * a static field and is released by one shutdown hook, or earlier if the target fails.
 */
package ApplicationBootstrap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ApplicationBootstrap {
    /**
     * The same property is written back into the fallback restart vector, so a restarted bootstrap
     * reads the same target name.
     */
    public static final String TARGET_MAIN_PROPERTY = "application.bootstrap.targetMain";
    /**
     * Guarded by the class monitor through the synchronized retain and releaseRetainedLock; holds
     * at most one lock at a time.
     */
    private static InstallationGate.InstallationLock retainedLock;
    /**
     * Keeps the shutdown hook to a single registration per JVM even if retain runs more than once.
     */
    private static boolean shutdownHookInstalled;

    private ApplicationBootstrap() {}

    public static void main(String[] args) {
        try {
            // The name is validated before any lock is taken or restart vector built, so a bad
            // property fails without touching the installation.
            String targetMain = System.getProperty(TARGET_MAIN_PROPERTY);
            requireTargetMainName(targetMain);
            Path installationRoot = InstallationGate.deriveInstallationRoot();
            Path workingDirectory = Path.of(System.getProperty("user.dir"))
                    .toAbsolutePath()
                    .normalize();
            // The restart vector is computed before any lock is held; a null args array is treated
            // as no arguments here and in launch.
            List<String> restartArguments = detectRestartArguments(
                    installationRoot,
                    targetMain,
                    args == null ? new String[0] : args);
            long bootstrapPid = ProcessHandle.current().pid();
            // The bootstrap's own entry passes a null starter, so the default recovery launch is
            // used and the zero timeout is not passed on.
            launch(installationRoot, targetMain, args == null ? new String[0] : args,
                    bootstrapPid, workingDirectory, restartArguments, true, null, 0L);
        } catch (Throwable e) {
            // Ordinary startup failures are reported on stderr and end the
            // process; serious JVM errors other than linkage errors are
            // rethrown unchanged.
            rethrowSeriousError(e);
            System.err.println("Application bootstrap blocked startup: " + e);
            e.printStackTrace(System.err);
            showFailureDiagnostic();
            System.exit(1);
        }
    }

    // Rethrows every Error except LinkageError so that only ordinary
    // failures reach the startup diagnostic.
    static void rethrowSeriousError(Throwable failure) {
        if (failure instanceof Error error
                && !(error instanceof LinkageError)) {
            throw error;
        }
    }

    /**
     * Returns false after the target main has returned, and true after a recovery agent reports
     * ready. With publishRetainedLock the chosen lock outlives this call; otherwise every lock is
     * closed before returning.
     */
    static boolean launch(
            Path installationRoot,
            String targetMain,
            String[] args,
            long bootstrapPid,
            Path workingDirectory,
            List<String> restartArguments,
            boolean publishRetainedLock,
            RecoveryLauncher.ProcessStarter starter,
            long shutdownTimeoutMillis
    ) throws Exception {
        Path root = InstallationGate.requireRoot(installationRoot);
        requireTargetMainName(targetMain);
        if (args == null)
            throw new IOException("Application arguments are missing");
        // Each pass takes a fresh shared lock, because the journal can change in the gap between
        // releasing the shared lock and obtaining the exclusive one.
        for (;;) {
            InstallationGate.InstallationLock shared = InstallationGate.acquireShared(root);
            InstallationGate.JournalState firstState =
                    inspectOrClose(root, shared);
            if (firstState == InstallationGate.JournalState.NONE) {
                if (publishRetainedLock) {
                    // The lock is retained before the target runs, so the shutdown hook covers it
                    // even if the target ends the JVM itself.
                    retain(shared);
                    try {
                        // Reflection keeps ApplicationBootstrap.jar independent
                        // of the application classes.
                        invokeTargetMain(targetMain, args);
                    } catch (Throwable e) {
                        // The target failed: release the retained lock before
                        // propagating the failure.
                        releaseRetainedLock();
                        throw e;
                    }
                } else {
                    try (InstallationGate.InstallationLock ignored = shared) {
                        invokeTargetMain(targetMain, args);
                    }
                }
                return false;
            }
            // The shared lock is released before the exclusive one is requested; the journal is
            // then read again under the exclusive lock.
            shared.close();
            InstallationGate.InstallationLock exclusive =
                    InstallationGate.acquireExclusive(root);
            boolean retained = false;
            try {
                InstallationGate.JournalState state =
                        InstallationGate.inspectJournal(root);
                if (state == InstallationGate.JournalState.NONE) {
                    // Another process finished or cleared the update meanwhile; the finally block
                    // closes the exclusive lock and the loop starts over with a shared lock.
                    continue;
                }
                if (state == InstallationGate.JournalState.PRE_BEGIN) {
                    // A proven pre-begin journal carries no update intent;
                    // delete it and inspect the installation again.
                    InstallationGate.deleteProvenPreBeginJournal(root);
                    continue;
                }
                if (!state.requiresRecovery()) {
                    // Fail closed rather than treating an unknown state as NONE.
                    throw new IOException(
                            "Update journal is in an unsupported state");
                }
                // The journal state supplies the digest the recovery launcher is given for the
                // agent it starts.
                byte[] recoveryAgentDigest = state.recoveryAgentDigest();
                if (starter == null) {
                    RecoveryLauncher.launchAndAwaitReady(root,
                            recoveryAgentDigest, bootstrapPid,
                            workingDirectory, restartArguments);
                } else {
                    RecoveryLauncher.launchAndAwaitReady(root,
                            recoveryAgentDigest, bootstrapPid,
                            workingDirectory, restartArguments, starter,
                            shutdownTimeoutMillis);
                }
                if (publishRetainedLock) {
                    retain(exclusive);
                    retained = true;
                }
                // The recovery agent is running; the exclusive lock stays
                // held when it was retained above.
                return true;
            } finally {
                // Runs on continue, return and exceptions alike, so the exclusive lock is closed
                // on every path except the one that retained it.
                if (!retained) {
                    exclusive.close();
                }
            }
        }
    }

    /**
     * On success the caller still owns the open shared lock; only on a failed inspection is it
     * closed here.
     */
    private static InstallationGate.JournalState inspectOrClose(
            Path root,
            InstallationGate.InstallationLock sharedLock
    ) throws IOException {
        // Release the shared lock immediately if the journal cannot be
        // inspected.
        try {
            return InstallationGate.inspectJournal(root);
        } catch (IOException | RuntimeException e) {
            sharedLock.close();
            throw e;
        }
    }

    /**
     * Loads the class with initialization, so its static initializers run before main. getMethod
     * finds only public methods, and missing classes or methods propagate as reflective
     * exceptions.
     */
    static void invokeTargetMain(String targetMain, String[] args)
            throws Exception {
        requireTargetMainName(targetMain);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        Method main = Class.forName(targetMain, true, loader)
                .getMethod("main", String[].class);
        int modifiers = main.getModifiers();
        // getMethod has already ensured public; the static and void checks reject instance or
        // value-returning main methods.
        if (!Modifier.isPublic(modifiers)
                || !Modifier.isStatic(modifiers)
                || main.getReturnType() != void.class) {
            throw new IOException("Configured application entry point is not "
                    + "public static void main");
        }
        try {
            // Give application code its own copy of the arguments.
            String[] applicationArgs = args.clone();
            main.invoke(null, (Object) applicationArgs);
        } catch (InvocationTargetException failure) {
            // Unwrap the target's own failure; Errors are rethrown as they are
            // instead of being converted into IOExceptions.
            Throwable cause = failure.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            // Reached when the cause is neither an Exception nor an Error, including a null cause.
            throw new IOException("Configured application entry point failed",
                    cause);
        }
    }

    /**
     * Prefers the exact command line of the current process. Otherwise, for target com.x.Main and
     * args [a] on Linux it returns [<java.home>/bin/java,
     * -Dapplication.bootstrap.targetMain=com.x.Main, -jar, <root>/Binary/ApplicationBootstrap.jar,
     * a], dropping any other JVM options.
     */
    static List<String> detectRestartArguments(
            Path root,
            String targetMain,
            String[] args
    ) throws IOException {
        try {
            // Process information may be unavailable on some platforms; a runtime failure here
            // only selects the fallback vector.
            ProcessHandle.Info info = ProcessHandle.current().info();
            List<String> exact = processRestart(
                    info.command().orElse(null),
                    info.arguments().orElse(null),
                    args);
            if (exact != null) {
                return exact;
            }
        } catch (RuntimeException ignored) {
            // Fall through to the vector built from the installation layout.
        }
        // Any os.name containing "win", compared in lower case, selects java.exe.
        String executableName = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("win") ? "java.exe" : "java";
        Path java = Path.of(System.getProperty("java.home"), "bin", executableName)
                .toAbsolutePath()
                .normalize();
        Path bootstrapper = root.resolve("Binary")
                .resolve("ApplicationBootstrap.jar");
        // Capacity covers the four fixed entries plus the application arguments, with one spare.
        ArrayList<String> vector = new ArrayList<>(args.length + 5);
        vector.add(java.toString());
        vector.add("-D" + TARGET_MAIN_PROPERTY + "=" + targetMain);
        vector.add("-jar");
        vector.add(bootstrapper.toString());
        vector.addAll(List.of(args));
        // Unlike processRestart, which returns null to allow a fallback, exceeding the bound here
        // has no further fallback and fails.
        if (vector.size() > RecoveryLauncher.MAXIMUM_RESTART_ARGUMENTS) {
            throw new IOException("Application restart vector exceeds its safe bound");
        }
        return List.copyOf(vector);
    }

    /**
     * Returns null to mean no exact vector is known. For command /usr/bin/java with no recorded
     * arguments it returns null; for /opt/app/run with none and application args [x] it returns
     * [/opt/app/run, x].
     */
    static List<String> processRestart(
            String command,
            String[] commandArguments,
            String[] applicationArguments
    ) {
        if (command == null) {
            return null;
        }
        final String[] restartArguments;
        if (commandArguments != null) {
            // The process record has the full command line.
            restartArguments = commandArguments;
        } else {
            // Only the executable is known. A java(w) launcher would also need
            // its JVM options, so give up; other launchers receive the
            // application arguments directly.
            if (isJavaLauncher(command)) {
                return null;
            } else {
                restartArguments = applicationArguments;
            }
        }
        ArrayList<String> vector = new ArrayList<>(
                restartArguments.length + 1);
        vector.add(command);
        vector.addAll(List.of(restartArguments));
        // An oversized vector yields null, so the caller falls back to the layout-based vector.
        return vector.size() <= RecoveryLauncher.MAXIMUM_RESTART_ARGUMENTS
                ? List.copyOf(vector)
                : null;
    }

    @SuppressWarnings("PMD.LinguisticNaming")
    private static boolean isJavaLauncher(String command) {
        // With no separator, lastIndexOf gives -1 and the whole command is the name;
        // C:\jdk\bin\JAVAW.EXE becomes javaw.exe after lower-casing.
        int separator = Math.max(command.lastIndexOf('/'),
                command.lastIndexOf('\\'));
        String name = command.substring(separator + 1)
                .toLowerCase(Locale.ROOT);
        return name.equals("java")
                || name.equals("java.exe")
                || name.equals("javaw")
                || name.equals("javaw.exe");
    }

    /**
     * Accepts dot-separated Java identifiers up to 512 characters. "a..b" fails at the second dot,
     * "a.b." fails after the loop, and "1a" fails on its first character.
     */
    private static void requireTargetMainName(String value)
            throws IOException {
        if (value == null || value.isBlank()
                || value.length() > 512) {
            throw new IOException("Application bootstrap target main is missing or invalid");
        }
        boolean expectIdentifierStart = true;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '.') {
                if (expectIdentifierStart) {
                    throw new IOException("Application bootstrap target main has an empty segment");
                }
                expectIdentifierStart = true;
            } else if (expectIdentifierStart) {
                if (!Character.isJavaIdentifierStart(character)) {
                    throw new IOException("Application bootstrap target main is not a Java class name");
                }
                expectIdentifierStart = false;
            } else if (!Character.isJavaIdentifierPart(character)) {
                throw new IOException("Application bootstrap target main is not a Java class name");
            }
        }
        if (expectIdentifierStart) {
            throw new IOException("Application bootstrap target main has an empty segment");
        }
    }

    /**
     * Throws if a lock is already retained, leaving the held lock in place.
     */
    private static synchronized void retain(
            InstallationGate.InstallationLock candidate
    ) throws IOException {
        // Only one lock may be retained at a time.
        if (retainedLock != null) {
            throw new IOException("Application bootstrap already retains an installation lock");
        }
        retainedLock = candidate;
        if (!shutdownHookInstalled) {
            // A single shutdown hook releases whichever lock is retained.
            Thread unlock = new Thread(new ShutdownUnlock(),
                    "application-bootstrap-unlock");
            Runtime.getRuntime().addShutdownHook(unlock);
            shutdownHookInstalled = true;
        }
    }

    /**
     * Safe to call repeatedly, from the failure path and from the shutdown hook; only the first
     * call after a retain closes anything.
     */
    private static synchronized void releaseRetainedLock() {
        if (retainedLock == null) {
            return;
        }
        try {
            retainedLock.close();
        } catch (IOException e) {
            System.err.println("Application bootstrap could not release its installation lock: "
                    + e.getMessage());
        } finally {
            // The field is cleared even when close fails, so the shutdown hook does not retry a
            // lock that already failed.
            retainedLock = null;
        }
    }

    /**
     * Body of the single shutdown-hook thread registered in retain.
     */
    private static final class ShutdownUnlock implements Runnable {
        @Override
        public void run() {
            releaseRetainedLock();
        }
    }

    /**
     * Printed after the stack trace, just before main exits with status 1.
     */
    private static void showFailureDiagnostic() {
        System.err.println("The application could not start safely.\n\n"
                + "Close any running copy and try again. If the problem "
                + "continues, restore or reinstall the self-contained "
                + "application folder.");
    }
}
