package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Generic image-based picker popup.
 *
 * <p>The dialog is always rendered as a <b>grid of tiles</b>. Each tile shows
 * the item's avatar (or an initial-letter placeholder when no url is provided)
 * above the human-readable label. A search field at the top filters tiles by
 * label substring (case-insensitive) as the user types.</p>
 *
 * <p>The {@code imageExtractor} is optional. When set to {@code null} or when
 * it returns an empty/blank url, every tile falls back to an initial-letter
 * placeholder.</p>
 *
 * <p><b>UI:</b> Modal popup. Returns the picked entity, or
 * {@code null} if the user cancels.</p>
 */
public class ImagePickerDialog {

    private static final double TILE_WIDTH = 150;
    private static final double TILE_AVATAR = 130;

    private ImagePickerDialog() {
        // utility — no instances
    }

    /**
     * Open the picker dialog modally and block until the user selects an item
     * or closes the dialog.
     *
     * @param <T>            item type
     * @param owner          owner window used for centering / modality
     * @param title          dialog heading (e.g. "Select customer")
     * @param items          candidate items
     * @param labelExtractor function that yields the searchable label
     * @param imageExtractor function that yields an avatar url, or {@code null} to
     *                       always render the initial-letter placeholder
     * @param current        currently selected item, highlighted in the dialog if
     *                       present in {@code items}; may be {@code null}
     * @return the picked item, or {@code null} when the user cancels
     */
    public static <T> T show(
            Window owner,
            String title,
            List<T> items,
            Function<T, String> labelExtractor,
            Function<T, String> imageExtractor,
            T current) {

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UTILITY);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle(title);
        ScreenNavigator.applyIcon(dialog);

        // Single-element array so the tile lambda can record the pick; it stays null on Cancel,
        // Escape or window close.
        final Object[] picked = new Object[1];

        // Header — big title + search field + Cancel button.
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("text-heading");

        TextField search = new TextField();
        search.setPromptText(I18n.t("picker.searchPrompt"));
        search.getStyleClass().add("searchable-combo-field");
        HBox.setHgrow(search, Priority.ALWAYS);

        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox header = new HBox(12, search, cancelBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        // Body: FlowPane of tiles wrapped in a scroll pane so overflow scrolls
        // rather than growing the dialog without bound.
        FlowPane grid = new FlowPane(12, 12);
        grid.setPadding(new Insets(4));
        grid.setAlignment(Pos.TOP_LEFT);

        Label empty = new Label(I18n.t("picker.noMatches"));
        empty.getStyleClass().add("text-body");
        empty.setVisible(false);
        empty.setManaged(false);

        StackPane gridHolder = new StackPane(grid, empty);
        StackPane.setAlignment(empty, Pos.CENTER);

        ScrollPane scroll = new ScrollPane(gridHolder);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Hide the ScrollPane chrome so only the tiles are visible.
        scroll.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Filter function — rebuilds tiles whenever the search text changes.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            // Trimmed, lowercased query; empty text shows every item.
            String q = search.getText() == null ? "" : search.getText().trim().toLowerCase();
            grid.getChildren().clear();
            for (T item : items) {
                String label = safeLabel(labelExtractor, item);
                if (!q.isEmpty() && !label.toLowerCase().contains(q)) {
                    continue;
                }
                grid.getChildren().add(buildTile(
                        item,
                        label,
                        safeImage(imageExtractor, item),
                        item.equals(current),
                        t -> { picked[0] = t; dialog.close(); }));
            }
            // The "no matches" label is managed only while shown, so it takes no space otherwise.
            boolean none = grid.getChildren().isEmpty();
            empty.setVisible(none);
            empty.setManaged(none);
        };
        rebuild[0].run();

        search.textProperty().addListener((obs, o, n) -> rebuild[0].run());

        VBox root = new VBox(12, titleLabel, header, scroll);
        root.setPadding(new Insets(20));
        root.getStyleClass().add("card");

        Scene scene = new Scene(root, 760, 560);
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) dialog.close();
        });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.showAndWait();

        // Safe cast in practice, since picked[0] is only ever set to an item from the list.
        @SuppressWarnings("unchecked")
        T result = (T) picked[0];
        return result;
    }

    private static <T> String safeLabel(Function<T, String> extractor, T item) {
        // With no label extractor the item's toString is used; a null label becomes "" so
        // filtering never meets null.
        if (extractor == null) return String.valueOf(item);
        String s = extractor.apply(item);
        return s != null ? s : "";
    }

    private static <T> String safeImage(Function<T, String> extractor, T item) {
        if (extractor == null) return null;
        return extractor.apply(item);
    }

    private static <T> VBox buildTile(
            T item,
            String label,
            String imageUrl,
            boolean selected,
            Consumer<T> onPick) {

        Region visual = buildVisual(imageUrl, label);

        Label name = new Label(label);
        name.getStyleClass().add("picker-tile-label");
        name.setWrapText(true);
        name.setMaxWidth(TILE_WIDTH - 16);
        name.setAlignment(Pos.CENTER);

        VBox tile = new VBox(6, visual, name);
        tile.setAlignment(Pos.CENTER);
        tile.setPrefWidth(TILE_WIDTH);
        tile.setPadding(new Insets(8));
        tile.getStyleClass().add("picker-tile");
        if (selected) tile.getStyleClass().add("picker-tile-selected");
        tile.setOnMouseClicked(e -> onPick.accept(item));

        return tile;
    }

    private static Region buildVisual(String imageUrl, String label) {
        if (imageUrl != null && !imageUrl.isBlank()) {
            try {
                // Width 0 means the width follows the fixed height of TILE_AVATAR with the aspect
                // kept; loading in the background keeps the dialog responsive, and load errors
                // after this point show no placeholder.
                Image image = new Image(imageUrl, 0, TILE_AVATAR, true, true, /*backgroundLoading*/ true);
                ImageView iv = new ImageView(image);
                iv.setFitHeight(TILE_AVATAR);
                iv.setPreserveRatio(true);
                iv.setSmooth(true);
                StackPane holder = new StackPane(iv);
                holder.setPrefSize(TILE_AVATAR, TILE_AVATAR);
                holder.setMinSize(TILE_AVATAR, TILE_AVATAR);
                return holder;
            } catch (Exception ex) {
                // Fall through to placeholder — e.g. invalid url.
            }
        }
        // Blank or null labels fall back to "?" as the placeholder letter.
        Label initials = new Label(label == null || label.isBlank()
                ? "?"
                : label.substring(0, 1).toUpperCase());
        initials.getStyleClass().add("picker-tile-placeholder-text");
        StackPane placeholder = new StackPane(initials);
        placeholder.setPrefSize(TILE_AVATAR, TILE_AVATAR);
        placeholder.setMinSize(TILE_AVATAR, TILE_AVATAR);
        placeholder.getStyleClass().add("picker-tile-placeholder");
        return placeholder;
    }
}
