/*
 * Checks that BubbleSort.sort orders a list in place, ascending when its flag is true and
 * descending when false, with a comparator whose results are not limited to -1 and 1.
 */
package misc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class BubbleSortTest {

    @Test
    public void sortsInTheOrderAsked() {
        ArrayList<String> words = new ArrayList<>(Arrays.asList("pear", "fig", "apple", "kiwi"));
        // String.compareTo answers any negative or positive number, not just -1 and 1
        BubbleSort.sort(words, true, Comparator.naturalOrder());
        assertEquals(Arrays.asList("apple", "fig", "kiwi", "pear"), words);
        BubbleSort.sort(words, false, Comparator.naturalOrder());
        assertEquals(Arrays.asList("pear", "kiwi", "fig", "apple"), words);
    }
}
