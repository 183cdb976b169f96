package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * Observable filter that lets only non-null items through.
 */
public class FilterNotNull implements Func1<Object, Boolean> {

    @Override
    public Boolean call(Object obj) {

        return obj != null;
    }
}
