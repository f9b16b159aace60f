package com.privivel.uploader.components;

import javafx.scene.control.Button;

/**
 * StyledButton — a JFX Button with QuickOrder design-system variant classes.
 *
 * <p>Every button gets the {@code btn} style class plus one variant class:
 * {@code PRIMARY}, {@code SECONDARY}, {@code DESTRUCTIVE}, {@code GHOST} or {@code LINK}.
 */
public class StyledButton extends Button {

    public enum Variant { PRIMARY, SECONDARY, DESTRUCTIVE, GHOST, LINK }

    // ── Constructors ──────────────────────────────────────────────────────────

    private StyledButton(String text, Variant variant) {
        // Base class "btn" goes on first, so the variant class is always a second, additional
        // class and never replaces it.
        super(text);
        getStyleClass().add("btn");
        applyVariant(variant);
    }

    /**
     * Adds exactly one variant class per call; calling it again would stack a second variant
     * alongside the first.
     */
    private void applyVariant(Variant v) {
        switch (v) {
            case PRIMARY     -> getStyleClass().add("btn-primary");
            case SECONDARY   -> getStyleClass().add("btn-secondary");
            case DESTRUCTIVE -> getStyleClass().add("btn-destructive");
            case GHOST       -> getStyleClass().add("btn-ghost");
            case LINK        -> getStyleClass().add("btn-link");
        }
    }

    // ── Factory methods ───────────────────────────────────────────────────────

    /** Primary variant ({@code btn-primary}). */
    public static StyledButton primary(String text) {
        return new StyledButton(text, Variant.PRIMARY);
    }

    /** Secondary variant ({@code btn-secondary}). */
    public static StyledButton secondary(String text) {
        return new StyledButton(text, Variant.SECONDARY);
    }

    /** Destructive variant ({@code btn-destructive}). */
    public static StyledButton destructive(String text) {
        return new StyledButton(text, Variant.DESTRUCTIVE);
    }

    /** Ghost variant ({@code btn-ghost}). */
    public static StyledButton ghost(String text) {
        return new StyledButton(text, Variant.GHOST);
    }

    /** Link variant ({@code btn-link}). */
    public static StyledButton link(String text) {
        return new StyledButton(text, Variant.LINK);
    }

    /** Full-width variant (fills the available column/row width). */
    public StyledButton fullWidth() {
        // Button caps its max width at its preferred width by default, so without this the button
        // would not stretch to fill its column or row.
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("btn-full");
        return this;
    }
}
