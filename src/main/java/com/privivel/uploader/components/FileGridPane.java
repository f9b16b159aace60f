/*
 * Shows a scrollable, wrapping grid of file cards built from a caller-owned file list, with
 * thumbnails for image files and an extension badge for the rest. The grid shares its state with
 * the caller: the file list, the checked-file set and the file-to-paper map are read when cards
 * are built and changed in place by the card controls, after which the caller's callbacks run.
 * Cards are built only by refresh, so changes the caller makes to these collections show after the
 * next refresh call. Thumbnails load on the caller's executor, are cached by absolute path and are
 * placed into cards on the FX thread.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.model.FixedField;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Reusable file grid (thumbnail) view.
 */
public class FileGridPane extends ScrollPane {

    /**
     * Default card width; the image area and name label use this minus 16 for the card's 8-pixel
     * padding on each side, so 180 gives 164.
     */
    private static final double CARD_WIDTH = 180;
    private static final double CARD_IMAGE_HEIGHT = 140;
    /**
     * Extensions are compared with the leading dot and in lower case, as getExtension returns
     * them.
     */
    private static final Set<String> IMAGE_EXTS = Set.of(
            ".jpg", ".jpeg", ".png", ".bmp", ".tiff", ".tif"
    );

    private final FlowPane flow;
    private final ObservableList<File> files;
    private final Set<File> checkedFiles;
    private final Map<File, FixedField> filePapers;
    private final List<FixedField> paperOptions;
    private final boolean hasPaper;
    private final ExecutorService imageLoadExecutor;
    /**
     * Caller-owned list of thumbnail loads; buildCard prunes finished futures and appends each new
     * one.
     */
    private final List<Future<?>> imageLoadTasks;
    private final Runnable onSelectionChanged;
    private final Runnable onFileRemoved;

    private double cardWidth = CARD_WIDTH;
    private double cardImageHeight = CARD_IMAGE_HEIGHT;

    // Thumbnail cache: absolutePath → loaded Image
    private final Map<String, Image> thumbCache = new ConcurrentHashMap<>();

    public FileGridPane(
            ObservableList<File> files,
            Set<File> checkedFiles,
            Map<File, FixedField> filePapers,
            List<FixedField> paperOptions,
            boolean hasPaper,
            ExecutorService imageLoadExecutor,
            List<Future<?>> imageLoadTasks,
            Runnable onSelectionChanged,
            Runnable onFileRemoved) {

        this.files = files;
        this.checkedFiles = checkedFiles;
        this.filePapers = filePapers;
        this.paperOptions = paperOptions;
        this.hasPaper = hasPaper;
        this.imageLoadExecutor = imageLoadExecutor;
        this.imageLoadTasks = imageLoadTasks;
        this.onSelectionChanged = onSelectionChanged;
        this.onFileRemoved = onFileRemoved;

        flow = new FlowPane();
        flow.setHgap(12);
        flow.setVgap(12);
        flow.setPadding(new Insets(8));
        setContent(flow);
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
    }

    /** Set custom card dimensions (takes effect on the next refresh). */
    public void setCardSize(double width, double imageHeight) {
        this.cardWidth = width;
        this.cardImageHeight = imageHeight;
    }

    /** Rebuild the grid from current files list. */
    public void refresh() {
        // Every card is discarded and rebuilt in list order, which also resets the card controls
        // from the shared checked set and paper map; cached thumbnails appear at once, others show
        // a spinner and load again.
        flow.getChildren().clear();
        for (File f : files) {
            flow.getChildren().add(buildCard(f));
        }
    }

    private VBox buildCard(File file) {
        boolean isImage = isImageFile(file);
        boolean checked = checkedFiles.contains(file);

        double imgW = cardWidth - 16; // padding

        // Image area
        StackPane imageArea = new StackPane();
        imageArea.setPrefSize(imgW, cardImageHeight);
        imageArea.setMinSize(imgW, cardImageHeight);
        imageArea.setMaxSize(imgW, cardImageHeight);

        if (isImage) {
            String cacheKey = file.getAbsolutePath();
            // A cache hit skips the spinner and the executor; a miss, including a file whose
            // earlier load failed since failures are never cached, starts a new load.
            Image cached = thumbCache.get(cacheKey);

            ImageView iv = new ImageView();
            iv.setFitWidth(imgW);
            iv.setFitHeight(cardImageHeight);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);

            if (cached != null) {
                iv.setImage(cached);
                imageArea.setStyle("-fx-background-color: transparent; -fx-background-radius: 6;");
                imageArea.getChildren().add(iv);
            } else {
                imageArea.setStyle("-fx-background-color: -color-bg-muted; -fx-background-radius: 6;");
                ProgressIndicator spinner = new ProgressIndicator();
                spinner.setMaxSize(32, 32);
                spinner.setStyle("-fx-progress-color: -color-primary;");
                imageArea.getChildren().add(spinner);

                // Load asynchronously with target size for better performance
                Future<?> task = imageLoadExecutor.submit(() -> {
                    try {
                        // Decodes at twice the display size with the ratio kept and smoothing on,
                        // so 164 by 140 requests at most 328 by 280; background loading is off
                        // because this already runs on the executor thread, so isError is settled
                        // when checked.
                        Image img = new Image(file.toURI().toString(),
                                imgW * 2, cardImageHeight * 2, true, true, false);
                        if (!img.isError()) {
                            // thumbCache is a concurrent map: written here from the executor thread
                            // and read or removed on the FX thread.
                            thumbCache.put(cacheKey, img);
                            // Scene graph changes go through Platform.runLater so they happen on
                            // the FX thread; if refresh rebuilt the grid meanwhile, this updates a
                            // card that is no longer shown.
                            Platform.runLater(() -> {
                                iv.setImage(img);
                                imageArea.getChildren().remove(spinner);
                                if (!imageArea.getChildren().contains(iv)) {
                                    // Inserting at index 0 keeps the image under the checkbox and
                                    // remove overlays, which are added later and so drawn above
                                    // it.
                                    imageArea.getChildren().add(0, iv);
                                }
                                imageArea.setStyle("-fx-background-color: transparent; -fx-background-radius: 6;");
                            });
                        } else {
                            Platform.runLater(() -> {
                                imageArea.getChildren().remove(spinner);
                                Label errIcon = new Label("⚠");
                                errIcon.setStyle("-fx-font-size: 24px; -fx-text-fill: -color-text-muted;");
                                imageArea.getChildren().add(0, errIcon);
                            });
                        }
                    } catch (Exception ex) {
                        // Any exception from the load gets the same warning placeholder as a
                        // decode error, again placed under the overlays.
                        Platform.runLater(() -> {
                            imageArea.getChildren().remove(spinner);
                            Label errIcon = new Label("⚠");
                            errIcon.setStyle("-fx-font-size: 24px; -fx-text-fill: -color-text-muted;");
                            imageArea.getChildren().add(0, errIcon);
                        });
                    }
                });
                // Futures are collected in the caller's list, so the caller can cancel loads that
                // are still pending; finished ones are dropped as new ones come.
                imageLoadTasks.removeIf(Future::isDone);
                imageLoadTasks.add(task);
            }
        } else {
            // Non-image placeholder
            imageArea.setStyle("-fx-background-color: -color-bg-muted; -fx-background-radius: 6;");
            // Files with no dot in the name get an empty extension and so an empty badge.
            String ext = getExtension(file);
            Label icon = new Label("📄");
            icon.setStyle("-fx-font-size: 36px;");
            Label extLabel = new Label(ext.toUpperCase());
            extLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-text-muted; -fx-font-weight: bold;");
            VBox placeholder = new VBox(4, icon, extLabel);
            placeholder.setAlignment(Pos.CENTER);
            imageArea.getChildren().add(placeholder);
        }

        // Checkbox overlay (top-left)
        CheckBox cb = new CheckBox();
        cb.setSelected(checked);
        cb.setStyle("-fx-font-size: 11px;");
        StackPane.setAlignment(cb, Pos.TOP_LEFT);
        StackPane.setMargin(cb, new Insets(4));
        // The action handler runs after the checkbox has toggled, so isSelected is the new state;
        // the shared set changes and the card restyles in place without a refresh, then the caller
        // is told.
        cb.setOnAction(e -> {
            if (cb.isSelected()) {
                checkedFiles.add(file);
            } else {
                checkedFiles.remove(file);
            }
            updateCardStyle(card(cb), cb.isSelected());
            onSelectionChanged.run();
        });

        // Remove button overlay (top-right)
        Label removeBtn = new Label("×");
        removeBtn.getStyleClass().add("file-grid-remove");
        StackPane.setAlignment(removeBtn, Pos.TOP_RIGHT);
        StackPane.setMargin(removeBtn, new Insets(4));
        removeBtn.setOnMouseClicked(e -> {
            // Clears the file from the list, the checked set, the paper map and the thumbnail
            // cache before notifying the caller, then rebuilds the grid since cards are not bound
            // to the list.
            files.remove(file);
            checkedFiles.remove(file);
            filePapers.remove(file);
            thumbCache.remove(file.getAbsolutePath());
            onFileRemoved.run();
            refresh();
        });

        imageArea.getChildren().addAll(cb, removeBtn);

        // File name
        String name = file.getName();
        // Names over 25 characters keep their first 22 plus an ellipsis, 25 in all.
        if (name.length() > 25) name = name.substring(0, 22) + "...";
        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("file-grid-name");
        nameLabel.setMaxWidth(imgW);
        nameLabel.setWrapText(false);

        // File size
        long kb = file.length() / 1024;
        Label sizeLabel = new Label(kb > 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB");
        sizeLabel.getStyleClass().add("file-grid-size");

        // Card container
        VBox card = new VBox(6, imageArea, nameLabel, sizeLabel);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPrefWidth(cardWidth);
        card.setMaxWidth(cardWidth);
        card.setMinWidth(cardWidth);
        card.setPadding(new Insets(8));
        card.getStyleClass().add("file-grid-card");

        // Selected cards carry an extra style class, which updateCardStyle later removes and
        // re-adds when the checkbox toggles.
        if (checked) {
            card.getStyleClass().add("file-grid-card-selected");
        }

        // Paper selector for image files
        if (hasPaper && isImage) {
            ComboBox<FixedField> paperCb = new ComboBox<>();
            paperCb.getItems().addAll(paperOptions);
            paperCb.setPromptText("Paper...");
            paperCb.setPrefWidth(imgW);
            paperCb.setMaxWidth(imgW);
            paperCb.setStyle("-fx-font-size: 11px;");
            // Starts from the file's saved paper, or the prompt text if there is none; clearing
            // the choice to null removes the mapping instead of storing null.
            paperCb.setValue(filePapers.get(file));
            paperCb.setOnAction(e -> {
                FixedField sel = paperCb.getValue();
                if (sel != null) filePapers.put(file, sel);
                else filePapers.remove(file);
            });
            card.getChildren().add(paperCb);
        }

        return card;
    }

    private void updateCardStyle(VBox card, boolean selected) {
        // A null card, when the lookup found no matching ancestor, leaves styles untouched;
        // removing before adding keeps the class from appearing twice.
        if (card == null) return;
        card.getStyleClass().remove("file-grid-card-selected");
        if (selected) {
            card.getStyleClass().add("file-grid-card-selected");
        }
    }

    private VBox card(CheckBox cb) {
        // Walk up: StackPane → VBox(card)
        Node n = cb.getParent();
        // The loop stops at the first VBox carrying the card style class and returns null if there
        // is no such ancestor, so VBoxes without the class are skipped.
        while (n != null) {
            if (n instanceof VBox v && v.getStyleClass().contains("file-grid-card")) {
                return v;
            }
            n = n.getParent();
        }
        return null;
    }

    private static boolean isImageFile(File f) {
        return IMAGE_EXTS.contains(getExtension(f));
    }

    private static String getExtension(File f) {
        String name = f.getName().toLowerCase();
        // Uses the last dot, lower-cased and with the dot kept: "Scan.Final.JPG" gives ".jpg", and
        // a leading-dot name like ".hidden" gives the whole name.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
