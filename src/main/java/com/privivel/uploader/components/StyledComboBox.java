package com.privivel.uploader.components;

import javafx.scene.control.ComboBox;

/**
 * StyledComboBox — a JFX ComboBox pre-applied with QuickOrder design-system styles.
 */
public class StyledComboBox<T> extends ComboBox<T> {

    public StyledComboBox() {
        super();
        // The error class check in setError keeps "text-field-error" from being added twice, so a
        // single remove clears it.
        getStyleClass().add("styled-combo");
        setMaxWidth(Double.MAX_VALUE);
    }

    public StyledComboBox(String promptText) {
        this();
        setPromptText(promptText);
    }

    /** Marks the field as invalid with the error style class. */
    public void setError(boolean hasError) {
        // Guarding the add keeps the class present at most once, so one remove in the false branch
        // clears it.
        if (hasError) {
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }
}
