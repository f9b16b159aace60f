package com.privivel.uploader.components;

import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * A text field that filters its items into a popup list, or becomes a thumbnail picker when items
 * carry images. The value only changes through selection, setValue or clearing.
 */
public class SearchableComboBox<T> extends StackPane {

    private final TextField textField;
    private final Label clearLabel;
    private final Label arrowLabel;
    private final Popup popup;
    private final ListView<T> listView;
    private final ObservableList<T> allItems = FXCollections.observableArrayList();
    private final ObservableList<T> filteredItems = FXCollections.observableArrayList();
    private final ObjectProperty<T> value = new SimpleObjectProperty<>();

    private Function<T, String> labelExtractor = Object::toString;
    // When set AND any item carries a non-blank image URL, the combo opens a
    // thumbnail picker dialog instead of the text dropdown. Null/blank keeps
    // the standard list.
    private Function<T, String> imageExtractor;
    private Runnable onAction;
    /**
     * Set while the code itself writes the text, so the text listener skips filtering and does not
     * drop the selection.
     */
    private boolean updatingText = false;
    private String promptText;
    /**
     * -1 means no row is highlighted; every hidePopup resets it to -1.
     */
    private int highlightedIndex = -1;
    private boolean dropdownOpen = false;

    // Error state support
    private Runnable retryAction;

    public SearchableComboBox() {
        this("");
    }

    public SearchableComboBox(String promptText) {
        this.promptText = promptText;
        getStyleClass().add("searchable-combo");

        // --- TextField ---
        textField = new TextField();
        textField.setPromptText(promptText);
        textField.getStyleClass().add("searchable-combo-field");
        HBox.setHgrow(textField, Priority.ALWAYS);

        // --- Clear button (visible when a value is selected) ---
        clearLabel = new Label("✕");
        clearLabel.getStyleClass().add("searchable-combo-clear");
        clearLabel.setVisible(false);
        clearLabel.setManaged(false);
        clearLabel.setOnMouseClicked(e -> {
            clearSelection();
            textField.requestFocus();
            e.consume();
        });

        // --- Arrow indicator ---
        arrowLabel = new Label("▾");
        arrowLabel.getStyleClass().add("searchable-combo-arrow");
        arrowLabel.setMouseTransparent(true);

        HBox container = new HBox(textField, clearLabel, arrowLabel);
        container.setAlignment(Pos.CENTER);

        getChildren().add(container);
        setMaxWidth(Double.MAX_VALUE);

        // --- Dropdown list ---
        listView = new ListView<>(filteredItems);
        listView.getStyleClass().add("searchable-combo-list");
        listView.setPrefHeight(200);
        listView.setFixedCellSize(36);
        listView.setFocusTraversable(false);
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : labelExtractor.apply(item));
            }
        });

        popup = new Popup();
        popup.setAutoFix(true);
        popup.setAutoHide(true);
        // Escape is handled in the key filter instead, so closing also restores the selected
        // label.
        popup.setHideOnEscape(false);
        popup.getContent().add(listView);
        // Auto-hide can close the popup without hidePopup, so the flag is also reset here.
        popup.setOnHidden(e -> dropdownOpen = false);

        // --- Wire interactions ---
        value.addListener((obs, oldVal, newVal) -> {
            boolean hasValue = newVal != null;
            clearLabel.setVisible(hasValue);
            clearLabel.setManaged(hasValue);
        });

        setupTextFieldListeners();
        setupListViewListeners();
        setupKeyboardNavigation();
    }

    // ═══════════════════════════════════════════════════════════
    //  Text field behaviour
    // ═══════════════════════════════════════════════════════════

    private void setupTextFieldListeners() {
        // User types → filter items
        textField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (updatingText) return;
            // When the user types and the text no longer matches the selected
            // value, drop the selection. Blank text is treated the same as any
            // other typed text.
            if (value.get() != null) {
                String selectedLabel = labelExtractor.apply(value.get());
                // Any edit away from the exact selected label clears the value, including
                // case-only changes.
                if (!selectedLabel.equals(newVal)) {
                    value.set(null);
                }
            }
            filterAndShow(newVal);
        });

        // Focus gained → show list with all items
        textField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                // Deferred because the click that gives focus would otherwise undo the select-all
                // straight away.
                Platform.runLater(() -> textField.selectAll());
                showFullList();
            } else {
                // Deferred to allow a click on the list to register
                Platform.runLater(() -> {
                    // If the list took focus the popup stays open; otherwise the text snaps back
                    // to the current selection or is cleared.
                    if (!listView.isFocused()) {
                        hidePopup();
                        restoreOrClear();
                    }
                });
            }
        });

        // Click on text field — ensure dropdown shows
        textField.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (galleryMode()) {
                openGallery();
                e.consume();
                return;
            }
            textField.selectAll();
            if (!dropdownOpen) {
                showFullList();
            }
        });
    }

    /** True when the combo should be picked from thumbnails instead of typed into. */
    private boolean galleryMode() {
        if (imageExtractor == null) return false;
        // Rechecked on every call, so replacing the items switches modes without needing a new
        // extractor.
        for (T item : allItems) {
            String url = imageExtractor.apply(item);
            if (url != null && !url.isBlank()) return true;
        }
        return false;
    }

    /** Opens the thumbnail picker and applies the user's choice. */
    private void openGallery() {
        hidePopup();
        Window owner = getScene() != null ? getScene().getWindow() : null;
        // The dialog result is taken straight after show returns; null means the pick was
        // cancelled and the value is kept.
        T chosen = ImagePickerDialog.show(owner, promptText, allItems, labelExtractor, imageExtractor, value.get());
        if (chosen != null) selectItem(chosen);
    }

    /** Lock/unlock the text box so gallery combos read like a picker, not a filter. */
    private void refreshGalleryState() {
        // Gallery combos are read-only text, so typing can never filter or clear their selection.
        textField.setEditable(!galleryMode());
    }

    // ═══════════════════════════════════════════════════════════
    //  ListView behaviour
    // ═══════════════════════════════════════════════════════════

    private void setupListViewListeners() {
        // Click on item → select
        listView.setOnMouseClicked(e -> {
            T selected = listView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                selectItem(selected);
            }
        });
    }

    // ═══════════════════════════════════════════════════════════
    //  Keyboard navigation
    // ═══════════════════════════════════════════════════════════

    private void setupKeyboardNavigation() {
        // An event filter runs before the text field's own handling, so arrow keys and Enter can
        // be consumed before they move the caret or fire an action.
        textField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Gallery fields have no free typing — any navigation/selection key
            // opens the thumbnail picker.
            if (galleryMode()) {
                if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.UP || e.getCode() == KeyCode.ENTER) {
                    openGallery();
                    e.consume();
                }
                return;
            }
            switch (e.getCode()) {
                case DOWN:
                    if (!dropdownOpen) {
                        // The first arrow press only opens the list for the current text; a second
                        // press moves the highlight.
                        filterAndShow(textField.getText());
                        e.consume();
                        return;
                    }
                    if (highlightedIndex < filteredItems.size() - 1) {
                        setHighlight(highlightedIndex + 1);
                    }
                    e.consume();
                    break;
                case UP:
                    if (!dropdownOpen) {
                        filterAndShow(textField.getText());
                        e.consume();
                        return;
                    }
                    if (highlightedIndex > 0) {
                        setHighlight(highlightedIndex - 1);
                    }
                    e.consume();
                    break;
                case ENTER:
                    // Enter commits only a highlighted row; with the list open but nothing
                    // highlighted it just closes the list.
                    if (highlightedIndex >= 0 && highlightedIndex < filteredItems.size()) {
                        selectItem(filteredItems.get(highlightedIndex));
                        e.consume();
                    } else if (dropdownOpen) {
                        hidePopup();
                        e.consume();
                    }
                    break;
                case ESCAPE:
                    if (dropdownOpen) {
                        hidePopup();
                        restoreOrClear();
                        e.consume();
                    }
                    break;
                case TAB:
                    // If a row is highlighted, commit it before focus moves on.
                    if (highlightedIndex >= 0 && highlightedIndex < filteredItems.size()) {
                        selectItem(filteredItems.get(highlightedIndex));
                    }
                    hidePopup();
                    break;
                default:
                    break;
            }
        });
    }

    private void setHighlight(int index) {
        highlightedIndex = index;
        // Selecting the row in the list shows the highlight; it does not commit anything until
        // selectItem runs.
        listView.getSelectionModel().select(index);
        listView.scrollTo(index);
    }

    // ═══════════════════════════════════════════════════════════
    //  Filter & show
    // ═══════════════════════════════════════════════════════════

    private void showFullList() {
        filterAndShow("");
    }

    private void filterAndShow(String query) {
        if (galleryMode()) {
            hidePopup();
            return;
        }
        filteredItems.clear();
        // Matching is a trimmed, case-insensitive substring test; items with a null label never
        // match a non-empty query.
        String lower = query == null ? "" : query.trim().toLowerCase();
        if (lower.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (T item : allItems) {
                String label = labelExtractor.apply(item);
                if (label != null && label.toLowerCase().contains(lower)) {
                    filteredItems.add(item);
                }
            }
        }

        if (!filteredItems.isEmpty() && getScene() != null && getScene().getWindow() != null) {
            // Height follows the fixed 36px cell size plus 2px of border, capped at 220, so six or
            // more rows scroll.
            double height = Math.min(filteredItems.size() * 36 + 2, 220);
            listView.setPrefHeight(height);
            // Width is read now, so the list matches the combo's current laid-out width.
            listView.setPrefWidth(getWidth());
            if (!popup.isShowing()) {
                Bounds screenBounds = localToScreen(getBoundsInLocal());
                // localToScreen returns null when the node is not showing; in that case no popup
                // opens and the flag stays false.
                if (screenBounds != null) {
                    popup.show(this, screenBounds.getMinX(), screenBounds.getMaxY() + 2);
                    dropdownOpen = true;
                }
            }
            // Highlight current selection
            if (value.get() != null && filteredItems.contains(value.get())) {
                setHighlight(filteredItems.indexOf(value.get()));
            } else if (!lower.isEmpty()) {
                // When the selection is filtered out, the first match is highlighted so Enter
                // picks it.
                setHighlight(0);
            } else {
                // The full list with nothing chosen highlights no row, so Tab leaves the field empty.
                highlightedIndex = -1;
                listView.getSelectionModel().clearSelection();
            }
        } else {
            // With no matches or no window, the popup closes and the highlight resets to -1.
            hidePopup();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Selection
    // ═══════════════════════════════════════════════════════════

    private void selectItem(T item) {
        updatingText = true;
        value.set(item);
        // Set under updatingText, so writing the label does not clear the value that was just set.
        textField.setText(labelExtractor.apply(item));
        // Put the caret at the end of the text and clear the text selection.
        textField.positionCaret(textField.getText().length());
        textField.deselect();
        updatingText = false;
        hidePopup();
        // onAction fires even when the chosen item was already selected.
        if (onAction != null) {
            onAction.run();
        }
    }

    private void clearSelection() {
        updatingText = true;
        value.set(null);
        textField.clear();
        updatingText = false;
        hidePopup();
        if (onAction != null) {
            onAction.run();
        }
    }

    /**
     * When text box loses focus without selection, restore the current
     * selected value text or clear if nothing selected.
     */
    private void restoreOrClear() {
        updatingText = true;
        // Blank text with a selection clears it and notifies; non-blank text without a selection
        // is wiped instead of kept as free text.
        if (textField.getText() == null || textField.getText().trim().isEmpty()) {
            // Text is blank — clear selection if there was one
            if (value.get() != null) {
                value.set(null);
                textField.clear();
                updatingText = false;
                if (onAction != null) onAction.run();
                return;
            }
        } else if (value.get() != null) {
            // Restore the selected label
            textField.setText(labelExtractor.apply(value.get()));
        } else {
            textField.clear();
        }
        updatingText = false;
    }

    private void hidePopup() {
        dropdownOpen = false;
        highlightedIndex = -1;
        if (popup.isShowing()) {
            popup.hide();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Public API
    // ═══════════════════════════════════════════════════════════

    public T getValue() {
        return value.get();
    }

    public void setValue(T item) {
        // Unlike selectItem, this does not fire onAction and leaves the popup as it is.
        value.set(item);
        updatingText = true;
        if (item != null) {
            textField.setText(labelExtractor.apply(item));
        } else {
            textField.clear();
        }
        updatingText = false;
    }

    public ObjectProperty<T> valueProperty() {
        return value;
    }

    public void setItems(ObservableList<T> items) {
        // Items are copied in, so later changes to the caller's list are not seen here.
        allItems.setAll(items);
        filteredItems.setAll(items);
        refreshGalleryState();
    }

    public void setItems(List<T> items) {
        allItems.setAll(items);
        filteredItems.setAll(items);
        refreshGalleryState();
    }

    public ObservableList<T> getItems() {
        return allItems;
    }

    public void setLabelExtractor(Function<T, String> extractor) {
        // Existing text and shown cells are not relabelled until the next selection or refresh.
        this.labelExtractor = extractor;
    }

    /**
     * Enables the thumbnail gallery for items that carry an image URL.
     * Text-only combos ignore this and keep the normal list.
     */
    public void setImageExtractor(Function<T, String> extractor) {
        this.imageExtractor = extractor;
        refreshGalleryState();
    }

    public void setOnAction(Runnable action) {
        this.onAction = action;
    }

    public Runnable getOnAction() {
        return onAction;
    }

    public void setPromptText(String text) {
        this.promptText = text;
        textField.setPromptText(text);
    }

    public void clear() {
        // Clears the value before the items so the text listener has no stale value to compare
        // against.
        setValue(null);
        allItems.clear();
        filteredItems.clear();
        refreshGalleryState();
    }

    public void setError(boolean error) {
        if (error) {
            if (!getStyleClass().contains("text-field-error")) {
                getStyleClass().add("text-field-error");
            }
        } else {
            getStyleClass().remove("text-field-error");
        }
    }

    /** Access the inner TextField. */
    public TextField getTextField() {
        return textField;
    }

    // ═══════════════════════════════════════════════════════════
    //  Loading state
    // ═══════════════════════════════════════════════════════════

    /**
     * Show a loading state — disables the field and shows a loading prompt.
     */
    public void setLoading(boolean loading, String message) {
        textField.setDisable(loading);
        if (loading) {
            textField.setPromptText(message != null ? message : "Loading...");
        } else {
            textField.setPromptText(promptText);
        }
    }

    /** Simplified loading toggle with default message. */
    public void setLoading(boolean loading) {
        setLoading(loading, null);
    }

    // ═══════════════════════════════════════════════════════════
    //  Error state
    // ═══════════════════════════════════════════════════════════

    /**
     * Show an error state — marks the field as error, shows a message,
     * and optionally provides a retry callback.
     */
    public void setErrorState(String message, Runnable retry) {
        this.retryAction = retry;
        setError(true);
        textField.setDisable(false);
        // The field stays enabled but read-only, so it can receive the retry click while no typing
        // is possible.
        textField.setEditable(false);
        updatingText = true;
        textField.clear();
        updatingText = false;
        textField.setPromptText(message != null ? message : "Failed to load — click to retry");

        // Click triggers retry
        textField.setOnMouseClicked(e -> {
            Runnable action = retryAction;
            if (action != null) {
                // The error state (and with it retryAction) is cleared before retry runs, so the
                // retry can set a new loading or error state itself.
                clearErrorState();
                action.run();
            }
        });
    }

    /**
     * Clear the error state and restore normal behaviour.
     */
    public void clearErrorState() {
        this.retryAction = null;
        setError(false);
        // Restore the right interaction mode (gallery picker vs. typeable list).
        refreshGalleryState();
        textField.setPromptText(promptText);
        // The restored handler does not check gallery mode; the separately added click handler
        // still opens the gallery.
        textField.setOnMouseClicked(e -> {
            textField.selectAll();
            if (!dropdownOpen) showFullList();
        });
    }
}
