package com.privivel.uploader.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for managing application logs.
 */
public class LogUtils {

    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Gets the path to the log directory.
     *
     * @return Path to the logs folder
     */
    public static Path getLogDirectory() {
        return AppConfig.APP_DIR.resolve("logs");
    }

    /**
     * Gets the absolute path to the error log file.
     *
     * @return Full path to quickorder-errors.log
     */
    public static String getErrorLogPath() {
        return getLogDirectory().resolve("quickorder-errors.log").toAbsolutePath().toString();
    }

    /**
     * Opens the log folder in Windows Explorer (or file manager on other OS).
     */
    public static void openLogFolder() {
        try {
            Path logDir = getLogDirectory();

            // Creates the folder first so the file manager is not asked to open a path that does
            // not exist yet.
            Files.createDirectories(logDir);

            // On Windows explorer.exe is launched directly; elsewhere Desktop is used, which
            // throws where desktop support is missing. Either failure is only logged.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                new ProcessBuilder("explorer.exe", logDir.toAbsolutePath().toString()).start();
            } else {
                AppConfig.onDesktopThread(logDir, desktop -> desktop.open(logDir.toFile()));
            }

        } catch (Exception e) {
            log.error("Failed to open log folder: {}", e.getMessage(), e);
        }
    }
}
