/*
 * Drives the speed-test screen's memory dialog to save 512 MB as the preferred memory, then starts
 * Launcher in a child JVM and checks that a heap maximum of that size shows up in the output. The
 * child's class path is built from the code-source locations of Launcher and the Jackson and SLF4J
 * classes it needs. JAVA_TOOL_OPTIONS passes this test's user.home to the child, so it finds the
 * same saved settings. The finally block resets the preference to 0 so later tests do not inherit
 * it.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.I18n;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LauncherTest {

    /**
     * G7: the memory chosen in the speed test's dialog is saved, and the next start (Launcher)
     * relaunches the JVM with that -Xmx. JavaFX is left off the child's class path, so the
     * relaunched JVM stops after printing its flags instead of opening a window.
     */
    @Test
    void g7_memorySettingIsSavedAndTheStartRelaunchesWithIt() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent root = Ui.show(SpeedTestScreen::new);
        // Opens the memory dialog from the speed-test screen's button, then clicks the row whose
        // first child is a Label reading "512 MB".
        Stage dialog = Ui.openWindow(() -> Ui.labeled(root, Button.class, I18n.t("speedTest.changeMemory")).fire());
        Stage prompt = Ui.openWindow(() -> SettingsScreenTest.click(Ui.first(dialog.getScene().getRoot(), HBox.class,
                row -> row.getChildren().get(0) instanceof Label l && "512 MB".equals(l.getText()))));
        // The prompt that follows is dismissed with Cancel, and the assertion after it shows the
        // value was already saved by then.
        TestSupport.onFx(() -> { Ui.labeled(prompt.getScene().getRoot(), Button.class, I18n.t("common.cancel")).fire(); return null; });
        assertEquals(512, AppConfig.getPreferredMemoryMB());

        // Each class contributes its jar or classes directory; distinct() keeps a location only
        // once when several classes share it.
        String cp = Stream.of(Launcher.class, ObjectMapper.class, JsonFactory.class, JsonProperty.class, LoggerFactory.class)
                .map(c -> {
                    try { return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(); }
                    catch (Exception e) { throw new IllegalStateException(e); }
                }).distinct().collect(Collectors.joining(File.pathSeparator));
        Path out = Files.createTempFile("launcher", ".out");
        // The child runs the same java executable as this test, and orElseThrow fails the test
        // when the platform does not report it. Standard error is merged into standard output, and
        // both go to the temp file.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", cp, Launcher.class.getName()).redirectErrorStream(true).redirectOutput(out.toFile());
        // -XX:+PrintCommandLineFlags makes a JVM that reads these options print its flags at
        // start, which is how the relaunched JVM's heap setting becomes visible in the shared
        // output file.
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + System.getProperty("user.home") + " -XX:+PrintCommandLineFlags");
        Process first = pb.start();
        try {
            // The first JVM must end within 30 seconds and exit with code 0.
            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
            // 536870912 is 512 × 1024 × 1024, the byte count for 512 MB. The file is polled rather
            // than read once, so output written after the first JVM exits still counts.
            Ui.await("the relaunched JVM's flags", () -> Files.readString(out).contains("-XX:MaxHeapSize=536870912"));
        } finally {
            // destroy() ends the first process if the wait above timed out, and resetting the
            // memory to 0 keeps the saved value from reaching other tests.
            first.destroy();
            AppConfig.setPreferredMemoryMB(0);
        }
    }
}
