/*
 * Keeps the 1-based page, page size and total item count for a paged list and shows them with Prev
 * and Next buttons and a rows-per-page selector. Button and selector actions change the state,
 * redraw the bar and then pass the new page and size to the handler from setOnPageChange; update
 * sets all three values from outside without calling that handler.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;

import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Reusable pagination bar: [← Prev] Page x of y (total zzz) [Next →] [Rows ▾]
 */
public class PaginationBar extends HBox {

    private int currentPage = 1;
    private int pageSize = 20;
    private int totalCount = 0;

    private final Label infoLabel;
    private final StyledButton prevBtn;
    private final StyledButton nextBtn;
    private final ComboBox<Integer> pageSizeCombo;

    private BiConsumer<Integer, Integer> onPageChange;

    public PaginationBar() {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(12);
        setPadding(new Insets(8, 0, 0, 0));

        prevBtn = StyledButton.secondary(I18n.t("common.prev"));
        prevBtn.setOnAction(e -> goToPrev());

        nextBtn = StyledButton.secondary(I18n.t("common.next"));
        nextBtn.setOnAction(e -> goToNext());

        infoLabel = new Label();
        infoLabel.getStyleClass().add("text-muted");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label pageSizeLabel = new Label(I18n.t("common.rows"));
        pageSizeLabel.getStyleClass().add("text-muted");

        pageSizeCombo = new ComboBox<>();
        pageSizeCombo.getItems().addAll(10, 20, 50, 100);
        pageSizeCombo.setValue(pageSize);
        pageSizeCombo.getStyleClass().add("styled-combo");
        pageSizeCombo.setPrefWidth(80);
        pageSizeCombo.setOnAction(e -> {
            // update() setting the size already in force fires this too; only a new size counts.
            if (pageSizeCombo.getValue() == pageSize) return;
            pageSize = pageSizeCombo.getValue();
            // A new page size always returns to page 1, since the old page number may lie past the
            // new last page.
            currentPage = 1;
            fireChange();
        });

        getChildren().addAll(prevBtn, infoLabel, nextBtn, spacer, pageSizeLabel, pageSizeCombo);
        refresh();
    }

    /** Update pagination state */
    public void update(int currentPage, int pageSize, int totalCount) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        pageSizeCombo.setValue(pageSize);
        refresh();
    }

    /** Set callback: (newPage, newPageSize) */
    public void setOnPageChange(BiConsumer<Integer, Integer> handler) {
        this.onPageChange = handler;
    }

    /** Current page (1-based) */
    public int getCurrentPage() { return currentPage; }

    /** Page size */
    public int getPageSize() { return pageSize; }

    private void goToPrev() {
        if (currentPage > 1) {
            currentPage--;
            fireChange();
        }
    }

    private void goToNext() {
        // Page count rounds up: 45 items at 20 per page gives 3 pages, so Next stops once page 3
        // is reached.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        if (currentPage < totalPages) {
            currentPage++;
            fireChange();
        }
    }

    private void fireChange() {
        // The bar redraws before the handler runs, so the handler sees updated buttons and can
        // call update with fresh totals.
        refresh();
        if (onPageChange != null) {
            onPageChange.accept(currentPage, pageSize);
        }
    }

    private void refresh() {
        // A non-positive page size yields 0 pages; the label still shows at least one page, so an
        // empty list on page 1 reads as page 1 of 1 with total 0, and both buttons are disabled.
        int totalPages = pageSize > 0 ? (int) Math.ceil((double) totalCount / pageSize) : 0;
        infoLabel.setText(I18n.t("orders.page", currentPage, Math.max(1, totalPages), totalCount));
        prevBtn.setDisable(currentPage <= 1);
        nextBtn.setDisable(currentPage >= totalPages || totalPages == 0);
    }
}
