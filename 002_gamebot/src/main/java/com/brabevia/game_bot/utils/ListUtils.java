package com.brabevia.game_bot.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ListUtils {

    /**
     * Maps each element in order; a null or empty source gives an empty, modifiable list.
     */
    public static <T, R> List<R> convert(List<T> source, Function<? super T, ? extends R> converter) {
        // Sized to the source, so the list never grows while it is filled.
        List<R> result = new ArrayList<>(source == null ? 0 : source.size());
        if (source == null) {
            return result;
        }
        for (T element : source) {
            // A null returned by the converter is kept as an element.
            result.add(converter.apply(element));
        }
        return result;
    }
}
