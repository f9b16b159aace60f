/*
 * Checks language choice two ways: by using the login screen's language box and the Settings
 * language dialog, then reading back texts and the saved language file, and by comparing the Hindi
 * and Gujarati message files with the English one key by key. The UI test sets English before it
 * starts and again in finally, so other tests get English texts.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.I18nService;
import com.privivel.uploader.storage.SessionStorage;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** G1: English, Hindi and Gujarati, chosen on the login screen and in Settings. */
class LanguageTest {

    static ResourceBundle bundle(String lang) {
        // Loads the i18n.messages bundle for a language code, so UI texts are compared with the
        // translations themselves.
        return ResourceBundle.getBundle("i18n.messages", java.util.Locale.of(lang));
    }

    @Test
    void g1_languageChosenOnLoginScreenAndInSettingsChangesTheTexts() throws Exception {
        // Clears the saved session before the login view is shown.
        SessionStorage.clearCurrentSession();
        TestSupport.onFx(() -> I18nService.getInstance().setLocale(I18nService.ENGLISH));
        try {
            Parent login = Ui.show(LoginView::new);
            TestSupport.onFx(() -> {
                @SuppressWarnings("unchecked")
                ComboBox<I18nService.LocaleEntry> languages = Ui.first(login, ComboBox.class,
                        c -> c.getItems().equals(I18nService.SUPPORTED_LOCALES));
                // The language box is the combo box whose items equal the supported list; entry 1
                // is the one the checks below expect to be Hindi.
                languages.setValue(I18nService.SUPPORTED_LOCALES.get(1));
                return null;
            });
            Parent hindi = Ui.root();
            // Changing the language rebuilds the view, so the root must be a new LoginView
            // instance.
            assertTrue(hindi instanceof LoginView && hindi != login);
            TestSupport.onFx(() -> Ui.labeled(hindi, Button.class, bundle("hi").getString("login.signIn")));
            // The choice is saved as its language code in language.txt under the app directory.
            assertEquals("hi", Files.readString(AppConfig.APP_DIR.resolve("language.txt")));

            SettingsScreenTest.settings("dealer", "dealer123");
            Stage dialog = Ui.openWindow(() -> SettingsScreenTest.click(
                    SettingsScreenTest.tile(SettingsScreenTest.root(), bundle("hi").getString("sidebar.language"))));
            TestSupport.onFx(() -> {
                // The Gujarati row is the HBox whose first label shows the language's own name.
                SettingsScreenTest.click(Ui.first(dialog.getScene().getRoot(), HBox.class,
                        row -> !Ui.all(row, Label.class).isEmpty() && "ગુજરાતી".equals(Ui.all(row, Label.class).getFirst().getText())));
                return null;
            });
            Ui.await("the shell in Gujarati", () -> Ui.all(SettingsScreenTest.root(), Label.class).stream()
                    .anyMatch(l -> l.getText().equals("⚙  " + bundle("gu").getString("sidebar.settings"))));
            assertEquals("gu", Files.readString(AppConfig.APP_DIR.resolve("language.txt")));
        } finally {
            TestSupport.onFx(() -> I18nService.getInstance().setLocale(I18nService.ENGLISH));
        }
    }

    /** Each translation holds every English key, with the same {n} placeholders, and formats. */
    @Test
    void hindiAndGujaratiHaveEveryKeyWithItsPlaceholders() throws Exception {
        Properties en = load("messages.properties");
        for (String file : new String[] {"messages_hi.properties", "messages_gu.properties"}) {
            Properties tr = load(file);
            // Each translation must have exactly the English key set, with none missing and none
            // extra.
            assertEquals(en.stringPropertyNames(), tr.stringPropertyNames(), file);
            for (String key : en.stringPropertyNames()) {
                assertEquals(placeholders(en.getProperty(key)), placeholders(tr.getProperty(key)), file + " " + key);
                // MessageFormat.format throws on a malformed pattern, so every translated text
                // must also parse.
                java.text.MessageFormat.format(tr.getProperty(key), "a", "b", "c");
            }
        }
    }

    private static Properties load(String file) throws Exception {
        Properties p = new Properties();
        // Read as UTF-8, since Properties.load on a plain InputStream would use ISO-8859-1.
        try (var in = new InputStreamReader(LanguageTest.class.getResourceAsStream("/i18n/" + file), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    private static TreeSet<String> placeholders(String text) {
        TreeSet<String> out = new TreeSet<>();
        // Collects the {n} placeholders into a sorted set, so order and repeats are ignored; for
        // example "{1} of {0} {0}" gives [{0}, {1}].
        Matcher m = Pattern.compile("\\{\\d+}").matcher(text);
        while (m.find()) out.add(m.group());
        return out;
    }
}
