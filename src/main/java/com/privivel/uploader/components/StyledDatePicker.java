/*
 * Date picker with a style class, full available width and its own date text format; setError
 * toggles an error style class.
 */
package com.privivel.uploader.components;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * StyledDatePicker — a JFX DatePicker with QuickOrder design-system styles.
 */
public class StyledDatePicker extends DatePicker {

    public StyledDatePicker() {
        super();
        init();
    }

    public StyledDatePicker(LocalDate initial) {
        super(initial);
        init();
    }

    /**
     * Both constructors call this, so setup is the same with or without an initial date.
     */
    private void init() {
        getStyleClass().add("date-picker-styled");
        setMaxWidth(Double.MAX_VALUE);

        // Show dates in a readable format in the text field
        setConverter(new StringConverter<>() {
            // Parsing reuses this formatter, so only text in the same day, abbreviated month, year
            // shape converts back.
            private final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd MMM yyyy");
            @Override public String toString(LocalDate date) {
                return date != null ? fmt.format(date) : "";
            }
            @Override public LocalDate fromString(String text) {
                // Blank or unparseable text gives null rather than an exception.
                if (text == null || text.isBlank()) return null;
                try { return LocalDate.parse(text, fmt); }
                catch (Exception e) { return null; }
            }
        });
    }

    /** Marks the picker as invalid with the error style class. */
    public void setError(boolean hasError) {
        if (hasError) {
            // Keeping one copy of the class lets the single remove below clear it.
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }
}
