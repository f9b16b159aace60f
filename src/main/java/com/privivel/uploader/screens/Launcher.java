package com.privivel.uploader.screens;

import com.privivel.uploader.config.AppConfig;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launcher entry point.
 *
 * <p>If a preferred heap size is configured and the current maximum heap differs
 * from it by more than 15%, re-launches the JVM with {@code -Xmx<preferred>m}.
 * Otherwise (or if re-launch fails) it continues into {@link LoginScreen#main}.
 */
public class Launcher {

    private static final String MEMORY_SET_FLAG = "--memory-applied";

    public static void main(String[] args) {
        int desiredMB = AppConfig.getPreferredMemoryMB();

        // The flag marks the child JVM so it never tries to relaunch itself again, even if its
        // reported heap still falls outside the tolerance.
        boolean alreadyApplied = Arrays.asList(args).contains(MEMORY_SET_FLAG);

        if (desiredMB > 0 && !alreadyApplied) {
            long currentMaxMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            // Allow 15% tolerance between reported max heap and the desired size
            if (Math.abs(currentMaxMB - desiredMB) > desiredMB * 0.15) {
                if (relaunchWithMemory(desiredMB, args)) {
                    return; // Child JVM started; parent exits via System.exit(0)
                }
                // Re-launch failed — continue anyway with default heap
            }
        }

        LoginScreen.main(args);
    }

    /**
     * Re-launches the current JVM with {@code -Xmx<memoryMB>m}, preserving the
     * module path and JPMS flags and adding {@code --memory-applied} to prevent
     * infinite recursion.
     *
     * @return {@code true} if the child was started successfully (caller should return);
     *         {@code false} if re-launch could not be set up (caller should continue)
     */
    private static boolean relaunchWithMemory(int memoryMB, String[] originalArgs) {
        try {
            // Without a known java executable path no child can be started, so the caller
            // continues in this JVM.
            String javaExe = ProcessHandle.current().info().command().orElse(null);
            if (javaExe == null) return false;

            String classpath = System.getProperty("java.class.path");
            if (classpath == null || classpath.isBlank()) return false;

            List<String> cmd = new ArrayList<>();
            cmd.add(javaExe);
            cmd.add("-Xmx" + memoryMB + "m");

            // Prefer IPv4 networking
            cmd.add("-Djava.net.preferIPv4Stack=true");

            // Preserve module path and all JPMS flags so javafx.* classes load correctly
            String modulePath = System.getProperty("jdk.module.path");
            if (modulePath != null && !modulePath.isBlank()) {
                cmd.add("--module-path");
                cmd.add(modulePath);
                // Re-add --add-modules / --add-opens / --add-exports / --add-reads
                // that were passed to the original JVM
                for (String arg : ManagementArgs.getInputArguments()) {
                    if (arg.startsWith("--add-modules") || arg.startsWith("--add-opens")
                            || arg.startsWith("--add-exports") || arg.startsWith("--add-reads")) {
                        cmd.add(arg);
                    }
                }
            }

            cmd.add("-cp");
            cmd.add(classpath);
            // The child restarts through Launcher rather than LoginScreen. It receives the marker
            // flag and then goes straight on to the login screen.
            cmd.add(Launcher.class.getName());
            cmd.add(MEMORY_SET_FLAG);
            for (String a : originalArgs) {
                if (!a.equals(MEMORY_SET_FLAG)) cmd.add(a);
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // inheritIO sends the child's output to this console. The parent exits at once without
            // waiting for the child.
            pb.inheritIO();
            pb.start();
            System.exit(0);
            return true; // never reached

        } catch (Exception e) {
            System.err.println("Could not re-launch with " + memoryMB + "MB: " + e.getMessage());
            return false;
        }
    }

    private static class ManagementArgs {
        static List<String> getInputArguments() {
            try {
                return ManagementFactory.getRuntimeMXBean().getInputArguments();
            } catch (Exception e) {
                // Any failure reading the JVM arguments yields no extra JPMS flags instead of
                // aborting the relaunch.
                return List.of();
            }
        }
    }
}
