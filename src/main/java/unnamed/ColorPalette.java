/*
 * Maps any object to a colour from a fixed list by its hash code, so objects with equal hash codes
 * always get the same colour. Two shared palettes are built at class load, one with 9 entries and
 * one with 17.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorPalette
{
    private final List<Integer> colors;
    private final Random random;

    public static ColorPalette fromList(List<Integer> colors)
    {
        return new ColorPalette(colors);
    }

    private ColorPalette(List<Integer> colors)
    {
        this.colors = colors;
        this.random = new Random(System.currentTimeMillis());
    }

    public int colorFor(Object value)
    {
        // The remainder keeps the sign of the hash code, so Math.abs is needed. For example, hash
        // code -20 with 9 colours gives -20 % 9 = -2, which becomes index 2. An empty list throws
        // ArithmeticException, and a null value throws NullPointerException.
        int index = Math.abs(value.hashCode() % colors.size());

         return colors.get(index);
    }

    public static ColorPalette smallPalette = ColorPalette.fromList(Arrays.asList(
            0xFFF16364,
            0xFFF58559,
            0xFFF9A43E,
            0xFFE4C62E,
            0xFF67BF74,
            0xFF59A2BE,
            0xFF2093CD,
            0xFFAD62A7,
            0xFF805781
    ));

    public static ColorPalette largePalette = ColorPalette.fromList(Arrays.asList(
	    0xFF673AB7,
	    0xFF3F51B5,
	    0xFF2196F3,
	    0xFF03A9F4,
	    0xFFF44336,
	    0xFFFF1744,
	    0xFFD50000,
	    0xFFC51162,
	    0xFF00BFA5,
	    0xFF33691E,
	    0xFF795548,
	    0xFFFF9100,
	    0xFFBF360C,
		0xFFF44336,
		0xFF9C27B0,
		0xFF76FF03,
        0xFF4CAF50

    ));

}
