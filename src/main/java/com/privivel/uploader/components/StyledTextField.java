package com.privivel.uploader.components;

import javafx.scene.control.TextField;

/**
 * StyledTextField — a JFX TextField pre-applied with QuickOrder design-system styles.
 */
public class StyledTextField extends TextField {

    public StyledTextField() {
        super();
        init(null);
    }

    public StyledTextField(String placeholder) {
        super();
        init(placeholder);
    }

    private void init(String placeholder) {
        getStyleClass().add("text-field-styled");
        // A null or blank placeholder is skipped, leaving the default prompt untouched.
        if (placeholder != null && !placeholder.isBlank()) {
            setPromptText(placeholder);
        }
    }

    /** Returns true if the field is blank. */
    public boolean isEmpty() {
        // Whitespace-only text counts as empty as well as null.
        return getText() == null || getText().isBlank();
    }

    /** Marks the field as invalid with the error style class. */
    public void setError(boolean hasError) {
        // The class is added at most once, so one remove always clears it.
        if (hasError) {
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }
}
