/*
 * Stores order templates as pretty-printed JSON files in a templates folder, one per brand and
 * name, and reads them back per brand. templateFile maps a brand and name to the path that save
 * and delete share. loadTemplates finds a brand's files by their name prefix and returns them
 * newest first.
 */
package com.privivel.uploader.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.model.OrderTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateStorage {

    private static final Logger log = LoggerFactory.getLogger(TemplateStorage.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Path TEMPLATES_DIR = AppConfig.APP_DIR.resolve("templates");

    static {
        try {
            // Created once on class load; a failure is only logged.
            Files.createDirectories(TEMPLATES_DIR);
        } catch (IOException e) {
            log.error("Could not create templates directory: {}", e.getMessage());
        }
    }

    public static void saveTemplate(OrderTemplate template) {
        try {
            File file = templateFile(template.getBrandId(), template.getName());
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, template);
            log.info("Saved template '{}' for brand {}", template.getName(), template.getBrandId());
        } catch (IOException e) {
            log.error("Failed to save template: {}", e.getMessage());
        }
    }

    public static List<OrderTemplate> loadTemplates(String brandId) {
        List<OrderTemplate> templates = new ArrayList<>();
        File dir = TEMPLATES_DIR.toFile();
        // Matches names starting with the brand id plus an underscore, the prefix templateFile
        // writes; unparsable files are skipped.
        File[] files = dir.listFiles((d, name) -> name.startsWith(brandId + "_") && name.endsWith(".json"));
        if (files == null) return templates;
        for (File f : files) {
            try {
                OrderTemplate t = mapper.readValue(f, OrderTemplate.class);
                templates.add(t);
            } catch (IOException e) {
                log.warn("Failed to load template {}: {}", f.getName(), e.getMessage());
            }
        }
        // Sorted by createdAt in descending order, so the newest template comes first.
        templates.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        return templates;
    }

    public static void deleteTemplate(String brandId, String name) {
        File file = templateFile(brandId, name);
        // The log line is written only when the file existed and was deleted.
        if (file.exists() && file.delete()) {
            log.info("Deleted template '{}' for brand {}", name, brandId);
        }
    }

    private static File templateFile(String brandId, String name) {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // and the result is cut to 80 characters: "Summer Sale!" for brand b1 gives
        // b1_Summer_Sale_.json. Names that sanitize alike share one file, so saving one replaces
        // the other.
        String sanitized = name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        if (sanitized.length() > 80) sanitized = sanitized.substring(0, 80);
        return TEMPLATES_DIR.resolve(brandId + "_" + sanitized + ".json").toFile();
    }
}
