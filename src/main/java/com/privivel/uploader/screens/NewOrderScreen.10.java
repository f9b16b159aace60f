package com.privivel.uploader.screens;

import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.OrderTemplate;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.TemplateStorage;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);

    // ── Manage Template Row ─────────────────────────────────────────

    /** Build a row for the manage templates list with name, details, and delete button. */
    private HBox buildManageTemplateRow(OrderTemplate t,
                                        ObservableList<OrderTemplate> items,
                                        VBox templateList) {
        Label nameLabel = new Label(t.getName());
        nameLabel.setStyle("-fx-font-weight: 600; -fx-font-size: 13px;");

        // Missing category, product or size parts are dropped; with no category the text starts
        // with " / " when a product exists, and is empty when all three are null.
        String details = t.getCategoryName() != null ? t.getCategoryName() : "";
        if (t.getProductName() != null) details += " / " + t.getProductName();
        if (t.getSizeDisplay() != null) details += "  •  " + t.getSizeDisplay();
        Label detailLabel = new Label(details);
        detailLabel.getStyleClass().add("text-muted");
        detailLabel.setStyle("-fx-font-size: 11px;");

        VBox info = new VBox(2, nameLabel, detailLabel);
        // Lets the text column take the spare width, pushing the delete button to the right edge.
        HBox.setHgrow(info, Priority.ALWAYS);

        StyledButton deleteBtn = StyledButton.destructive("Delete");
        deleteBtn.getStyleClass().add("btn-sm");
        deleteBtn.setOnAction(e -> {
            // Storage is updated before the in-memory list, so a row vanishes from the UI only
            // after the delete call returns; an exception here leaves both the list and the rows
            // untouched.
            TemplateStorage.deleteTemplate(t.getBrandId(), t.getName());
            items.remove(t);
            // Refresh list
            templateList.getChildren().clear();
            // With no templates left the container shows a placeholder label instead of staying
            // blank.
            if (items.isEmpty()) {
                Label emptyLabel = new Label("No templates remaining");
                emptyLabel.getStyleClass().add("text-muted");
                emptyLabel.setStyle("-fx-padding: 20 0;");
                templateList.getChildren().add(emptyLabel);
            } else {
                for (OrderTemplate remaining : items) {
                    templateList.getChildren().add(
                            buildManageTemplateRow(remaining, items, templateList));
                }
            }
            // The screen may already be detached when the handler runs; the toast needs an owner
            // window, so it is skipped rather than failing on null.
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.success(getScene().getWindow(), "Template '" + t.getName() + "' deleted");
            }
        });

        HBox row = new HBox(12, info, deleteBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14));
        row.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 8;");
        return row;
    }

    // ── Catalog Item Row ────────────────────────────────────────────

    /** Check whether any item in the list has a non-empty image URL. */
    private static boolean hasAnyItemImage(List<Submaster.SubMasterDetail> items) {
        // A null list counts as having no images, the same as an empty one.
        if (items == null) return false;
        for (Submaster.SubMasterDetail d : items) {
            // Whitespace-only URLs count as missing, matching the blank check in
            // buildItemThumbnail.
            if (d.getItem_image() != null && !d.getItem_image().isBlank()) return true;
        }
        return false;
    }

    /**
     * Build a small thumbnail ImageView for a catalog item image URL.
     * Returns null if the URL is null or blank, or if loading fails.
     */
    private ImageView buildItemThumbnail(String imageUrl) {
        // Returning null lets the caller leave out the thumbnail node for items without an image.
        if (imageUrl == null || imageUrl.isBlank()) return null;
        try {
            // The last argument requests background loading, so the constructor returns at once
            // and load errors are reported on the Image rather than thrown; the catch only covers
            // errors raised while building the nodes. The height 35 with preserved ratio matches
            // the view's fit height, so the image is decoded at display size.
            Image smallImg = new Image(imageUrl, 0, 35, true, true, true);
            ImageView thumb = new ImageView(smallImg);
            thumb.setFitHeight(35);
            thumb.setPreserveRatio(true);
            thumb.setSmooth(true);
            thumb.setStyle("-fx-cursor: hand;");
            Tooltip tip = new Tooltip();
            // A 50 ms delay and 30 s duration let the preview appear almost at once on hover and
            // stay up while the user looks at it.
            tip.setShowDelay(Duration.millis(50));
            tip.setShowDuration(Duration.seconds(30));
            // The preview is a second Image decoded at 200 px and created together with the
            // thumbnail, not when the tooltip first shows, so each row with an image starts two
            // loads.
            ImageView bigPreview = new ImageView(new Image(imageUrl, 0, 200, true, true, true));
            bigPreview.setFitHeight(200);
            bigPreview.setPreserveRatio(true);
            bigPreview.setSmooth(true);
            tip.setGraphic(bigPreview);
            Tooltip.install(thumb, tip);
            return thumb;
        } catch (Exception e) {
            log.debug("Failed to load item image: {}", e.getMessage());
            return null;
        }
    }

    // ── Compact Labeled Field ───────────────────────────────────────

    /** Build a label:control pair stacked vertically. */
    private VBox compactLabeled(String label, Node control) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("compact-label");
        VBox box = new VBox(2, lbl, control);
        box.setPadding(new Insets(3, 0, 3, 0));
        return box;
    }

    /** Wrap column in a ScrollPane for edge-to-edge scroll. */
    private ScrollPane wrapColumnScroll(VBox column) {
        ScrollPane sp = new ScrollPane(column);
        sp.setFitToWidth(true);
        // The horizontal bar is never shown because fit-to-width keeps the column as wide as the
        // viewport.
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.getStyleClass().add("edge-to-edge");
        sp.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        return sp;
    }

    // ── Alert ───────────────────────────────────────────────────────

    /** Show a warning alert dialog. Wrapper around styled dialog. */
    private void showAlert(String msg) {
        showStyledDialog("\u26a0", msg, false);
    }

    /** Styled modal status dialog with an icon, a message and a close button. */
    private void showStyledDialog(String icon, String msg, boolean isSuccess) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage together with the transparent scene fill lets the rounded card and
        // its drop shadow show with no window frame behind them.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 32px; -fx-padding: 0 0 4 0;");

        Label msgLabel = new Label(msg);
        msgLabel.setWrapText(true);
        msgLabel.setMaxWidth(340);
        msgLabel.setStyle("-fx-font-size: 13px; -fx-line-spacing: 2;");
        msgLabel.getStyleClass().add("text-body");

        // Both branches build the same button, so isSuccess currently affects nothing in this
        // dialog.
        StyledButton okBtn = isSuccess
            ? StyledButton.primary(I18n.t("common.close"))
            : StyledButton.primary(I18n.t("common.close"));
        okBtn.setMinWidth(100);
        okBtn.setOnAction(e -> dialog.close());

        HBox btnRow = new HBox(okBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(10, iconLabel, msgLabel, btnRow);
        root.setPadding(new Insets(24, 28, 20, 28));
        root.setAlignment(Pos.TOP_LEFT);
        root.getStyleClass().add("card");
        root.setMinWidth(380);
        root.setMaxWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape and Enter both close the dialog, since it offers only one action.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.ENTER) { dialog.close(); }
        });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);

        // Owner is set only when this screen is attached to a window; otherwise the dialog stays
        // unowned but remains application-modal.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Blocks the caller until the dialog closes.
        dialog.showAndWait();
    }

    // ── Order Success Dialog ────────────────────────────────────────

    private void showOrderSuccessDialog(String orderNumber, boolean uploading) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label icon = new Label("\u2713");
        icon.setStyle("-fx-font-size: 32px; -fx-font-weight: bold; -fx-text-fill: white; "
                + "-fx-background-color: #22c55e; -fx-background-radius: 30; "
                + "-fx-min-width: 60; -fx-min-height: 60; -fx-max-width: 60; -fx-max-height: 60; "
                + "-fx-alignment: center;");
        HBox iconBox = new HBox(icon);
        iconBox.setAlignment(Pos.CENTER);

        Label title = new Label("Order Created Successfully!");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #0f172a;");

        Label orderBadge = new Label("Order #" + orderNumber);
        orderBadge.setStyle("-fx-background-color: #f0fdf4; -fx-text-fill: #15803d; "
                + "-fx-font-weight: bold; -fx-font-size: 15px; "
                + "-fx-padding: 6 18; -fx-background-radius: 14; "
                + "-fx-border-color: #bbf7d0; -fx-border-radius: 14; -fx-border-width: 1;");
        HBox badgeBox = new HBox(orderBadge);
        badgeBox.setAlignment(Pos.CENTER);

        VBox statusBox = new VBox(4);
        statusBox.setAlignment(Pos.CENTER);
        if (uploading) {
            Label uploadLabel = new Label("Files are being uploaded in the background");
            uploadLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #3b82f6;");
            Label uploadHint = new Label("You can continue working while files upload");
            uploadHint.setStyle("-fx-font-size: 11px; -fx-text-fill: #94a3b8;");
            statusBox.getChildren().addAll(uploadLabel, uploadHint);
        } else {
            Label doneLabel = new Label("Your order has been submitted");
            doneLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #64748b;");
            statusBox.getChildren().add(doneLabel);
        }

        StyledButton doneBtn = StyledButton.primary("Go to Dashboard");
        doneBtn.setMaxWidth(Double.MAX_VALUE);
        doneBtn.setStyle(doneBtn.getStyle() + "-fx-font-size: 14px; -fx-padding: 10 24;");
        // Closing before navigating lets showAndWait return before the screen switch happens.
        doneBtn.setOnAction(e -> {
            dialog.close();
            AppShell.getInstance().showOrders();
        });

        VBox content = new VBox(16, iconBox, title, badgeBox, statusBox, doneBtn);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(36, 40, 28, 40));
        content.getStyleClass().add("card");
        content.setMinWidth(380);
        content.setMaxWidth(380);
        content.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 28, 0, 0, 8); "
                + "-fx-background-radius: 16; -fx-border-radius: 16;");

        Scene scene = new Scene(content);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // This dialog is always owned by the primary stage, not by this screen's window, so it can
        // be shown after the screen has been detached.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

}
