/*
 * Supplies a fixed sixteen-color default palette and builds palette entries for the base editor.
 * getDefaultEntries hands out new entries made from that table, and createEntry names a new color
 * after its table slot when the index is in range.
 */
package com.dalbenor.speccy;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor {

    /**
     * Entries 8 to 15 are brighter forms of 0 to 7, and slots 0 and 8 are both black.
     */
    private static final PalEntry[] defaultPalette ={
        new PalEntry("Color 0",  0x000000), // Black
        new PalEntry("Color 1",  0x0000D0), // Blue
        new PalEntry("Color 2",  0xD00000), // Red
        new PalEntry("Color 3",  0xD000D0), // Magenta

        new PalEntry("Color 4",  0x00D000), // Green
        new PalEntry("Color 5",  0x00D0D0), // Cyan
        new PalEntry("Color 6",  0xD0D000), // Yellow
        new PalEntry("Color 7",  0xD0D0D0), // Light Gray

        new PalEntry("Color 8",  0x000000), // Black
        new PalEntry("Color 9",  0x4040FF), // Bright Blue
        new PalEntry("Color 10", 0xFF4040), // Bright Red
        new PalEntry("Color 11", 0xFF40FF), // Bright Magenta

        new PalEntry("Color 12", 0x40FF40), // Bright Green
        new PalEntry("Color 13", 0x40FFFF), // Bright Cyan
        new PalEntry("Color 14", 0xFFFF40), // Bright Yellow
        new PalEntry("Color 15", 0xFFFFFF) // White
    };

    @Override
    protected ArrayList<PalEntry> getDefaultEntries(){
        ArrayList<PalEntry> entryList = new ArrayList<PalEntry>();
        for(PalEntry pe : defaultPalette){
            // Each entry is built fresh from the static one, so the returned list never holds the
            // shared table instances themselves.
            entryList.add(new PalEntry(pe));
        }
        return entryList;
}

    @Override
    protected PalEntry createEntry(int i, int col){
        // For i from 0 to 15 the table's name is reused; any other index, e.g. 20 or -1, gets the
        // fallback "Color 20" or "Color -1".
        String txt = (i>=0 && i<defaultPalette.length)?defaultPalette[i].name:"Color " + i;
        return new PalEntry(txt, col);
    }

}
