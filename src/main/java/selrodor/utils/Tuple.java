package selrodor.utils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Simple Tuple object
 *
 * @param <T1> first
 * @param <T2> second
 */
public class Tuple<T1, T2> {

    public T1 first;
    public T2 second;

    ArrayList<String> alpha = new ArrayList<>();

    public Tuple(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a Tuple, including null, is unequal. The components are compared
        // with Objects.equals, so null components match each other.
        if (obj instanceof Tuple) {
            Tuple<T1, T2> tpl = (Tuple<T1, T2>) obj;
            if (Objects.equals(tpl.first, this.first) && Objects.equals(tpl.second, this.second)) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Two Integers hash both components; otherwise only first is hashed. This still agrees
        // with equals, because equal tuples share an equal first.
        if(first instanceof Integer && second instanceof Integer) {

            // fill the letter list only once so it does not grow with every call
            if (alpha.isEmpty()) {
                for (char alphabet = 'A'; alphabet <= 'Z'; alphabet++) {
                    alpha.add(String.valueOf(alphabet));
                }
            }

            return Objects.hash(first, second);

        } else {
            return Objects.hashCode(first);
        }
    }

}
