import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font engine: handles glyph rasterization, word wrapping, and text metrics.
// A font is loaded from a DataInputStream at runtime and rendered to any Graphics context.
public final class BitmapFont
{
    // Font data
    int lineHeight = 0;
    private byte[][] glyphRects = null;
    private Image sheet;

    // Optional background image drawn behind the text
    Image background;

    // Draw state (set by drawChars)
    public int textX;
    public int textY;
    public int boundWidth;
    public int boundHeight;
    public boolean blinking; // true = text blinks

    // Wrap buffer (written by the two wrapText methods)
    static char[][] wrapLines;
    static int scrollOffset;
    static int scrollSpeed;

    // Inline icon engine
    public String alphabet;
    public int softkeyIconWidth;
    public int softkeyIconHeight;
    public int escapeChar;
    public int iconZero;
    public int iconOne;
    public int iconTwo;
    public int iconThree;
    public int iconFour;

    // Load font data from a stream.
    // Format: UTF alphabet string, lineHeight (short), glyph count (short),
    //         then glyph rect bytes, then image byte length (short), then image bytes.
    final void load( DataInputStream in )
    {
        // Any read or decode failure is swallowed; fields keep whatever was set before it, and
        // blinking is cleared only when everything loaded.
        try
        {
            alphabet = in.readUTF();
            lineHeight = in.readShort();
            int glyphCount = in.readShort();
            glyphRects = new byte[glyphCount][4];
            for ( int i = 0; i < glyphCount; i++ )
            {
                in.readFully( glyphRects[i], 0, 4 );
                // Stored as x1,y1,x2,y2 — convert to x,y,width,height
                glyphRects[i][2] = (byte)( ( glyphRects[i][2] & 0xFF ) - ( glyphRects[i][0] & 0xFF ) );
                // Masking reads both bytes as 0 to 255 before subtracting; for example y1 = 4 and
                // y2 = 16 store a height of 12.
                glyphRects[i][3] = (byte)( ( glyphRects[i][3] & 0xFF ) - ( glyphRects[i][1] & 0xFF ) );
            }
            short imgLen = in.readShort();
            byte[] imgData = new byte[imgLen];
            in.readFully( imgData, 0, imgLen );
            sheet = Image.createImage( imgData, 0, imgData.length );
            blinking = false;
        }
        catch ( Exception e )
        {
        }
    }

    // Core draw routine.
    // Handles the optional background image and inline icon rendering.
    private void drawChars( Graphics g, char[] chars, int x, int y, boolean hasBg )
    {
        // chars holds glyph indices into glyphRects, not Unicode; idx walks the array while i
        // counts drawn items.
        int idx = 0;
        int len = chars.length;
        int textWidth = measureWidth( chars );
        int tileW;

        if ( hasBg )
        {
            // Draw the left part and the right part of the background image, sized to the text width
            int imgW = GameUtils.imageWidth( background );
            // The left half comes from the image's left edge and the right half from its right
            // edge, so both edges frame the text. With textWidth 40, tileW is 24 and the two
            // pieces cover x - 4 to x + 44.
            tileW = textWidth / 2 + 4;
            GameUtils.drawImageRegion( g, background, x - 4, y, 0, 0, tileW, GameUtils.imageHeight( background ) );
            GameUtils.drawImageRegion( g, background, x + tileW - 4, y, imgW - tileW, 0, tileW, GameUtils.imageHeight( background ) );
            // boundHeight holds a height, not a bottom coordinate; likewise boundWidth is a width
            // measured from textX.
            boundHeight = GameUtils.imageHeight( background );
        }
        else
        {
            boundHeight = lineHeight;
        }
        // Bounds are stored before the blink check, so they stay current on ticks when the text is
        // hidden.
        textX = x - 4;
        textY = y;
        // Text width plus 4 pixels of margin on each side, minus one; 40 pixels of text give 47.
        boundWidth = textWidth + 4 + 4 - 1;

        // Blink control: when blinking, text is only drawn for 4 of every 8 ticks
        if ( ( GameScreen.tickCounter & 7 ) > 3 && blinking )
            return;

        // i advances once per plain glyph and twice per icon escape, so it stays in step with idx.
        for ( int i = 0; i < len; )
        {
            int ch = chars[idx];

            if ( ch != escapeChar ) // normal glyph
            {
                GameUtils.drawImageRegion( g, sheet, x, y, glyphRects[ch][0] & 0xFF, glyphRects[ch][1] & 0xFF, glyphRects[ch][2] & 0xFF, glyphRects[ch][3] & 0xFF );
                x += glyphRects[ch][2];
                idx++;
            }
            else // escape: peek at the next char to identify which icon to draw
            {
                // An escape is read together with the entry after it, which holds the icon code.
                int next = ++idx < len ? chars[idx] : -1;

                if ( next == iconZero ) // icon frame 0
                {
                    // Icons sit side by side in softkeyImage, frame n at srcX = n * softkeyIconWidth;
                    // with softkeyIconWidth 12, frame 3 starts at 36.
                    GameUtils.drawImageRegion( g, GameScreen.softkeyImage, x, y, 0, 0, softkeyIconWidth, softkeyIconHeight );
                    x += softkeyIconWidth;
                    idx++;
                    i++;
                }
                else if ( next == iconOne ) // icon frame 1
                {
                    GameUtils.drawImageRegion( g, GameScreen.softkeyImage, x, y, softkeyIconWidth, 0, softkeyIconWidth, softkeyIconHeight );
                    x += softkeyIconWidth;
                    idx++;
                    i++;
                }
                else if ( next == iconTwo ) // icon frame 2
                {
                    GameUtils.drawImageRegion( g, GameScreen.softkeyImage, x, y, softkeyIconWidth << 1, 0, softkeyIconWidth, softkeyIconHeight );
                    x += softkeyIconWidth;
                    idx++;
                    i++;
                }
                else if ( next == iconThree ) // icon frame 3
                {
                    GameUtils.drawImageRegion( g, GameScreen.softkeyImage, x, y, softkeyIconWidth * 3, 0, softkeyIconWidth, softkeyIconHeight );
                    x += softkeyIconWidth;
                    idx++;
                    i++;
                }
                else if ( next == iconFour ) // icon frame 4
                {
                    GameUtils.drawImageRegion( g, GameScreen.softkeyImage, x, y, softkeyIconWidth << 2, 0, softkeyIconWidth, softkeyIconHeight );
                    x += softkeyIconWidth;
                    idx++;
                    i++;
                }
                else // not an icon escape: draw as a normal char (the escape was meant literally)
                {
                    // The escape glyph itself is drawn; idx already points at the following entry,
                    // which the next pass draws as usual.
                    GameUtils.drawImageRegion( g, sheet, x, y, glyphRects[ch][0] & 0xFF, glyphRects[ch][1] & 0xFF, glyphRects[ch][2] & 0xFF, glyphRects[ch][3] & 0xFF );
                    x += glyphRects[ch][2];
                }
            }
            i++;
        }
    }

    // Public draw wrappers

    // Centered text drawn at (x, y) with total width w.
    public final void drawCharsCentered( Graphics g, char[] chars, int x, int y, int w, boolean hasBg )
    {
        // Centres the measured text inside w; for example w = 176 and a 100-pixel text start at x
        // + 38. A text wider than w starts left of x.
        drawChars( g, chars, x + ( w - measureWidth( chars ) ) / 2, y, hasBg );
    }

    // Draw text by string resource id, centered in width w drawn at y.
    // x is overwritten and unused is ignored.
    public final void drawStringById( Graphics g, int id, int x, int y, int w, int unused, boolean hasBg )
    {
        char[] chars = GameScreen.getString( id ).toCharArray();
        x = 0;
        drawChars( g, chars, x + ( w - measureWidth( chars ) ) / 2, y, hasBg );
    }

    // Draw text by string id at an explicit position (no centering).
    public final void drawStringIdAt( Graphics g, int id, int x, int y, boolean hasBg )
    {
        drawChars( g, GameScreen.getString( id ).toCharArray(), x, y, hasBg );
    }

    // Measure total pixel width of a char array.
    public final int measureWidth( char[] chars )
    {
        int total = 0;
        for ( char glyph : chars )
        {
            // Every entry must be a glyph index below the loaded glyph count; escape and icon
            // codes are measured by their own glyph widths.
            total += glyphRects[glyph][2];
        }
        return total;
    }

    // Return the advance width of a single glyph by char index.
    private int glyphWidth( int glyph )
    {
        return glyphRects[glyph][2];
    }

    // Wrap state management
    public static void resetTextScroll()
    {
        // Read-out cursor into wrapLines; wrapText resets it, wrapTextKeepScroll leaves it.
        scrollOffset = 0;
        scrollSpeed = 0;
    }

    public static void clearWrapLines()
    {
        // Clearing wrapLines is what re-enables wrapping: both wrap methods return at once while
        // it is non-null.
        if ( wrapLines != null )
        {
            int len = wrapLines.length;
            for ( int i = 0; i < len; i++ )
            {
                wrapLines[i] = null;
            }
            wrapLines = null;
        }
    }

    // Word-wrap the given char array into wrapLines at pixel width w,
    // and reset scrollOffset and scrollSpeed.
    // Two-pass algorithm: pass 1 counts lines; pass 2 fills them.
    public final void wrapText( char[] text, int w )
    {
        try
        {
            // Wrapping happens once per text; call clearWrapLines first to wrap new text,
            // otherwise the old lines stay.
            if ( wrapLines != null )
            {
                return;
            }

            // Null text yields a single line that is itself null.
            if ( text == null )
            {
                wrapLines = new char[1][];
                return;
            }

            int textLen = text.length;
            // Pass 0 only counts lines and pass 1 copies them, so both passes must take identical
            // break decisions or the copy overruns or underfills wrapLines.
            for ( int pass = 0; pass < 2; )
            {
                int newlineFlag = -1;
                int lastSpace = -1;
                int lineStart = 0;
                int runWidth = 0;
                int lineCount = 0;

                for ( int i = 0; i < textLen; i++ )
                {
                    int ch = text[i];

                    // Glyph index 0 is the word-break character; a line ends before it and it is
                    // dropped.
                    if ( ch == 0 )
                    {
                        lastSpace = i;
                    }

                    if ( ch == 1 ) // forced line break token
                    {
                        newlineFlag = 1;
                    }

                    int charW = glyphWidth( ch );

                    if ( newlineFlag == 1 )
                    {
                        // Forcing runWidth to w makes the overflow test fire on this character,
                        // and clearing lastSpace sends it to the hard-break branch, which skips
                        // the token itself.
                        runWidth = w;
                        lastSpace = -1;
                    }

                    runWidth += charW; // accumulate into running run width
                    // Breaks with about two glyphs of margin: with w = 100 and 6-pixel glyphs the
                    // line ends once runWidth reaches 87.
                    if ( runWidth + charW >= w - charW - 1 ) // would overflow: emit a line
                    {
                        if ( lastSpace != -1 )
                        {
                            // Break at last space
                            if ( pass == 1 )
                            {
                                wrapLines[lineCount] = new char[lastSpace - lineStart];
                                for ( int k = 0; k < lastSpace - lineStart; k++ )
                                {
                                    wrapLines[lineCount][k] = text[lineStart + k];
                                }
                                lineCount++;
                            }
                            else
                            {
                                lineCount++;
                            }
                            // The new line starts after the break character; runWidth restarts at
                            // 0 below.
                            lineStart = lastSpace + 1;
                            i = lastSpace;
                            lastSpace = -1;
                        }
                        else
                        {
                            // No space: hard-break at current position
                            if ( pass == 1 )
                            {
                                // The current character is not included; it opens the next line
                                // unless it is a forced break token.
                                wrapLines[lineCount] = new char[i - lineStart];
                                for ( int k = 0; k < i - lineStart; k++ )
                                {
                                    wrapLines[lineCount][k] = text[lineStart + k];
                                }
                                lineCount++;
                            }
                            else
                            {
                                lineCount++;
                            }

                            if ( newlineFlag == 1 )
                            {
                                newlineFlag = -1;
                                lineStart = i + 1;
                            }
                            else
                            {
                                lineStart = i;
                            }
                        }
                        runWidth = 0;
                    }
                }

                // Flush remaining chars as the final line
                if ( lineStart < textLen )
                {
                    // Whatever follows the last break becomes the final line; an empty text gives
                    // zero lines.
                    if ( pass == 1 )
                    {
                        wrapLines[lineCount] = new char[textLen - lineStart];
                        for ( int k = 0; k < textLen - lineStart; k++ )
                        {
                            wrapLines[lineCount][k] = text[lineStart + k];
                        }
                        lineCount++;
                    }
                    else
                    {
                        lineCount++;
                    }
                }

                pass++;
                if ( pass == 1 )
                {
                    // Sized from the counting pass; the cursor is reset once here, not per pass.
                    wrapLines = new char[lineCount][];
                    scrollOffset = 0;
                    scrollSpeed = 0;
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    // Variant of wrapText that does not reset scrollOffset and scrollSpeed.
    public final void wrapTextKeepScroll( char[] text, int w )
    {
        // Same break logic as wrapText, which must be kept in step with it; only the cursor
        // handling differs.
        try
        {
            if ( wrapLines != null )
            {
                return;
            }

            if ( text == null )
            {
                wrapLines = new char[1][];
                return;
            }

            int textLen = text.length;
            for ( int pass = 0; pass < 2; )
            {
                int newlineFlag = -1;
                int lastSpace = -1;
                int lineStart = 0;
                int runWidth = 0;
                int lineCount = 0;

                for ( int i = 0; i < textLen; i++ )
                {
                    int ch = text[i];

                    if ( ch == 0 )
                    {
                        lastSpace = i;
                    }

                    if ( ch == 1 ) // forced line break token
                    {
                        newlineFlag = 1;
                    }

                    int charW = glyphWidth( ch );

                    if ( newlineFlag == 1 )
                    {
                        runWidth = w;
                        lastSpace = -1;
                    }

                    runWidth += charW;
                    if ( runWidth + charW >= w - charW - 1 )
                    {
                        if ( lastSpace != -1 )
                        {
                            if ( pass == 1 )
                            {
                                wrapLines[lineCount] = new char[lastSpace - lineStart];
                                for ( int k = 0; k < lastSpace - lineStart; k++ )
                                {
                                    wrapLines[lineCount][k] = text[lineStart + k];
                                }
                                lineCount++;
                            }
                            else
                            {
                                lineCount++;
                            }
                            lineStart = lastSpace + 1;
                            i = lastSpace;
                            lastSpace = -1;
                        }
                        else
                        {
                            if ( pass == 1 )
                            {
                                wrapLines[lineCount] = new char[i - lineStart];
                                for ( int k = 0; k < i - lineStart; k++ )
                                {
                                    wrapLines[lineCount][k] = text[lineStart + k];
                                }
                                lineCount++;
                            }
                            else
                            {
                                lineCount++;
                            }

                            if ( newlineFlag == 1 )
                            {
                                newlineFlag = -1;
                                lineStart = i + 1;
                            }
                            else
                            {
                                lineStart = i;
                            }
                        }
                        runWidth = 0;
                    }
                }

                if ( lineStart < textLen )
                {
                    if ( pass == 1 )
                    {
                        wrapLines[lineCount] = new char[textLen - lineStart];
                        for ( int k = 0; k < textLen - lineStart; k++ )
                        {
                            wrapLines[lineCount][k] = text[lineStart + k];
                        }
                        lineCount++;
                    }
                    else
                    {
                        lineCount++;
                    }
                }

                pass++;
                if ( pass == 1 ) // allocate the lines after the counting pass
                {
                    wrapLines = new char[lineCount][];
                }
            }
        }
        catch ( Exception e )
        {
        }
    }

    // Encode a Java String to a char[] using this font's alphabet index.
    // Encoding stops at the first character not found in the alphabet; the rest stay 0.
    public final char[] encode( String str )
    {
        int len = str.length();
        char[] result = new char[len];

        int glyph;
        // Each character is matched as a one-character substring; the stored value is its alphabet
        // position, the glyph index drawChars expects. An unmatched tail stays 0, which wrapText
        // treats as a word break.
        for ( int i = 0; i < len && ( glyph = alphabet.indexOf( str.substring( i, i + 1 ) ) ) != -1; i++ )
        {
            result[i] = (char)glyph;
        }

        return result;
    }

    // Load a string resource by id and decode it via this font's alphabet.
    public final String decodeById( int id )
    {
        char[] chars = GameScreen.getString( id ).toCharArray();
        StringBuffer buf = new StringBuffer();
        for ( char glyph : chars )
        {
            // Each stored value must be below alphabet.length, or substring throws.
            buf.append( alphabet.substring( glyph, glyph + 1 ) );
        }
        return buf.toString();
    }

    // Concatenate two char arrays into a new array.
    public static char[] concatChars( char[] a, char[] b )
    {
        // The result is always a new array, even when one part is empty.
        int lenA = a.length;
        int lenB = b.length;
        char[] result = new char[lenA + lenB];
        System.arraycopy( a, 0, result, 0, lenA );
        System.arraycopy( b, 0, result, lenA, lenB );
        return result;
    }
}
