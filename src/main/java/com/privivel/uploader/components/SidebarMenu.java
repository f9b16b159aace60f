/*
 * A vertical navigation column that collapses to an icon strip. addItem builds a clickable Label
 * for each entry and stores its MenuItem record in a parallel list. A click highlights the entry
 * by style class, then runs its action. toggleCollapse animates the column between 210 and 68 px.
 * It also rewrites every entry's text, padding and tooltip, and hides or shows the nodes passed to
 * registerHeaderLabel. addCollapseToggle must be called before toggleCollapse, because the
 * collapse code updates the toggle label it creates.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SidebarMenu extends VBox {

    /**
     * Keeps the original icon, label and optional key so applyCollapseState can rebuild each
     * entry's text in either mode; a null key makes the collapsed short name come from truncating
     * the label.
     */
    public record MenuItem(String icon, String label, String key,
                           Runnable action) {}

    /**
     * itemLabels and menuItems are parallel: position i in both is the same entry. Only addItem
     * appends to them, so they stay the same length, which the loops in applyCollapseState rely
     * on.
     */
    private final List<Label> itemLabels = new ArrayList<>();
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * These nodes are hidden and made unmanaged while collapsed, so they take no layout space in
     * the narrow column.
     */
    private final List<Node> headerLabels = new ArrayList<>();
    /**
     * -1 means no entry is highlighted; an index outside the item range also leaves nothing
     * highlighted.
     */
    private int activeIndex = -1;
    private boolean expanded = true;

    private Label toggleBtn;

    private static final double EXPANDED_WIDTH = 210;
    private static final double COLLAPSED_WIDTH = 68;

    public SidebarMenu() {
        setSpacing(4);
        setPadding(new Insets(16, 12, 16, 12));

        // Min, pref and max are all pinned so the VBox holds exactly this width;
        // applyCollapseState animates all three for the same reason.
        setMinWidth(EXPANDED_WIDTH);
        setPrefWidth(EXPANDED_WIDTH);
        setMaxWidth(EXPANDED_WIDTH);
        getStyleClass().add("sidebar");
    }

    public void registerHeaderLabel(Node node) {
        headerLabels.add(node);
    }

    public SidebarMenu addItem(String icon, String label, Runnable action) {
        return addItem(icon, label, null, action);
    }

    public SidebarMenu addItem(String icon, String label, String key,
                               Runnable action) {

        // The index is taken before the append, so it equals the new entry's position, and the
        // click handler closes over it.
        int index = itemLabels.size();
        menuItems.add(new MenuItem(icon, label, key, action));

        Label item = new Label(icon + "  " + label);
        item.getStyleClass().addAll("sidebar-item");
        item.setMaxWidth(Double.MAX_VALUE);
        item.setPadding(new Insets(10, 14, 10, 14));
        item.setCursor(Cursor.HAND);
        // The highlight changes before the action runs, so the action already sees the new active
        // index.
        item.setOnMouseClicked(e -> {
            setActive(index);
            action.run();
        });

        itemLabels.add(item);
        getChildren().add(item);

        return this;
    }

    public SidebarMenu addSeparator() {
        Region sep = new Region();
        sep.setPrefHeight(1);
        sep.setMaxWidth(Double.MAX_VALUE);
        sep.getStyleClass().add("sidebar-separator");
        VBox.setMargin(sep, new Insets(8, 0, 8, 0));
        getChildren().add(sep);
        return this;
    }

    public SidebarMenu addSpacer() {
        Region spacer = new Region();
        // The spacer absorbs leftover height, pushing children added after it, such as the
        // collapse toggle, to the bottom.
        VBox.setVgrow(spacer, Priority.ALWAYS);
        getChildren().add(spacer);
        return this;
    }

    public SidebarMenu addCollapseToggle() {
        Region topLine = new Region();
        topLine.setPrefHeight(1);
        topLine.setMaxWidth(Double.MAX_VALUE);
        topLine.getStyleClass().add("sidebar-separator");
        VBox.setMargin(topLine, new Insets(4, 0, 4, 0));

        toggleBtn = new Label(I18n.t("sidebar.collapse"));
        toggleBtn.getStyleClass().addAll("sidebar-item", "sidebar-toggle");
        toggleBtn.setMaxWidth(Double.MAX_VALUE);
        toggleBtn.setPadding(new Insets(10, 14, 10, 14));
        toggleBtn.setCursor(Cursor.HAND);
        toggleBtn.setOnMouseClicked(e -> toggleCollapse());

        getChildren().addAll(topLine, toggleBtn);
        return this;
    }

    /**
     * Every label is cleared and only the match is re-marked, so no previous index has to be
     * tracked; removeAll also strips any duplicate copies of the class.
     */
    public void setActive(int index) {
        for (int i = 0; i < itemLabels.size(); i++) {
            Label lbl = itemLabels.get(i);
            lbl.getStyleClass().removeAll("sidebar-item-active");
            if (i == index) {
                lbl.getStyleClass().add("sidebar-item-active");
            }
        }
        activeIndex = index;
    }

    /**
     * Returns null for any index outside 0 to getItemCount() - 1 instead of throwing.
     */
    public Label getItemLabel(int index) {

        return index >= 0 && index < itemLabels.size()
                ? itemLabels.get(index)
                : null;

    }

    public int getItemCount() {
        return itemLabels.size();
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggleCollapse() {
        expanded = !expanded;
        applyCollapseState();
    }

    private void applyCollapseState() {
        // Collapsing from the expanded state gives 68; toggling again gives 210.
        double targetWidth = expanded
                ? EXPANDED_WIDTH
                : COLLAPSED_WIDTH;

        // One 200 ms keyframe moves min, pref and max together; animating pref alone would be
        // clamped by the other two, which are still pinned at the old width.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(200),
                        new KeyValue(minWidthProperty(), targetWidth,
                                Interpolator.EASE_BOTH),
                        new KeyValue(prefWidthProperty(), targetWidth,
                                Interpolator.EASE_BOTH),
                        new KeyValue(maxWidthProperty(), targetWidth,
                                Interpolator.EASE_BOTH)
                )
        );
        // play returns at once, so the text and padding changes below apply immediately while the
        // width is still animating.
        timeline.play();

        if (expanded) {
            toggleBtn.setText(I18n.t("sidebar.collapse"));
            toggleBtn.setAlignment(Pos.CENTER_LEFT);
            toggleBtn.setTooltip(null);
            toggleBtn.getStyleClass().remove("sidebar-item-collapsed");
        } else {
            toggleBtn.setText(I18n.t("sidebar.expand"));
            toggleBtn.setAlignment(Pos.CENTER);
            toggleBtn.setTooltip(new Tooltip(I18n.t("sidebar.expandTooltip")));
            // The contains check keeps repeated collapses from stacking duplicate style classes.
            if (!toggleBtn.getStyleClass().contains("sidebar-item-collapsed")) {
                toggleBtn.getStyleClass().add("sidebar-item-collapsed");
            }
        }

        if (expanded) {
            setPadding(new Insets(16, 12, 16, 12));
            for (int i = 0; i < itemLabels.size(); i++) {
                Label lbl = itemLabels.get(i);
                MenuItem mi = menuItems.get(i);
                lbl.setText(mi.icon() + "  " + mi.label());
                lbl.setPadding(new Insets(10, 14, 10, 14));
                lbl.setAlignment(Pos.CENTER_LEFT);
                lbl.setTooltip(null);
                lbl.getStyleClass().remove("sidebar-item-collapsed");
            }
            for (Node h : headerLabels) {
                h.setVisible(true);
                h.setManaged(true);
            }
        } else {
            setPadding(new Insets(16, 6, 16, 6));
            for (int i = 0; i < itemLabels.size(); i++) {
                Label lbl = itemLabels.get(i);
                MenuItem mi = menuItems.get(i);
                String shortName = getShortName(mi.label(), mi.key());
                // Shows the icon over a short name on two lines, and moves the full label into a
                // tooltip since it no longer fits.
                lbl.setText(mi.icon() + "\n" + shortName);
                lbl.setPadding(new Insets(6, 4, 6, 4));
                lbl.setAlignment(Pos.CENTER);
                lbl.setTooltip(new Tooltip(mi.label()));
                if (!lbl.getStyleClass().contains("sidebar-item-collapsed")) {
                    lbl.getStyleClass().add("sidebar-item-collapsed");
                }
            }
            for (Node h : headerLabels) {
                h.setVisible(false);
                h.setManaged(false);
            }
        }
    }

    /**
     * Prefers a translated short name for the key and falls back to truncating the label.
     */
    private String getShortName(String label, String key) {
        if (key != null) {
            String shortKey = key + ".short";
            String shortName = I18n.t(shortKey);
            // A leading "!" means no short translation was found
            if (!shortName.startsWith("!")) {
                return shortName;
            }
        }
        // Labels of six or fewer characters stay whole; longer ones become five characters plus a
        // period, for example "Settings" becomes "Setti.", so the result is never longer than six
        // characters.
        return label.length() > 6 ? label.substring(0, 5) + "." : label;
    }
}
