package com.privivel.uploader.screens;
import com.privivel.uploader.components.FileGridPane;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.ViewModePreference;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.FixedField;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class NewOrderScreen extends BorderPane {
    private static final String[] ALLOWED_EXTENSIONS = {"*.jpg", "*.jpeg", "*.png", "*.bmp", "*.tiff", "*.tif", "*.psd",
            "*.zip", "*.rar", "*.pdf", "*.txt"};

    private final AppState state = AppState.getInstance();

    private final Map<String, ObservableList<File>> fileTabItems = new HashMap<>();
    private final Map<String, Set<File>> fileTabChecked = new HashMap<>();
    private final Map<String, Map<File, FixedField>> fileTabPapers = new HashMap<>();

    // Background thumbnail loaders (daemon threads)
    private final java.util.concurrent.ExecutorService imageLoadExecutor =
            java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
                // Daemon threads, so queued thumbnail loads never keep the JVM alive after the
                // window closes.
                Thread t = new Thread(r, "image-loader");
                t.setDaemon(true);
                return t;
            });
    private final List<java.util.concurrent.Future<?>> imageLoadTasks = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private VBox buildFileTabContent(CartItem item) {
        VBox content = new VBox(6);
        content.setPadding(new Insets(10));

        boolean hasPaper = item.getPaperlist() != null && !item.getPaperlist().isEmpty();
        List<FixedField> paperOptionsList = hasPaper ? item.getPaperlist() : java.util.Collections.emptyList();

        // The three collections below are per cart item, keyed by its ID, and shared by the list
        // view, the grid pane and every handler; they must stay consistent, so every removal
        // touches all three.
        ObservableList<File> fileItems = FXCollections.observableArrayList(item.getFiles());
        // Every file starts ticked, matching the "select all" box, which also starts selected.
        Set<File> checkedFiles = new HashSet<>(fileItems);
        Map<File, FixedField> filePapers = new HashMap<>();

        fileTabItems.put(item.getCartItemID(), fileItems);
        fileTabChecked.put(item.getCartItemID(), checkedFiles);
        fileTabPapers.put(item.getCartItemID(), filePapers);

        // One-element arrays let the cell factory and handlers read and change these flags from
        // lambdas, which may only capture effectively final locals.
        boolean[] showImages = {false};

        // Paper combo width for consistent alignment
        final double PAPER_COMBO_WIDTH = 220;

        // Custom cell: checkbox | name | spacer | paper combo (fixed width) | size
        ListView<File> fileListView = new ListView<>(fileItems);
        fileListView.setStyle("-fx-background-color: white; -fx-border-color: #e0e0e0; -fx-border-radius: 4;");
        VBox.setVgrow(fileListView, Priority.ALWAYS);
        fileListView.setPrefHeight(400);

        Label countLabel = new Label("0 / 0 Selected");
        countLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");

        Runnable updateCount = () -> {
            int total = fileItems.size();
            int selected = (int) fileItems.stream().filter(checkedFiles::contains).count();
            countLabel.setText(selected + " / " + total + " Selected");
        };

        // Custom cell factory
        fileListView.setCellFactory(lv -> new ListCell<File>() {
            private final CheckBox cb = new CheckBox();
            private final Label nameLabel = new Label();
            private final Label sizeLabel = new Label();
            private final SearchableComboBox<FixedField> paperCb = new SearchableComboBox<>("Paper...");
            private final javafx.scene.layout.StackPane paperSlot = new javafx.scene.layout.StackPane();
            private final ImageView thumb = new ImageView();
            private final Label removeBtn = new Label("×");
            private final HBox row = new HBox(8);

            {
                // Remove button styling
                removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #94a3b8; -fx-cursor: hand; -fx-padding: 0 4;");
                removeBtn.setOnMouseEntered(e -> removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #ef4444; -fx-cursor: hand; -fx-padding: 0 4;"));
                removeBtn.setOnMouseExited(e -> removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #94a3b8; -fx-cursor: hand; -fx-padding: 0 4;"));

                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(2, 6, 2, 6));
                nameLabel.getStyleClass().add("file-list-name");
                nameLabel.setMinWidth(80);
                sizeLabel.getStyleClass().add("file-list-size");
                sizeLabel.setMinWidth(60);
                sizeLabel.setAlignment(Pos.CENTER_RIGHT);
                cb.getStyleClass().add("file-list-cb");
                // Paper combo: fixed width, searchable via SearchableComboBox
                paperCb.setItems(paperOptionsList);
                paperCb.setLabelExtractor(FixedField::toString);
                paperCb.setPrefWidth(PAPER_COMBO_WIDTH);
                paperCb.setMinWidth(PAPER_COMBO_WIDTH);
                paperCb.setMaxWidth(PAPER_COMBO_WIDTH);

                // Paper slot: fixed-width container so all cells align
                paperSlot.setPrefWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setMinWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setMaxWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setAlignment(Pos.CENTER_LEFT);

                // Thumbnail for images
                thumb.setFitWidth(60);
                thumb.setFitHeight(60);
                thumb.setPreserveRatio(true);
                thumb.setSmooth(true);
            }

            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                if (empty || file == null) {
                    setGraphic(null);
                    return;
                }
                nameLabel.setText(file.getName());
                // Integer division truncates, so files under 1 KB show "0 KB"; MB is used only
                // above 1024 KB, e.g. 2048 KB shows "2.0 MB".
                long kb = file.length() / 1024;
                sizeLabel.setText(kb > 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB");
                cb.setSelected(checkedFiles.contains(file));
                cb.setOnAction(e -> {
                    if (cb.isSelected()) checkedFiles.add(file); else checkedFiles.remove(file);
                    updateCount.run();
                });

                // A new spacer each time, because a node can sit in only one parent and setAll
                // below rebuilds the row.
                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                // Paper combo: only for image files, inside fixed-width slot
                paperSlot.getChildren().clear();
                if (hasPaper && isImageFile(file)) {
                    // The combo belongs to a reused cell, so its handler is detached before the
                    // value is set; otherwise setting the value would fire the previous file's
                    // handler and write this file's paper under the old file.
                    paperCb.setOnAction(null);
                    paperCb.setValue(filePapers.get(file));
                    paperCb.setOnAction(() -> {
                        FixedField sel = paperCb.getValue();
                        if (sel != null) filePapers.put(file, sel); else filePapers.remove(file);
                    });
                    paperSlot.getChildren().add(paperCb);
                }

                // Remove button
                removeBtn.setOnMouseClicked(e -> {
                    fileItems.remove(file);
                    checkedFiles.remove(file);
                    filePapers.remove(file);
                    updateCount.run();
                });

                // Layout: [cb][nameLabel(fixed)][spacer][paperSlot(fixed)][sizeLabel][removeBtn]
                row.getChildren().setAll(cb, nameLabel, spacer, paperSlot, sizeLabel, removeBtn);

                // Thumbnail (only if showImages is on)
                thumb.setImage(null);
                // Cells are recycled, so a load may finish after this cell shows another file; the
                // getItem() == file check drops a stale thumbnail instead of painting it on the
                // wrong row.
                if (showImages[0] && isImageFile(file)) {
                    row.getChildren().add(thumb);
                    // Load image asynchronously with cancellation support
                    java.util.concurrent.Future<?> task = imageLoadExecutor.submit(() -> {
                        try {
                            // Decodes straight to 60x60 with ratio kept, so a large image is never
                            // held at full size; background loading is off because this already
                            // runs on a loader thread.
                            Image img = new Image(file.toURI().toString(), 60, 60, true, true, false);
                            if (!img.isError()) {
                                javafx.application.Platform.runLater(() -> {
                                    // Runs on the FX thread because node properties may only be
                                    // changed there; the image itself is decoded on the loader
                                    // thread.
                                    if (getItem() == file) thumb.setImage(img);
                                });
                            }
                        } catch (Exception ignored) {}
                    });
                    imageLoadTasks.add(task);
                }

                setGraphic(row);
            }
        });

        // Helper to apply default paper to files without individual selection
        Runnable applyDefaultPaper = () -> {
            if (!hasPaper) return;
            if (item.getPaper_id() == null || item.getPaper_id().isBlank()) return;
            FixedField defaultPaper = paperOptionsList.stream()
                    .filter(p -> item.getPaper_id().equals(p.getId()))
                    .findFirst().orElse(null);
            if (defaultPaper == null) return;
            for (File f : fileItems) {
                if (isImageFile(f) && !filePapers.containsKey(f)) {
                    filePapers.put(f, defaultPaper);
                }
            }
        };

        // View mode: false = list, true = grid
        boolean[] gridMode = {ViewModePreference.isGrid()};

        // Holder so the helpers below can call the refresh runnable that is assigned later
        Runnable[] refreshActiveViewHolder = new Runnable[1];

        // Add helpers — set initial directory to last used folder
        Runnable addFilesHelper = () -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.t("common.selectFiles"));
            chooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Allowed Files", ALLOWED_EXTENSIONS));
            String lastPath = state.getLastFolderPath();
            if (lastPath != null) {
                File lastDir = new File(lastPath);
                if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
            }
            List<File> files = chooser.showOpenMultipleDialog(
                    com.privivel.uploader.navigation.ScreenNavigator.getInstance().getPrimaryStage());
            if (files != null && !files.isEmpty()) {
                // All chosen files come from one dialog folder, so the first file's parent is
                // remembered as the next starting folder.
                state.setLastFolderPath(files.get(0).getParent());
                for (File f : files) {
                    // Files already listed are skipped, so picking the same file again neither
                    // duplicates it nor resets its tick or paper.
                    if (!fileItems.contains(f)) { fileItems.add(f); checkedFiles.add(f); }
                }
                // Sorted after adding so new files slot in by natural name order, e.g. "img2"
                // before "img10".
                fileItems.sort(com.privivel.uploader.util.NaturalOrderComparator.BY_FILE_NAME);
                applyDefaultPaper.run();
                updateCount.run();
                if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
            }
        };
        Runnable addFolderHelper = () -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(I18n.t("common.browseFolder"));
            String lastPath = state.getLastFolderPath();
            if (lastPath != null) {
                File lastDir = new File(lastPath);
                if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
            }
            File dir = chooser.showDialog(
                    com.privivel.uploader.navigation.ScreenNavigator.getInstance().getPrimaryStage());
            if (dir != null) {
                state.setLastFolderPath(dir.getAbsolutePath());
                addFilesFromFolder(dir, fileItems, checkedFiles, updateCount);
                applyDefaultPaper.run();
                if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
            }
        };

        // Toolbar
        StyledButton browseFilesBtn = StyledButton.secondary(I18n.t("common.browseFiles"));
        browseFilesBtn.getStyleClass().add("compact-btn");
        browseFilesBtn.setOnAction(e -> addFilesHelper.run());

        StyledButton browseFolderBtn = StyledButton.secondary(I18n.t("common.browseFolder"));
        browseFolderBtn.getStyleClass().add("compact-btn");
        browseFolderBtn.setOnAction(e -> addFolderHelper.run());

        CheckBox selectAllCb = new CheckBox(I18n.t("common.selectAll"));
        selectAllCb.setSelected(true);
        selectAllCb.setStyle("-fx-font-size: 11px;");
        selectAllCb.setOnAction(e -> {
            if (selectAllCb.isSelected()) checkedFiles.addAll(fileItems); else checkedFiles.clear();
            updateCount.run();
            // Before the refresh runnable exists, only the list view needs repainting.
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
        });

        StyledButton clearBtn = StyledButton.ghost(I18n.t("common.clearAll"));
        clearBtn.getStyleClass().add("compact-btn");
        clearBtn.setOnAction(e -> {
            fileItems.clear();
            checkedFiles.clear();
            filePapers.clear();
            updateCount.run();
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
        });

        CheckBox showImagesCb = new CheckBox(I18n.t("common.displayImages"));
        showImagesCb.setStyle("-fx-font-size: 11px;");
        showImagesCb.setOnAction(e -> {
            showImages[0] = showImagesCb.isSelected();
            // Loads still queued for a list that will not show thumbnails are cancelled.
            if (!showImages[0]) cancelImageLoading();
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
        });

        // View toggle (list vs grid)
        Label listToggle = new Label("☰");
        listToggle.getStyleClass().addAll("view-toggle", "view-toggle-left");
        Label gridToggle = new Label("▦");
        gridToggle.getStyleClass().addAll("view-toggle", "view-toggle-right");
        // Images are always shown in grid mode, so the thumbnail toggle is hidden and left out of
        // layout there.
        if (gridMode[0]) {
            gridToggle.getStyleClass().add("view-toggle-active");
            showImagesCb.setVisible(false); showImagesCb.setManaged(false);
        } else {
            listToggle.getStyleClass().add("view-toggle-active");
        }

        HBox viewToggle = new HBox(0, listToggle, gridToggle);
        viewToggle.setAlignment(Pos.CENTER_LEFT);

        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);

        HBox toolbar = new HBox(8, browseFilesBtn, browseFolderBtn, selectAllCb, clearBtn,
                showImagesCb, viewToggle, spacer1, countLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(4, 0, 4, 0));

        // Paper All row
        HBox paperRow = new HBox();
        if (hasPaper) {
            Label paperLabel = new Label(I18n.t("newOrder.paperTypeAll"));
            paperLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 0 6 0 0;");
            SearchableComboBox<FixedField> paperAllCombo = new SearchableComboBox<>(I18n.t("newOrder.selectPaperAll"));
            paperAllCombo.setItems(paperOptionsList);
            paperAllCombo.setLabelExtractor(FixedField::toString);
            paperAllCombo.setPrefWidth(260); paperAllCombo.setMaxWidth(260);
            paperAllCombo.setOnAction(() -> {
                FixedField sel = paperAllCombo.getValue();
                if (sel != null) {
                    // Picking a paper for all also becomes the item's default, so files added
                    // later get it through applyDefaultPaper; existing per-file choices on images
                    // are overwritten here.
                    item.setPaper_id(sel.getId());
                    for (File f : fileItems) {
                        if (isImageFile(f)) filePapers.put(f, sel);
                    }
                    if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
                }
            });
            paperRow.getChildren().addAll(paperLabel, paperAllCombo);
            paperRow.setAlignment(Pos.CENTER_LEFT);
            paperRow.setPadding(new Insets(2, 0, 4, 0));
        }

        // Empty state label (stacked on top of list, shows when empty)
        Label emptyLabel = new Label(I18n.t("newOrder.noFilesYet"));
        emptyLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 12px; -fx-text-alignment: center;");
        emptyLabel.setAlignment(Pos.CENTER);

        // Drag overlay (shown during drag-and-drop)
        Label dragOverlay = new Label(I18n.t("newOrder.dropFilesHere"));
        dragOverlay.setStyle("-fx-background-color: rgba(59,130,246,0.08); -fx-border-color: #3b82f6; -fx-border-style: dashed; -fx-border-width: 2; -fx-border-radius: 8; -fx-background-radius: 8; -fx-text-fill: #3b82f6; -fx-font-size: 14px; -fx-font-weight: bold; -fx-alignment: center;");
        dragOverlay.setMaxWidth(Double.MAX_VALUE);
        dragOverlay.setMaxHeight(Double.MAX_VALUE);
        dragOverlay.setVisible(false);
        // The overlay ignores the mouse so drag events still reach the content box beneath it.
        dragOverlay.setMouseTransparent(true);

        // ── Grid view ──
        FileGridPane fileGridPane = new FileGridPane(fileItems, checkedFiles, filePapers,
                paperOptionsList, hasPaper,
                imageLoadExecutor, imageLoadTasks, updateCount,
                updateCount);
        // Start with the correct view mode
        fileGridPane.setVisible(gridMode[0]);
        fileGridPane.setManaged(gridMode[0]);
        fileListView.setVisible(!gridMode[0]);
        fileListView.setManaged(!gridMode[0]);
        if (gridMode[0]) fileGridPane.refresh();

        // ── Refresh helper (respects current view mode) ──
        Runnable refreshActiveView = () -> {
            if (gridMode[0]) fileGridPane.refresh(); else fileListView.refresh();
        };
        refreshActiveViewHolder[0] = refreshActiveView;

        // View toggle handlers
        listToggle.setOnMouseClicked(e -> {
            // A click on the already active toggle does nothing, so the style class is never added
            // twice.
            if (!gridMode[0]) return;
            gridMode[0] = false;
            listToggle.getStyleClass().add("view-toggle-active");
            gridToggle.getStyleClass().remove("view-toggle-active");
            fileListView.setVisible(true); fileListView.setManaged(true);
            fileGridPane.setVisible(false); fileGridPane.setManaged(false);
            showImagesCb.setVisible(true); showImagesCb.setManaged(true);
            fileListView.refresh();
        });
        gridToggle.setOnMouseClicked(e -> {
            if (gridMode[0]) return;
            gridMode[0] = true;
            gridToggle.getStyleClass().add("view-toggle-active");
            listToggle.getStyleClass().remove("view-toggle-active");
            fileGridPane.setVisible(true); fileGridPane.setManaged(true);
            fileListView.setVisible(false); fileListView.setManaged(false);
            showImagesCb.setVisible(false); showImagesCb.setManaged(false);
            fileGridPane.refresh();
        });

        // Stack: list behind, empty label + drag overlay on top
        javafx.scene.layout.StackPane listWithEmpty = new javafx.scene.layout.StackPane(fileListView, fileGridPane, emptyLabel, dragOverlay);
        VBox.setVgrow(listWithEmpty, Priority.ALWAYS);

        // Show empty label when file list is empty, hide when has files
        emptyLabel.visibleProperty().bind(javafx.beans.binding.Bindings.isEmpty(fileItems));
        // While files are listed, the hidden empty label must not catch clicks meant for the list
        // behind it.
        emptyLabel.mouseTransparentProperty().bind(javafx.beans.binding.Bindings.isNotEmpty(fileItems));

        // ── Drag and drop ──
        content.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
                dragOverlay.setVisible(true);
            }
            event.consume();
        });
        content.setOnDragExited(event -> {
            dragOverlay.setVisible(false);
            event.consume();
        });
        content.setOnDragDropped(event -> {
            dragOverlay.setVisible(false);
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                for (File dropped : db.getFiles()) {
                    // A dropped folder adds only its direct files; subfolders are not entered.
                    if (dropped.isDirectory()) {
                        addFilesFromFolder(dropped, fileItems, checkedFiles, updateCount);
                    } else if (isAllowedFile(dropped) && !fileItems.contains(dropped)) {
                        fileItems.add(dropped);
                        checkedFiles.add(dropped);
                    }
                }
                fileItems.sort(com.privivel.uploader.util.NaturalOrderComparator.BY_FILE_NAME);
                applyDefaultPaper.run();
                updateCount.run();
                refreshActiveView.run();
                event.setDropCompleted(true);
            } else {
                event.setDropCompleted(false);
            }
            event.consume();
        });

        // Sets the real count once, since the label starts as "0 / 0" although the item may
        // already hold files.
        updateCount.run();
        content.getChildren().addAll(toolbar, paperRow, listWithEmpty);
        return content;
    }

    /**
     * Adds the allowed, non-hidden files directly inside dir in natural name order, ticked,
     * skipping ones already listed. listFiles gives null if dir cannot be read, in which case
     * nothing is added and the count is not updated.
     */
    private void addFilesFromFolder(File dir, ObservableList<File> fileItems, Set<File> checkedFiles, Runnable updateCount) {
        // The filter checks each name against the allowed extensions before sorting.
        File[] found = dir.listFiles((d, name) -> isAllowedFile(new File(d, name)));
        if (found != null) {
            Arrays.sort(found, com.privivel.uploader.util.NaturalOrderComparator.BY_FILE_NAME);
            for (File f : found) {
                if (!f.isHidden() && !fileItems.contains(f)) {
                    fileItems.add(f);
                    checkedFiles.add(f);
                }
            }
            updateCount.run();
        }
    }

    private void cancelImageLoading() {
        // Iterating a synchronized list needs the list's own lock held by hand; without it a
        // loader submission from another cell could change the list mid-loop.
        synchronized (imageLoadTasks) {
            for (java.util.concurrent.Future<?> task : imageLoadTasks) task.cancel(true);
            imageLoadTasks.clear();
        }
    }

}
