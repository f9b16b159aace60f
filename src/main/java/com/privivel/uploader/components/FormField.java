/*
 * Builds a labelled form input as a vertical stack: label, control, hint and error message. The
 * hint and error labels start both invisible and unmanaged, so they take no layout space until
 * shown. hint turns on the hint, setError replaces the hint with the error and tags the control
 * with an error style, and clearError undoes this, bringing the hint back only when it has text.
 * required changes the label row and returns the same instance, so it chains with hint after of.
 */
package com.privivel.uploader.components;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FormField extends VBox {

    private final Label labelNode;
    private final Node control;
    private final Label hintLabel;
    private final Label errorLabel;

    private FormField(String labelText, Node control) {
        this.control = control;

        labelNode = new Label(labelText);
        labelNode.getStyleClass().add("text-label");

        hintLabel = new Label();
        hintLabel.getStyleClass().add("form-hint-text");
        hintLabel.setWrapText(true);
        hintLabel.setVisible(false);
        hintLabel.setManaged(false);

        errorLabel = new Label();
        errorLabel.getStyleClass().add("form-error-text");
        errorLabel.setWrapText(true);
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        getStyleClass().add("form-group");
        setSpacing(5);

        getChildren().addAll(labelNode, control, hintLabel, errorLabel);
    }

    public static FormField of(String label, Node control) {
        return new FormField(label, control);
    }

    public FormField required() {
        Label asterisk = new Label(" *");
        asterisk.setStyle("-fx-text-fill: -color-destructive; -fx-font-size: 13px; -fx-font-weight: 600;");
        // Adding labelNode to the HBox removes it from this VBox, because a JavaFX node has only
        // one parent; the row then goes in at index 0, where the label used to be.
        HBox labelRow = new HBox(labelNode, asterisk);
        labelRow.setSpacing(0);
        getChildren().add(0, labelRow);
        return this;
    }

    public FormField hint(String text) {
        hintLabel.setText(text);
        hintLabel.setVisible(true);
        hintLabel.setManaged(true);
        return this;
    }

    public void setError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        hintLabel.setVisible(false);
        hintLabel.setManaged(false);

        // The check keeps only one copy of the class in the list, so the single remove in
        // clearError is enough to clear it.
        if (!control.getStyleClass().contains("text-field-error")) {
            control.getStyleClass().add("text-field-error");
        }
    }

    public void clearError() {
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        control.getStyleClass().remove("text-field-error");

        // The hint comes back only if hint gave it non-blank text; otherwise it stays hidden and
        // takes no space.
        if (hintLabel.getText() != null && !hintLabel.getText().isBlank()) {
            hintLabel.setVisible(true);
            hintLabel.setManaged(true);
        }
    }

    /**
     * Reads the error label's visibility, which setError turns on and clearError turns off.
     */
    public boolean hasError() {
        return errorLabel.isVisible();
    }

    public Node getControl() {
        return control;
    }

    public Label getLabelNode() {
        return labelNode;
    }
}
