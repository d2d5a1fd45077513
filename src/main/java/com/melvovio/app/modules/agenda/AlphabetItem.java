package com.melvovio.app.modules.agenda;

/**
 * One letter of the fast scroller: the list position it stands for, its text and whether it is
 * shown bold.
 */
public class AlphabetItem {
    public int index;
    public String text;
    public boolean bold;

    public AlphabetItem(int index, String text, boolean bold) {
        this.index = index;
        this.text = text;
        this.bold = bold;
    }
}
