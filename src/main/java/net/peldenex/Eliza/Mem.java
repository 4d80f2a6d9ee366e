/*
 * Holds up to twenty strings in a queue and gives back the oldest first.
 */
package net.peldenex.Eliza;

public class Mem {

    final int memMax = 20;
    
    String[] memory = new String[memMax];
    int memTop = 0;
    
    public void save(String s) {
        // Once full, new strings are dropped.
        if (memTop < memMax) memory[memTop++] = s;
    }
    
    public String get() {
        if (memTop == 0) return null;
        
        String result = memory[0];
        // Shifting left keeps the next oldest at index zero.
        for (int i=0; i< memTop -1; i++) memory[i] = memory[i+1];
        memTop--;
        return result;

    }
    
}
