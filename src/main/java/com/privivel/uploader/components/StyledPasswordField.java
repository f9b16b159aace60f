package com.privivel.uploader.components;

import javafx.scene.control.PasswordField;

/**
 * StyledPasswordField — a JFX PasswordField pre-applied with QuickOrder styles.
 */
public class StyledPasswordField extends PasswordField {

    public StyledPasswordField() {
        super();
        getStyleClass().add("password-field-styled");
    }

    public StyledPasswordField(String promptText) {
        this();
        setPromptText(promptText);
    }

    /** Returns true if the field is blank. */
    public boolean isEmpty() {
        // Whitespace-only input counts as empty as well as null or "".
        return getText() == null || getText().isBlank();
    }

    /** Marks the field as invalid with the error style class. */
    public void setError(boolean hasError) {
        // The class is added at most once, so a single remove clears the error state.
        if (hasError) {
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }
}
