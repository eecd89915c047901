/*
 * Sorts a list in place with bubble sort, repeating passes until one makes no swap.
 */
package misc;

import java.util.ArrayList;
import java.util.Comparator;

public class BubbleSort {

    public static <T> void sort(ArrayList<T> collection, boolean ascending, Comparator<T> comparator) {
        boolean flag = true;
        int length = collection.size();
        T temp;
        while (flag) {
            flag = false;
            for (int j = 0; j < length - 1; j++) {
                int res = comparator.compare(collection.get(j), collection.get(j + 1));
                // Only strict order violations swap, so equal elements keep their order. Ascending
                // on [3, 1, 2] gives [1, 3, 2] then [1, 2, 3] in the first pass.
                if (res > 0 && ascending ||
                        res < 0 && !ascending) {
                    temp = collection.get(j);
                    collection.set(j, collection.get(j + 1));
                    collection.set(j + 1, temp);
                    flag = true;
                }
            }
        }
    }
}
