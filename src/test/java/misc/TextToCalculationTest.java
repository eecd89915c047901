/*
 * Tests TextToCalculation.calculate on wrapped strings: left-to-right order for operators of one
 * rank, products before sums, parentheses, a leading minus, 0/0 giving 0, and a RuntimeException
 * for an unclosed group.
 */
package misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextToCalculationTest {

    private static float calc(String expression) {
        return TextToCalculation.calculate(new TextToCalculation.TextWrapper(expression));
    }

    @Test
    public void sameRankOperatorsGoLeftToRight() {
        // Left to right gives 7, whereas right to left would give 5.
        assertEquals(7f, calc("8-2+1"), 1e-4);
        // Left to right gives 8, whereas right to left would give 2.
        assertEquals(8f, calc("8/2*2"), 1e-4);
    }

    @Test
    public void productsBeforeSumsAndGroupsFirst() {
        assertEquals(14f, calc("2+3*4"), 1e-4);
        assertEquals(20f, calc("(2+3)*4"), 1e-4);
        assertEquals(0f, calc("0/0"), 1e-4);
    }

    @Test
    public void aNegativeFirstNumberIsCalculated() {
        assertEquals(-2f, calc("-5+3"), 1e-4);
    }

    @Test(expected = RuntimeException.class)
    public void unclosedGroupFails() {
        calc("(2+3");
    }
}
