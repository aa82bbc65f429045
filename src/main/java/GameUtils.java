import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// static utility methods and constants used throughout the game
public final class GameUtils
{
    // State of the pseudo-random generator
    private static int seedA;
    private static int seedB;

    // Clip rectangles
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    // Alternate clip rectangles
    private static int altClipX;

    private static int altClipY;

    private static int altClipWidth;

    private static int altClipHeight;

    // Weighted table: pairs of (threshold, value)
    public static final int[] dieFaceTable = { 10, 1, 20, 2, 30, 3, 40, 4, 50, 5, 100, 6 };

    // Weighted table: pairs of (threshold, value)
    public static final int[] dieFaceTableAfterSix = { 20, 1, 40, 2, 60, 3, 80, 4, 100, 5 };

    // Look-up table for sin
    private static int[] sineTable = { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256 };

    // Weights of the cubic Bezier curve points built by bezierPoints
    private static int[] bezierWeights = { 4096, 0, 23596683, 11, 44240175, 65581, 62000104, 196705, 77073080, 524456, 89524636, 983293, 99682453, 1769823, 107480993, 2752971, 113247936, 4194880, 116983280, 5964474, 118949171, 8192825, 119211141, 10879928, 117965800, 14156856, 115278681, 17958068, 111477465, 22480171, 106496614, 27592090, 100663808, 33555968, 93979045, 40240729, 86704471, 47777445, 78905618, 56166111, 70779096, 65537800, 62390438, 75826971, 54067325, 87230231, 45744219, 99616505, 37748800, 113247936, 30081066, 127993448, 23003163, 143984113, 16580623, 161219926, 11010056, 179831960, 6356995, 199754674, 2949121, 221184675, 720896, 243990888 };

    // QUICK SORT FIELDS

    // Sort keys (sorted in descending order)
    static int[] sortKeys = new int[4];

    // Values moved along with their sort keys
    static int[] sortValues = new int[4];

    // Random generator seeder
    public static void seedRandom()
    {
        // In this case lowest seed will be 1234 and 5678
        seedA = 1234;
        seedB = 5678;

        // Offsets within 0-1110 and 0-3332 give seeds ranging from 1234-2344 and 5678-9010 respectively
        Random random = new Random();
        seedA = Math.abs( random.nextInt() ) % 1111 + seedA;
        seedB = Math.abs( random.nextInt() ) % 3333 + seedB;
    }

    // Random sequence generator
    private static int nextRandom()
    {
        // Both seeds wrap on overflow, so results can be negative; callers fold the sign
        // themselves.
        seedA += seedB;
        seedA += seedB >> 2;

        seedB ^= seedA;
        seedB += seedA >> 1;
        
        return seedA;
    }

    // Return a random value of either 1 or 2. The value of the parameter is not used so this is just a 'coin flip'
    public static int randomTwoWay( int unused )
    {
        // Determine a random value
        int value = GameUtils.nextRandom() % 2;
        
        // If the value is negative then make it positive
        if ( value < 0 )
        {
            value = -value;
        }
        
        return value + 1;
    }

    // Set clip rectangle helper methods

    public static void setClipRect( Graphics g, int x, int y, int width, int height )
    {
        // Apply the clip rectangle to the given graphics object
        g.setClip( x, y, width, height );
    }

    /**
     * One shared slot: a second saveClip before restoreClip overwrites the first; the alt pair
     * gives a second level.
     */
    public static void saveClip( Graphics g )
    {
        // Get the clip rectangle
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip( Graphics g )
    {
        // Apply the clip rectangle
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    public static void saveAltClip( Graphics g )
    {
        // Get the clip rectangle
        altClipX = g.getClipX();
        altClipY = g.getClipY();
        altClipWidth = g.getClipWidth();
        altClipHeight = g.getClipHeight();
    }

    public static void restoreAltClip( Graphics g )
    {
        // Apply the clip rectangle
        g.setClip( altClipX, altClipY, altClipWidth, altClipHeight );
    }

    // More convenient image methods

    public static int imageWidth( Image image )
    {
        // If the image handle was invalid, return one
        if ( image == null )
        {
            // A missing image measures 1 by 1.
            return 1;
        }
    
        // Return the image width
        return image.getWidth();
    }

    public static int imageHeight( Image image )
    {
        // If the image handle was invalid, return one
        if ( image == null )
        {
            return 1;
        }

        // Return the image height
        return image.getHeight();
    }

    // Drawing methods (more convenient ones)

    // Draw an image at an absolute position on the specified graphics object
    public static void drawImage( Graphics g, Image image, int x, int y )
    {
        // If the image handle given was valid, then draw the image
        if ( image != null )
        {
            // Anchor 20 is TOP | LEFT (16 + 4).
            GraphicsUtil.drawImageRegion( g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, 20 );
        }
    }

    // Draw an image at a position in the layout, shifted by GameScreen.offsetX and offsetY
    public static void drawImageShifted( Graphics g, Image image, int x, int y )
    {
        // If the image handle given was valid, then draw the image
        if ( image != null )
        {
            GraphicsUtil.drawImageRegion( g, image, 0, 0, image.getWidth(), image.getHeight(), GameScreen.offsetX + x, GameScreen.offsetY + y, 20 );
        }
    }

    // Draw an image centered in an area of the given width and height at the origin
    // (its centre is at half the width and half the height)
    public static void drawImageCentered( Graphics g, Image image, int width, int height )
    {
        // If the image handle given was valid, then draw the image
        if ( image != null )
        {
            // Anchor 3 is HCENTER | VCENTER (1 + 2), so the halved point becomes the image centre.
            GraphicsUtil.drawImageRegion( g, image, 0, 0, image.getWidth(), image.getHeight(), width >> 1, height >> 1, 3 );
        }
    }

    // Draw an image with its top at y, centered horizontally in the given width
    public static void drawImageTopCenter( Graphics g, Image image, int width, int y )
    {
        // If the image handle given was valid, then draw the image
        if ( image != null )
        {
            // Anchor 17 is TOP | HCENTER (16 + 1).
            GraphicsUtil.drawImageRegion( g, image, 0, 0, image.getWidth(), image.getHeight(), width >> 1, y, 17 );
        }
    }

    // Draw an image at an absolute position on the specified graphics object
    // The image contains multiple frames, so a sub-rectangle within the image is drawn
    public static void drawImageRegion( Graphics g, Image image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight )
    {
        // If the handle given was valid, then draw the image region
        if ( image != null )
        {
            // g, image, x_src, y_src, width, height, x_dest, y_dest, anchor
            GraphicsUtil.drawImageRegion( g, image, srcX, srcY, srcWidth, srcHeight, x, y, 20 );
        }
    }

    // Draw an image at a position in the layout, shifted by GameScreen.offsetX and offsetY
    // The image contains multiple frames, so a sub-rectangle within the image is drawn
    public static void drawImageRegionShifted( Graphics g, Image image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight )
    {
        // Shift the position by the layout offset
        int destX = x + GameScreen.offsetX;
        int destY = y + GameScreen.offsetY;
        
        // If the handle given was valid, then draw the image region
        if ( image != null )
        {
            // g, image, x_src, y_src, width, height, x_dest, y_dest, anchor
            GraphicsUtil.drawImageRegion( g, image, srcX, srcY, srcWidth, srcHeight, destX, destY, 20 );
        }
    }

    // Colour switching methods

    // Set colour based on 0xRRGGBB value
    public static void setColorRgb( Graphics g, int rgb )
    {
        // r, g, b
        GraphicsUtil.setRgb( g, ( rgb >> 16 ) & 0xff, ( rgb >> 8 ) & 0xff, rgb & 0xff );
    }

    // Fill area drawing methods

    // Fill a rectangular area with colour
    public static void fillRectangle( Graphics g, int x, int y, int width, int height )
    {
        // Fill the rectangular area with the current colour
        g.fillRect( x, y, width, height );
    }
    
    // Fill a rectangular area with colour
    public static void fillRectColor( Graphics g, int width, int height, int rgb )
    {
        // Set colour based on the 0xRRGGBB colour value
        setColorRgb( g, rgb );

        // Example: 0x336699 sets red 51, green 102, blue 153 before filling from the origin.
        g.fillRect( 0, 0, width, height );
    }

    // Pick a value from a (threshold, value) table using a random number from 0 to 100
    public static int weightedPick( int[] weightedTable )
    {
        int value = 0;

        // Create a random value
        for ( int i = 0; i < 1; i++ )
        {
            // The remainder runs from -100 to 100; the fold below maps it to 0 to 100.
            value += nextRandom() % 101;
        }

        // If the value is negative then make it positive
        if ( value < 0 )
        {
            value = -value;
        }

        // Scanning index
        int pos = 0;

        // Number of pairs before the last one
        int end = -1 + ( weightedTable.length >> 1 );

        // Only the first n - 1 thresholds are compared; the last pair's value covers anything
        // above them, so thresholds must ascend. With dieFaceTable a roll of 25 returns 3 and a
        // roll of 70 returns 6.
        for ( int count = 0; count < end; count++ )
        {
            // If the value is within this threshold, then return the paired value
            if ( value <= weightedTable[pos] )
            {
                // Return value
                return weightedTable[pos + 1];
            }

            // Skip the value field
            pos += 2;
        }

        // End of list: return the final value
        return weightedTable[pos + 1];
    }

    // Return an approximate hypotnuse value
    public static int approximateHypot( int x, int y )
    {
        // Get the absolute values
        int major = 0;

        if ( x < 0 )
        {
            major = -x;
        }
        else
        {
            major = x;
        }

        int minor = 0;

        if ( y < 0 )
        {
            minor = -y;
        }
        else
        {
            minor = y;
        }
        
        // These temporaries allow for easier assembly
        int tempA;
        int tempB;
        
        // Ordered so major is the larger magnitude.
        if ( major < minor )
        {
            tempA = major;
            major = minor;
            minor = tempA;
        } 
        
        // Approximate the value
        tempA = ( ( minor + ( minor >> 1 ) ) >> 2 ) + ( ( minor + ( minor >> 1 ) ) >> 6 );
        tempB = major >> 7;
        // Roughly max * (1 - 1/32 - 1/128) plus about 0.4 * min; 3 and 4 give 5, 300 and 400 give
        // 504.
        major = major - ( major >> 5 ) - tempB + tempA;
        
        // Return the approximate hypotenuse
        return major;
    }

    // Absolute method
    public static int abs( int x )
    {
        // Return the absolute value
        if ( x < 0 )
        {
            return -x;
        }

        return x;
    }

    // Concatenation method
    public static char[] concatChars( char[] src, char[] aux )
    {
        // Create the buffer
        char[] concat = new char[src.length + aux.length];
        
        // Copy the main text
        System.arraycopy( src, 0, concat, 0, src.length );
        
        // Copy the auxiliary text
        System.arraycopy( aux, 0, concat, src.length, aux.length);

        // Return the concatenated array
        return concat;
    }

    // Hit testing routine for touch input
    public static boolean isPointerIn( int left, int right, int top, int bottom )
    {
        // If the coordinates match the specified x, y bounds then return true, else false
        if ( ( GameScreen.pointerX >= left ) && ( GameScreen.pointerX <= right ) && ( GameScreen.pointerY >= top ) && ( GameScreen.pointerY <= bottom ) )
        {
            return true;
        }

        return false;
    }

    // Helper that wraps ResourceLoader.loadImage
    public static Image loadSprite( int entry, int pack )
    {
        return ResourceLoader.loadImage( entry, pack );
    }

    // Helper method for sin functions

    // Get a sine value using the look up table
    public static int sin( int angle )
    {
        // The angle counts 36 steps per turn, 10 degrees each, and the table is scaled so 256
        // means 1: sin(3) is 128, sin(21) is -128 and sin(30) is -222.
        int index = angle % 36;

        // If the initial angle lookup is greater than 9, then get the adjusted index for the look-up
        if ( index > 9 )
        {
            // If the initial angle lookup is greater than 18, then get the adjusted angle lookup
            if ( index > 18 )
            {
                // If the initial angle lookup is greater than 27, then adjust the index and mark the result as negative
                if ( index > 27 )
                {
                    // Get the final index
                    index = 36 - index;
                    
                    // Return the negative lookup
                    return -sineTable[index];
                }
                
                // Get the final index
                index -= 18;
                
                // Return the negative lookup
                return -sineTable[index];
            }
            
            // Get the final index
            index = 18 - index;
        }

        // Perform the look up
        return sineTable[index];
    }

    // Get a cosine value using the look up table
    public static int cos( int angle )
    {
        // Return the sine value using this angle offset by nine
        return GameUtils.sin( angle + 9 );
    }
    
    // Fetch how many minutes have passed since midnight, in Amsterdam time
    public static long getAmsterdamMinutes()
    {
        // Get a reference to Amsterdam time
        TimeZone amsterdamTZ = TimeZone.getTimeZone( "Europe/Amsterdam" );
        
        // Get a calendar using Amsterdam's time
        Calendar calendar = Calendar.getInstance( amsterdamTZ );

        // Return how many minutes have passed since midnight
        return ( ( (long)calendar.get( Calendar.HOUR_OF_DAY ) ) * 60 ) + ((long)calendar.get( Calendar.MINUTE ));
    }
    
    // Build 32 points of the cubic Bezier curve from the start point (x, y) to the end point
    // (endX, endY) with control points ctrl1 and ctrl2, weighted by bezierWeights; the last
    // parameter is not used
    public static int[] bezierPoints( int x, int y, int ctrl1X, int ctrl1Y, int endX, int endY, int ctrl2X, int ctrl2Y, int unused )
    {
        // Output is 32 points in 64 ints: the start, 30 weighted points, then the exact end.
        int j = 0;
        int index = 0;

        // Create the transformed points array
        int[] points = new int[64];

        // Copy over the start coordinates
        points[index++] = x;
        points[index++] = y;

        // Perform transformation on the remaining 30 points
        for ( int i = 0; i < 30; i++ )
        {
            // Get data from the transformation lookup table
            int ctrl1Weight = bezierWeights[j] >> 16;
            // Each table entry packs two 16-bit weights out of 4096: high half for ctrl1 and low
            // half for the start, then the next entry's halves for the end and ctrl2. The first
            // pair is 4096 and 0, so the first computed point repeats the start.
            int startWeight = bezierWeights[j++] & 65535;
            int endWeight = bezierWeights[j] >> 16;
            int ctrl2Weight = bezierWeights[j++] & 65535;
            
            // Weighted sum of the four points
            int sumX = ( ctrl1Weight * ctrl1X ) + ( startWeight * x ) + ( endWeight * endX ) + ( ctrl2Weight * ctrl2X );
            int sumY = ( ctrl1Weight * ctrl1Y ) + ( startWeight * y ) + ( endWeight * endY ) + ( ctrl2Weight * ctrl2Y );
            
            // Create the transformed point coordinates
            int pointX = sumX >> 12;
            // Shifting by 12 divides the weighted sum by 4096, turning it back into a coordinate;
            // the products must fit in an int.
            int pointY = sumY >> 12;
            
            // Store the transformed coordinates
            points[index++] = pointX;
            points[index++] = pointY;
        }
        
        // Set the last point to the end point
        points[index++] = endX;
        points[index] = endY;

        // Return the array
        return points;
    }

    // QUICK SORT

    public static void quickSortRange( int lo, int hi )
    {
        // Jump into the quick sort loop
        while ( true )
        {
            // Copy the low and high values
            int i = lo, j = hi;
    
            // Choose the pivot value 
            int pivot = sortKeys[( lo + hi ) >> 1];
    
            // Repeat until partition completed
            do
            {
                // Move i up until sortKeys[i] <= pivot
                while ( sortKeys[i] > pivot )
                {
                    // The scans stop at keys equal to the pivot, which keeps i and j inside lo to
                    // hi.
                    i++;
                }

                // Move j down until sortKeys[j] >= pivot
                while ( sortKeys[j] < pivot )
                {
                    j--;
                }

                // Exchange ordered items and move both i and j again
                if ( i <= j )
                {
                    // Keys are ordered descending, and sortValues is swapped in step so each value
                    // stays with its key.
                    int swapKey = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = swapKey;
                    
                    int swapValue = sortValues[i];
                    sortValues[i] = sortValues[j];
                    sortValues[j] = swapValue;
    
                    i++;
                    j--;
                }
            } while ( i <= j );
    
            // Recursion on lower bound
            if ( lo < j )
            {
                // lo and hi are inclusive indices into the four-entry arrays; only the lower part
                // recurses, while the upper part loops, keeping stack depth down.
                quickSortRange( lo, j );
            }
    
            // Determine whether there is a need for recursion on upper bound
            if ( i < hi )
            {
                // Trigger another pass for the range
                lo = i;
            }
            else
            {
                return;
            }
        }
    }
}
