import javax.microedition.lcdui.Font;

/**
 * Cuts a text into pieces that each fit in width pixels of font. Show.displayString reads the
 * start of each piece from next().
 */
public class WordWrap {
    private Font font;
    private String text;
    private int width;
    private int position = 0;

    public WordWrap(Font font, String text, int width) {
        this.font = font;
        this.text = text;
        this.width = width;
    }

    /**
     * Returns the index where the next piece starts, or -1 when the rest fits in one piece.
     * A piece is cut after its last space; inside a word only when the word alone is too wide.
     */
    public int next() {
        int length = text.length();
        if( position >= length || font.substringWidth(text, position, length-position) <= width )
            return -1;
        // the longest piece that fits, at least one character
        int end = position+1;
        while( end < length && font.substringWidth(text, position, end+1-position) <= width )
            end++;
        int space = text.lastIndexOf(' ', end-1);
        if( space >= position )
            end = space+1;
        position = end;
        return end;
    }
}
