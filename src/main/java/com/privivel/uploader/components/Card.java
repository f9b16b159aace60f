/*
 * Wraps content in a vertical box styled as a card: every card gets the "card" style class, an
 * optional size modifier class and 16px spacing between children. The static factories and the
 * chainable withHeader build on the private init step that every constructor runs.
 */
package com.privivel.uploader.components;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public class Card extends VBox {

    public enum Size {DEFAULT, SMALL, LARGE}

    public Card() {
        this(Size.DEFAULT);
    }

    public Card(Size size) {
        init(size);
    }

    public Card(Node... children) {
        init(Size.DEFAULT);
        getChildren().addAll(children);
    }

    private void init(Size size) {
        getStyleClass().add("card");
        // SMALL adds "card-sm" and LARGE adds "card-lg"; DEFAULT adds no modifier, so only the
        // base "card" style applies.
        switch (size) {
            case SMALL:
                getStyleClass().add("card-sm");
                break;
            case LARGE:
                getStyleClass().add("card-lg");
                break;
            default:
                break;
        }
        setSpacing(16);
    }

    public static Card small() {
        return new Card(Size.SMALL);
    }

    public static Card large() {
        return new Card(Size.LARGE);
    }

    public Card withHeader(Node header) {
        VBox.setMargin(header, new Insets(0, 0, 8, 0));
        // Index 0 puts the header above any children already added, such as those passed to the
        // varargs constructor.
        getChildren().add(0, header);
        return this;
    }
}
