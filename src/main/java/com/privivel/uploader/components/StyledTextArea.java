package com.privivel.uploader.components;

import javafx.scene.control.TextArea;

/**
 * StyledTextArea — a JFX TextArea pre-applied with QuickOrder design-system styles.
 */
public class StyledTextArea extends TextArea {

    public StyledTextArea() {
        super();
        // Four rows is the default preferred height when no row count is given.
        init(null, 4);
    }

    public StyledTextArea(String placeholder) {
        super();
        init(placeholder, 4);
    }

    public StyledTextArea(String placeholder, int minRows) {
        super();
        init(placeholder, minRows);
    }

    private void init(String placeholder, int minRows) {
        getStyleClass().add("text-area-styled");
        // Wrapping keeps long lines inside the area width instead of scrolling horizontally.
        setWrapText(true);
        setPrefRowCount(minRows);
        // A null or blank placeholder leaves the prompt text unset.
        if (placeholder != null && !placeholder.isBlank()) {
            setPromptText(placeholder);
        }
    }

    /** Returns true if the field is blank. */
    public boolean isEmpty() {
        // Whitespace-only text counts as empty, so required-field checks reject it.
        return getText() == null || getText().isBlank();
    }

    /** Marks the area as invalid with the error style class. */
    public void setError(boolean hasError) {
        // The class is added at most once, so the remove in the false branch fully clears it.
        if (hasError) {
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }
}
