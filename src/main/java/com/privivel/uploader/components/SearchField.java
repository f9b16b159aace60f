package com.privivel.uploader.components;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A styled search field with an integrated search icon.
 *
 * CSS class: .search-field, .search-field-focused, .search-icon, .search-input
 */
public class SearchField extends HBox {

    private final TextField input;

    public SearchField() {
        this("Search...");
    }

    public SearchField(String placeholder) {
        // Search icon label
        Label icon = new Label("🔍");
        icon.getStyleClass().add("search-icon");

        input = new TextField();
        input.getStyleClass().add("search-input");
        input.setPromptText(placeholder);
        HBox.setHgrow(input, Priority.ALWAYS);

        getStyleClass().add("search-field");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);
        getChildren().addAll(icon, input);

        // Focus styling
        input.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                getStyleClass().add("search-field-focused");
            } else {
                getStyleClass().remove("search-field-focused");
            }
        });
    }

    /** Get the text property for two-way binding. */
    public StringProperty textProperty() {
        // Returns the inner field's property, so bindings and listeners act on the live text
        // directly.
        return input.textProperty();
    }

    public String getText() {
        return input.getText();
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setPromptText(String text) {
        input.setPromptText(text);
    }

    public void clear() {
        input.clear();
    }

    /** Set an event handler called on every key release in the field. */
    public void setOnSearch(EventHandler<KeyEvent> handler) {
        // This replaces any previous key-released handler on the inner field rather than adding
        // one.
        input.setOnKeyReleased(handler);
    }

    /** Add a text change listener (called on every keystroke). */
    public void addTextChangeListener(ChangeListener<String> listener) {
        input.textProperty().addListener(listener);
    }

    /** Get the underlying TextField for custom event handling. */
    public TextField getInputField() {
        return input;
    }
}
