/*
 * Holds one labelled choice and whether it is selected, both set by the constructor.
 */
package bmir.chat;

final class Option {

    public boolean selected = false;

    public String label;

    // *****************************************************************
    
    Option(String pLabel, boolean pSelected) {
        label = pLabel;
        selected = pSelected;
    }

}
